/*
 * Shows the signed-in user's studied courses and reloads them when the fragment is shown again or
 * a login event arrives on the event bus. initData picks its path from the login state: signed
 * out, it clears the list and sets the empty text to a login prompt; signed in, it sets the
 * no-lessons text and requests the list. A long press confirms and then deletes one course on the
 * server, removing it locally only after success. The nested adapter holds the course list and
 * binds logo, name and publisher for each row, and the favorites and consumption screens reuse it.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractFragment;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.event.LoginEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.UIUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的课程：登录后列出学习过的课程，长按可删除，点击打开课程
 */
public class MyLessonFragment extends AbstractFragment {

    public static final String TAG = MyLessonFragment.class.getSimpleName();

    private ListView mLvMyLesson;
    private TextView mTvEmpty;
    private MyLessonAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_lesson, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI must run before initData, since initData writes to mAdapter and mTvEmpty.
        initUI(view);
        initData();
        // Registration comes after the first load, so login events can only trigger a refresh once
        // the views and adapter exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This balances the register call in onViewCreated, so the bus stops calling
        // onEventMainThread on this instance.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 切换回本页时刷新，显示期间新学习的课程
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initData();
        }
    }

    /**
     * 登录状态变化时刷新
     */
    public void onEventMainThread(LoginEvent event) {
        // With the onEventMainThread name, EventBus delivers on the main thread, so initData can
        // touch the views directly.
        initData();
    }

    private void initUI(View view) {
        mLvMyLesson = (ListView) view.findViewById(R.id.lv_my_lesson);
        mTvEmpty = (TextView) view.findViewById(R.id.tv_empty);
        mLvMyLesson.setEmptyView(mTvEmpty);
        mAdapter = new MyLessonAdapter(getActivity());
        mLvMyLesson.setAdapter(mAdapter);
        mLvMyLesson.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LessonDetailActivity.showLessonDetailActivity(getActivity(), mAdapter.getItem(position));
            }
        });
        mLvMyLesson.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(mAdapter.getItem(position));
                return true;
            }
        });
    }

    /**
     * 未登录时清空列表，已登录时获取我的课程
     */
    private void initData() {
        if (!UserManager.getInstance().isLogin()) {
            // When signed out, no request is made, and the empty list makes the empty view show
            // the login prompt set on the next line.
            mAdapter.setContentInfos(new ArrayList<ContentInfo>());
            mTvEmpty.setText(R.string.account_login_to_see_my_lesson);
            return;
        }
        // This is set before the request, so a signed-in user with no courses sees the no-lessons
        // text instead of a login prompt left from an earlier signed-out state.
        mTvEmpty.setText(R.string.account_no_my_lesson);
        CMRequestManager.getMyLesson(1, new CMRequestManager.MyLessonCallback() {
            @Override
            public void onResult(final List<ContentInfo> myLessons) {
                Activity activity = getActivity();
                // If the fragment is detached when the response arrives, getActivity returns null
                // and the result is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setContentInfos(myLessons);
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                // On failure the current list stays as it is.
                UIUtils.showShortToast(resultInfo.getResultMsg());
            }
        });
    }

    private void showDeleteDialog(final ContentInfo contentInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.account_confirm_delete_my_lesson);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMyLesson(contentInfo);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void deleteMyLesson(final ContentInfo contentInfo) {
        // The course stays listed until the server confirms the delete. On error it remains and
        // the message is shown.
        CMRequestManager.deleteMyLesson(contentInfo.getContentId(), new CMRequestManager.CMCommonCallback() {
            @Override
            public void onResult() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removal uses equals against the adapter's list, which finds the instance
                        // taken from getItem.
                        mAdapter.removeContentInfo(contentInfo);
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                UIUtils.showShortToast(resultInfo.getResultMsg());
            }
        });
    }

    /**
     * 课程列表（listitem_my_lesson），我的收藏与消费记录也用它
     */
    static class MyLessonAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * The list starts empty, so getCount is 0 before any data arrives. setContentInfos
         * replaces this reference and does not copy the list.
         */
        List<ContentInfo> contentInfos = new ArrayList<ContentInfo>();

        MyLessonAdapter(Context context) {
            mContext = context;
        }

        public void setContentInfos(List<ContentInfo> contentInfos) {
            this.contentInfos = contentInfos;
            // Notifying after the swap makes the ListView ask again for the count and the rows.
            notifyDataSetChanged();
        }

        public void removeContentInfo(ContentInfo contentInfo) {
            // remove(Object) drops the first element equal to contentInfo. If none matches, the
            // list is unchanged, but the notify call still runs.
            contentInfos.remove(contentInfo);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contentInfos.size();
        }

        @Override
        public ContentInfo getItem(int position) {
            return contentInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when an earlier item is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once and their child views cached in the tag, so a recycled row
            // skips the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Passing parent with attachToRoot false lets the row XML's layout params apply
                // while the ListView attaches the row itself.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_my_lesson, parent, false);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
                viewHolder.tvLessonName = (TextView) convertView.findViewById(R.id.tv_lesson_name);
                viewHolder.tvPublisher = (TextView) convertView.findViewById(R.id.tv_publisher);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ContentInfo contentInfo = getItem(position);
            // Every field is set on every call, so a recycled row never keeps the previous item's
            // logo or text.
            CMImageLoadUtil.displayImage(contentInfo.getSmallLogoUrl(), viewHolder.ivLogo);
            viewHolder.tvLessonName.setText(contentInfo.getContentName());
            viewHolder.tvPublisher.setText(contentInfo.getPublisher());
            return convertView;
        }

        class ViewHolder {
            ImageView ivLogo;
            TextView tvLessonName, tvPublisher;
        }
    }
}
