/*
 * Walks the my-groups and group screens under Robolectric as seeded users: opening a group from
 * the account tab, the group header and pinned topics, paging and refreshing topics, and quitting
 * and joining. Each test logs in first because the lists depend on the current user, then follows
 * each started activity with next and waits for asynchronous loads before asserting.
 */
package com.obletec.cmlearning.groups;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.AccountSettingFragment;
import com.obletec.cmlearning.ui.HomeActivity;
import com.obletec.cmlearning.ui.PosterActivity;
import com.obletec.cmlearning.ui.group.GroupDetailActivity;
import com.obletec.cmlearning.ui.group.MyGroupActivity;
import com.obletec.cmlearning.ui.group.TopicDetailActivity;

import org.junit.Test;

import static com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.BOTTOM;
import static com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11, jobs 1 and 2: my groups and the group screen. */
public class GroupsTest extends GroupsTestCase {

    @Test
    public void myGroupsFromAccountTabListsTheUsersGroupsAndOpensOne() throws Exception {
        loginAs(U1, P1);
        HomeActivity home = start(HomeActivity.class, null);
        waitFor(() -> UserManager.getInstance().getLoginState() != UserManager.LoginState.DOING_LOGIN); // the home screen's own login
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(AccountSettingFragment.TAG);
        // The account tab's content appears only after the tab is shown, so the test waits for the
        // my-groups entry to exist.
        waitFor(() -> home.findViewById(R.id.tv_my_group) != null);
        home.findViewById(R.id.tv_my_group).performClick();
        MyGroupActivity groups = next(home, MyGroupActivity.class);
        ListView list = groups.findViewById(R.id.lv_my_group);
        waitFor(() -> list.getCount() > 0);

        // user 1 is a member of group 1 only
        assertEquals(1, list.getCount());
        assertEquals("雅思备考圈", text(row(list, 0), R.id.tv_group_name));
        list.performItemClick(row(list, 0), 0, 0);
        GroupDetailActivity group = next(groups, GroupDetailActivity.class);
        assertEquals("雅思备考圈", ((TextView) group.findViewById(R.id.tv_group_name)).getText().toString());
    }

    @Test
    public void groupShowsHeaderAndTopTopicsAndPagesAndRefreshesTopics() throws Exception {
        loginAs(U3, P3);
        GroupDetailActivity group = openGroup("每日打卡");
        ListView list = group.findViewById(R.id.lv_group_detail);
        assertEquals("成员：2", ((TextView) group.findViewById(R.id.tv_group_member_count)).getText().toString());
        // A header row plus a first page of 20 topics, with day 23, the newest, first.
        waitFor(() -> list.getCount() == 1 + 20);
        assertEquals("打卡第23天：总结一周", ((Topic) list.getItemAtPosition(1)).getContent());

        // Pulling from the bottom loads the remaining 3 for 23 in all, ending with day 1; pulling
        // from the top reloads the first page alone, back to 20.
        pull(group, BOTTOM);
        waitFor(() -> list.getCount() == 1 + 23);
        assertEquals("打卡第1天：背单词 20 个", ((Topic) list.getItemAtPosition(23)).getContent());
        pull(group, TOP);
        waitFor(() -> list.getCount() == 1 + 20);

        // group 1 has topic 101 pinned: its line opens the topic
        GroupDetailActivity pinned = openGroup("雅思备考圈");
        LinearLayout top = pinned.findViewById(R.id.llyt_top_topic);
        // The one pinned topic is added as a line in the header.
        waitFor(() -> top.getChildCount() == 1);
        assertEquals("圈规：分享备考经验，禁止发广告。", text(top.getChildAt(0), R.id.tv_content));
        top.getChildAt(0).performClick();
        TopicDetailActivity topic = next(pinned, TopicDetailActivity.class);
        ListView comments = topic.findViewById(R.id.lv_topic_detail);
        assertEquals("圈规：分享备考经验，禁止发广告。", text(row(comments, 0), R.id.tv_content));
    }

    @Test
    public void quitAfterConfirmingThenPostingAsksToJoinAndJoiningAllowsIt() throws Exception {
        loginAs(U1, P1);
        GroupDetailActivity group = openGroup("雅思备考圈");
        TextView count = group.findViewById(R.id.tv_group_member_count);
        View join = group.findViewById(R.id.llyt_join), quit = group.findViewById(R.id.llyt_quit);
        assertEquals("成员：3", count.getText().toString());

        quit.performClick();
        // Confirming the dialog drops the count from 3 to 2 and shows join in place of quit.
        confirm();
        waitFor(() -> join.getVisibility() == View.VISIBLE);
        assertEquals("成员：2", count.getText().toString());
        assertEquals(View.GONE, quit.getVisibility());
        group.findViewById(R.id.btn_post).performClick();
        // A non-member who taps post gets the join toast and no activity starts.
        waitForToast(R.string.join_group_to_post_topic);
        assertEquals(null, shadowOf(group).getNextStartedActivity());

        // Joining restores the count and the quit button, after which post opens PosterActivity.
        join.performClick();
        waitFor(() -> quit.getVisibility() == View.VISIBLE);
        assertEquals("成员：3", count.getText().toString());
        group.findViewById(R.id.btn_post).performClick();
        next(group, PosterActivity.class);
    }
}
