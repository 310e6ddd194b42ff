/*
 * Lists the groups the current user has joined and opens a group's detail screen on tap. onCreate
 * builds the list and then requests the groups for UserManager's current user; the reply replaces
 * the adapter's list on the UI thread. The inner adapter both supplies the rows (avatar, name,
 * member count) and handles item clicks, so one object serves as data source and click listener.
 */
package com.obletec.cmlearning.ui.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.Group;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的圈子：当前用户加入的圈子列表，点击进入圈子详情
 */
public class MyGroupActivity extends AbstractActivity {

    private ImageButton mIbtnBack;
    private ListView mLvMyGroup;
    private TextView mTvEmptyView;
    private GroupAdapter mGroupAdapter;

    public static void showMyGroupActivity(Context context) {
        Intent intent = new Intent(context, MyGroupActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);
        initUI();
        // initUI comes first, because the callback uses mLvMyGroup, mTvEmptyView and
        // mGroupAdapter.
        initData();
    }

    private void initUI() {
        mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        mIbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvEmptyView = (TextView) findViewById(R.id.tv_emptyview);
        mLvMyGroup = (ListView) findViewById(R.id.lv_my_group);
        mGroupAdapter = new GroupAdapter();
        mLvMyGroup.setAdapter(mGroupAdapter);
        // Because the adapter is also the listener, a click looks up the same list the rows were
        // drawn from.
        mLvMyGroup.setOnItemClickListener(mGroupAdapter);
    }

    /**
     * 获取当前用户的圈子列表
     */
    private void initData() {
        CMRequestManager.getGroupList(UserManager.getInstance().getUser(), new CMRequestManager.GroupListCallback() {
            @Override
            public void onResult(final List<Group> groups) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The empty text is shown only once the answer is known.
                        mLvMyGroup.setEmptyView(mTvEmptyView);
                        // setGroups replaces the list reference and redraws the rows.
                        mGroupAdapter.setGroups(groups);
                    }
                });
            }

            @Override
            public void onResultError(String errorMsg) {
                // On error the empty view is never attached, so the list stays blank without the
                // empty text.
                UIUtils.showLongToast(errorMsg);
            }
        });
    }

    class GroupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * The list starts empty, so getCount is 0 until the reply arrives.
         */
        private List<Group> mGroups = new ArrayList<Group>();

        public void setGroups(List<Group> groups) {
            mGroups = groups;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mGroups.size();
        }

        @Override
        public Group getItem(int position) {
            return mGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. onItemClick looks items up by position, so the id is not
            // used here.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // The row is inflated once without a parent and then reused through the ViewHolder
                // stored in its tag.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_group, null);
                viewHolder = new ViewHolder();
                viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_group_avatar);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
                viewHolder.tvMemberCount = (TextView) convertView.findViewById(R.id.tv_group_member_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Group group = getItem(position);
            CMImageLoadUtil.displayGroupAvatar(group, viewHolder.ivAvatar);
            viewHolder.tvName.setText(group.getName());
            // The count is appended to the label string, so a group with 12 members shows the
            // label followed by 12.
            viewHolder.tvMemberCount.setText(getString(R.string.member_count_) + group.getMemberCount());
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the detail screen for the group at the clicked position.
            GroupDetailActivity.showGroupDetailActivity(mContext, getItem(position));
        }

        class ViewHolder {
            ImageView ivAvatar;
            TextView tvName;
            TextView tvMemberCount;
        }
    }
}
