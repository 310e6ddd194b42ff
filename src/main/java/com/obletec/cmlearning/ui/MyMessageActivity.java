/*
 * Shows notices from the local CMSqliteManager store in a list, with pull-up paging, a clear-all
 * action and a tap action on each row. On creation a background thread loads the unread notices,
 * or falls back to a time-bounded query when there are none, and hands them to MessageAdapter on
 * the UI thread. It then calls setNoticesRead and posts NoticesReadEvent so other screens can
 * react. Pulling up at the bottom queries again with the send time of the last row and appends the
 * result. The adapter's list is the one source for the ListView; setNotices replaces it and
 * addNotices appends to it.
 */
package com.obletec.cmlearning.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.Notice;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.bean.User;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.event.NoticesReadEvent;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.CMSchemeUtil;
import com.obletec.cmlearning.util.DateFormatUtil;
import com.obletec.cmlearning.util.GsonUtil;
import com.obletec.cmlearning.util.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyMessageActivity extends AbstractActivity {
    /**
     * These views and the adapter are assigned in initUI, which onCreate calls before initData, so
     * the background load in initData can use them.
     */
    SwipyRefreshLayout mSwipyRefreshLayout;
    ListView mLvMessage;
    MessageAdapter mMessageAdapter;

    /**
     * Starts the activity from any Context; it takes no extras, so every launch reloads from the
     * database.
     */
    public static void showMyMessageActivity(Context context) {
        Intent intent = new Intent(context, MyMessageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        initUI();
        initData();
    }

    /**
     * Runs the query on the calling thread and appends the rows to the adapter, so it must be
     * called on the UI thread, since addNotices triggers notifyDataSetChanged.
     */
    private void getDbMessage(long before) {
        mMessageAdapter.addNotices(CMSqliteManager.getInstance().getNotices(before));
    }

    /**
     * The spinner is turned on before the thread starts and off only in the UI-thread callback,
     * once the adapter has its data.
     */
    private void initData() {
        mSwipyRefreshLayout.setRefreshing(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Notice<?>> notices = CMSqliteManager.getInstance().getUnreadNotices();
                // With no unread notices the screen would be empty, so it falls back to the query
                // bounded by the current time instead.
                if (notices.size() == 0) {
                    notices.addAll(CMSqliteManager.getInstance().getNotices(System.currentTimeMillis()));
                }
                // The adapter and SwipyRefreshLayout are views and may only be touched on the UI
                // thread, so the list is handed over through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMessageAdapter.setNotices(notices);
                        mSwipyRefreshLayout.setRefreshing(false);
                    }
                });
                // The read flag is set after the list was already fetched, so the unread notices
                // still appear in this session while the store and any NoticesReadEvent
                // subscribers see them as read.
                CMSqliteManager.getInstance().setNoticesRead();
                EventBus.getDefault().post(new NoticesReadEvent());
            }
        }).start();
    }

    private void initUI() {
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMessageActivity.this.finish();
            }
        });

        findViewById(R.id.btn_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearNoticesDialog();
            }
        });

        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        // BOTTOM direction means only the pull-up gesture at the end of the list fires onRefresh;
        // the check below skips any other direction.
        mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.BOTTOM) {
                    LogUtil.d("current", String.valueOf(System.currentTimeMillis()));
                    LogUtil.d("before", String.valueOf(mMessageAdapter.getLastNoticeTimemillis()));
                    // Passes the send time of the last row as the bound, so each pull continues
                    // from where the list ends; on an empty list the bound is the current time.
                    getDbMessage(mMessageAdapter.getLastNoticeTimemillis());
                    // getDbMessage runs synchronously, so the spinner can be turned off right
                    // after it returns.
                    mSwipyRefreshLayout.setRefreshing(false);
                }
            }
        });

        mLvMessage = (ListView) findViewById(R.id.lv_my_message);
        mMessageAdapter = new MessageAdapter();
        mLvMessage.setAdapter(mMessageAdapter);
    }

    /**
     * Clearing happens only after the user confirms; the negative button has a null listener, so
     * it just closes the dialog.
     */
    private void showClearNoticesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.confirm_clear_all_notices);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CMSqliteManager.getInstance().deleteNotices();
                // A fresh list is given to the adapter instead of clearing the old one, so later
                // addNotices calls append to this new list.
                mMessageAdapter.setNotices(new ArrayList<Notice<?>>());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Adapter over one list of Notice objects that may carry a topic, a comment or no target. Rows
     * are recycled through a ViewHolder stored in each row's tag.
     */
    class MessageAdapter extends BaseAdapter {
        List<Notice<?>> mNotices = new ArrayList<>();

        public void setNotices(List<Notice<?>> notices) {
            // Stores the caller's list by reference, not a copy; later addNotices calls append
            // into that same list.
            mNotices = notices;
            notifyDataSetChanged();
        }

        public void addNotices(List<Notice<?>> notices) {
            mNotices.addAll(notices);
            notifyDataSetChanged();
        }

        /**
         * Returns the send time of the last notice in list order, or the current time when the
         * list is empty. For example, with rows sent at 1000 and 900 it returns 900, which
         * getDbMessage passes as the bound.
         */
        public long getLastNoticeTimemillis() {
            return mNotices.size() > 0 ? mNotices.get(mNotices.size() - 1).getSendTime() : System.currentTimeMillis();
        }

        @Override
        public int getCount() {
            return mNotices.size();
        }

        @Override
        public Notice<?> getItem(int position) {
            return mNotices.get(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            // A null view means no row is being recycled, so the layout is inflated and its child
            // views are looked up once and cached in a ViewHolder on the tag.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.listitem_message, null);
                viewHolder = new ViewHolder();
                viewHolder.ivOperatorAvatar = (ImageView) view.findViewById(R.id.iv_operator_avatar);
                viewHolder.tvOperatorName = (TextView) view.findViewById(R.id.tv_operator_name);
                viewHolder.tvTypeDesc = (TextView) view.findViewById(R.id.tv_type_desc);
                viewHolder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_time);
                viewHolder.llytTarget = (LinearLayout) view.findViewById(R.id.llyt_target);
                viewHolder.ivTargetImage = (ImageView) view.findViewById(R.id.iv_target_image);
                viewHolder.tvTargetContent = (TextView) view.findViewById(R.id.tv_target_content);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final Notice<?> notice = getItem(i);
            // A temporary User carries only the id, icon and sex id that displayAvatar needs to
            // pick the operator's avatar.
            User user = new User();
            user.setId(notice.getOperatorId());
            user.setUserIcon(notice.getOperatorIcon());
            user.setSexId(notice.getOperatorSexId());
            CMImageLoadUtil.displayAvatar(user, viewHolder.ivOperatorAvatar);
            viewHolder.tvOperatorName.setText(notice.getOperatorName());
            viewHolder.tvTypeDesc.setText(notice.getTypeDesc());
            viewHolder.tvTime.setText(DateFormatUtil.getTopicTime(notice.getSendTime()));

            // Notices with no text hide the content line; the visible branch is set explicitly
            // because a recycled row may have been hidden before.
            if (TextUtils.isEmpty(notice.getContent())) {
                viewHolder.tvContent.setVisibility(View.GONE);
            } else {
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.tvContent.setText(notice.getContent());
            }

            // The target is first written out as JSON and then read back as Topic or Comment,
            // depending on the type string. Other types have no target, so a recycled row's
            // target views are cleared.
            if ("topicComment".equals(notice.getType()) || "topicLiked".equals(notice.getType())) {
                Topic topic = GsonUtil.fromJson(GsonUtil.toJson(notice.getTarget()), new TypeToken<Topic>() {
                }.getType());
                // Only the first picture of the target is shown; if there is none, the target's
                // text is shown instead, and each branch sets both views because the row may be
                // recycled.
                if (topic.getPicList() != null && topic.getPicList().size() > 0) {
                    viewHolder.ivTargetImage.setVisibility(View.VISIBLE);
                    viewHolder.tvTargetContent.setVisibility(View.GONE);
                    CMImageLoadUtil.displayImage(topic.getPicList().get(0).getUrl(), viewHolder.ivTargetImage);
                } else {
                    viewHolder.ivTargetImage.setVisibility(View.GONE);
                    viewHolder.tvTargetContent.setVisibility(View.VISIBLE);
                    viewHolder.tvTargetContent.setText(topic.getContent());
                }
            } else if ("commentReply".equals(notice.getType()) || "replyReply".equals(notice.getType())) {
                Comment comment = GsonUtil.fromJson(GsonUtil.toJson(notice.getTarget()), new TypeToken<Comment>() {
                }.getType());
                if (comment.getPicList() != null && comment.getPicList().size() > 0) {
                    viewHolder.ivTargetImage.setVisibility(View.VISIBLE);
                    viewHolder.tvTargetContent.setVisibility(View.GONE);
                    CMImageLoadUtil.displayImage(comment.getPicList().get(0).getUrl(), viewHolder.ivTargetImage);
                } else {
                    viewHolder.ivTargetImage.setVisibility(View.GONE);
                    viewHolder.tvTargetContent.setVisibility(View.VISIBLE);
                    viewHolder.tvTargetContent.setText(comment.getContent());
                }
            } else {
                viewHolder.ivTargetImage.setVisibility(View.GONE);
                viewHolder.tvTargetContent.setText(null);
            }
            // Listeners are set again on every bind so a recycled row opens the notice it now
            // shows, not the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CMSchemeUtil.handleHref(mContext, notice.getHref());
                }
            });
            viewHolder.ivOperatorAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile screen gets a User built from the notice's operator fields,
                    // including the nickname, which the avatar-only User above leaves unset.
                    User user = new User();
                    user.setId(notice.getOperatorId());
                    user.setNickname(notice.getOperatorName());
                    user.setUserIcon(notice.getOperatorIcon());
                    user.setSexId(notice.getOperatorSexId());
                    UserProfileActivity.showUserProfileActivity(mContext, user);
                }
            });

            return view;
        }

        /**
         * Holds the row's child views so getView avoids repeated findViewById calls when a row is
         * recycled.
         */
        class ViewHolder {
            ImageView ivOperatorAvatar;
            TextView tvOperatorName;
            TextView tvTypeDesc;
            TextView tvContent;
            TextView tvTime;
            LinearLayout llytTarget;
            ImageView ivTargetImage;
            TextView tvTargetContent;
        }
    }

}
