/*
 * Checks that notices made on the stub by user 2's comments and replies on user 1's topic and
 * comment reach user 1. They must appear on the account-tab badge, in the local store and on the
 * my-messages screen. Each test first calls accountTabOfUser1, which sets the shared static home
 * screen and badge. Posting as user 2 goes through commentsOfUser2 or requests between loginAs
 * calls. Logging user 1 back in makes the account tab poll for new notices. mailbox asks the
 * server directly for what it still holds, and messages opens the screen from the account tab each
 * time it is called.
 */
package com.obletec.cmlearning.notices;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.Notice;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.groups.GroupsTestCase;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.AccountSettingFragment;
import com.obletec.cmlearning.ui.HomeActivity;
import com.obletec.cmlearning.ui.MyMessageActivity;
import com.obletec.cmlearning.ui.UserProfileActivity;
import com.obletec.cmlearning.ui.group.CommentDetailActivity;
import com.obletec.cmlearning.ui.group.TopicDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.BOTTOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 12: notices (made on the stub by user 2's comments and replies on user 1's topic 103 and
 * comment 201) reach user 1's account tab and my messages.
 */
public class NoticesTest extends GroupsTestCase {

    /**
     * Shared between helpers and set by accountTabOfUser1, which every test calls first.
     */
    private static HomeActivity home;
    private static TextView badge;

    /**
     * User 1 on the home screen's account tab.
     */
    private static void accountTabOfUser1() throws Exception {
        loginAs(U1, P1);
        home = start(HomeActivity.class, null);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(AccountSettingFragment.TAG);
        // the home screen logs the stored account in again at start
        waitFor(() -> UserManager.getInstance().isLogin());
        badge = home.findViewById(R.id.tv_notices);
    }

    /** User 2 comments n times on topic 103; logging user 1 back in makes the account tab poll. */
    private static void commentsOfUser2(int n, String text) throws Exception {
        loginAs(U2, P2);
        // The index is appended to the text, so every comment differs, for example 评论0 to 评论98 for
        // n = 99.
        requests(n, (i, callback) -> CMRequestManager.commentTopic(103, "{\"content\":\"" + text + i + "\"}", callback));
        loginAs(U1, P1);
    }

    private static String badge() {
        // A hidden badge counts as empty, so tests compare one string for both the count and
        // no-count cases.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static int mailbox() throws Exception {
        // -1 marks no answer yet. An error callback leaves it at -1, so the wait keeps going.
        AtomicInteger size = new AtomicInteger(-1);
        CMRequestManager.getMailboxList(new CMRequestManager.MailboxListCallback() {
            @Override
            public void onResult(List<Notice<?>> notices) {
                size.set(notices.size());
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
            }
        });
        waitFor(() -> size.get() >= 0);
        return size.get();
    }

    private static MyMessageActivity messages() {
        // Each call clicks the row again and builds a new screen from the intent it started.
        home.findViewById(R.id.rlyt_my_message).performClick();
        return next(home, MyMessageActivity.class);
    }

    @Test
    public void noticesArriveStoredOnTheBadge99ThenPlusAndClearedOnTheServer() throws Exception {
        accountTabOfUser1();
        commentsOfUser2(99, "评论");
        waitFor(() -> "99".equals(badge()));
        commentsOfUser2(1, "新评论");
        // 99 unread notices show as 99, and the 100th shows as 99+. All 100 are kept unread
        // locally.
        waitFor(() -> "99+".equals(badge()));
        assertEquals(100, CMSqliteManager.getInstance().getUnreadNoticesCount());
        // Fetched notices are cleared on the server, so the mailbox is polled until it is empty.
        waitFor(() -> mailbox() == 0);
    }

    @Test
    public void myMessagesShowUnreadMarkThemReadPageOlderOnesAndClearAll() throws Exception {
        accountTabOfUser1();
        commentsOfUser2(25, "评论");
        waitFor(() -> "25".equals(badge()));
        ListView list = messages().findViewById(R.id.lv_my_message);
        // Opening the screen lists all 25 unread notices and clears the badge.
        waitFor(() -> list.getCount() == 25 && "".equals(badge()));

        // three new ones, fetched by two polls
        commentsOfUser2(2, "新评论");
        waitFor(() -> "2".equals(badge()));
        commentsOfUser2(1, "最新评论");
        waitFor(() -> "3".equals(badge()));
        MyMessageActivity messages = messages();
        ListView unread = messages.findViewById(R.id.lv_my_message);
        waitFor(() -> unread.getCount() == 3);
        pull(messages, BOTTOM);
        // A pull from the bottom adds a page of 20 older notices to the 3 unread, giving 23. Two
        // more pulls stop at all 28.
        assertEquals(3 + 20, unread.getCount());
        pull(messages, BOTTOM);
        pull(messages, BOTTOM);
        assertEquals(28, unread.getCount());
        Set<Long> ids = new HashSet<>();
        // Across the pages, every id is unique and send times strictly fall, so no notice repeats
        // and the newest comes first.
        for (int i = 0; i < 28; i++) {
            Notice<?> notice = (Notice<?>) unread.getItemAtPosition(i);
            assertTrue(ids.add(notice.getId()));
            assertTrue(i == 0 || notice.getSendTime() < ((Notice<?>) unread.getItemAtPosition(i - 1)).getSendTime());
        }
        // The newest of all is the single 最新评论 comment, index 0 of the last batch.
        assertEquals("最新评论0", text(row(unread, 0), R.id.tv_content));

        // nothing unread now: the latest ones show; clear all after confirming
        messages = messages();
        ListView latest = messages.findViewById(R.id.lv_my_message);
        // With nothing unread, the screen shows the latest page of 20 instead.
        waitFor(() -> latest.getCount() == 20);
        messages.findViewById(R.id.btn_clear_all).performClick();
        confirm();
        // Clear all takes effect only after the dialog is confirmed. A later bottom pull must not
        // bring anything back.
        assertEquals(0, latest.getCount());
        pull(messages, BOTTOM);
        assertEquals(0, latest.getCount());
    }

    @Test
    public void messageRowOpensItsTopicOrCommentAndAvatarTheUsersProfile() throws Exception {
        accountTabOfUser1();
        loginAs(U2, P2);
        requests(1, (i, callback) -> CMRequestManager.commentTopic(103, "{\"content\":\"好帖\"}", callback));
        // One comment on the topic and one reply on the comment, so user 1 gets two notices.
        requests(1, (i, callback) -> CMRequestManager.replyComment(201, "说得对", callback));
        loginAs(U1, P1);
        waitFor(() -> "2".equals(badge()));
        MyMessageActivity messages = messages();
        ListView list = messages.findViewById(R.id.lv_my_message);
        waitFor(() -> list.getCount() == 2);

        // The newest first row is the reply and opens the comment's detail. The second row is the
        // topic comment and opens the topic.
        row(list, 0).performClick();
        ListView replies = next(messages, CommentDetailActivity.class).findViewById(R.id.lv_comment_detail);
        waitFor(() -> "多听剑桥真题，精听加跟读。".equals(text(row(replies, 0), R.id.tv_content)));
        row(list, 1).performClick();
        ListView comments = next(messages, TopicDetailActivity.class).findViewById(R.id.lv_topic_detail);
        waitFor(() -> "分享一下我的单词本。".equals(text(row(comments, 0), R.id.tv_content)));
        // The avatar on a row opens the profile of the user who acted, here user 2.
        row(list, 1).findViewById(R.id.iv_operator_avatar).performClick();
        UserProfileActivity profile = next(messages, UserProfileActivity.class);
        assertEquals("英语小王", ((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void aRowReusedForANoticeOfAnotherTypeShowsNoTargetOfTheLastOne() throws Exception {
        accountTabOfUser1();
        commentsOfUser2(1, "评论");
        waitFor(() -> "1".equals(badge()));
        Notice<Object> other = new Notice<>();
        other.setId(1);
        other.setType("system");
        // A notice of another type is put straight into the local store, next to the comment
        // notice from the stub.
        CMSqliteManager.getInstance().insertNotices(Collections.<Notice<?>>singletonList(other));
        ListView list = messages().findViewById(R.id.lv_my_message);
        waitFor(() -> list.getCount() == 2);
        // the list recycles the row of the comment on topic 103 (with pictures) for the other notice
        View reused = list.getAdapter().getView(1, row(list, 0), list);
        assertEquals(View.GONE, reused.findViewById(R.id.iv_target_image).getVisibility());
    }

    @Test
    public void messageOfATopicSinceDeletedShowsWhyAndClosesIt() throws Exception {
        accountTabOfUser1();
        commentsOfUser2(1, "评论");
        waitFor(() -> "1".equals(badge()));
        // The topic is deleted after the notice about it was made, so the notice points at a topic
        // that no longer exists.
        requests(1, (i, callback) -> CMRequestManager.deleteTopic(103, callback));
        MyMessageActivity messages = messages();
        ListView list = messages.findViewById(R.id.lv_my_message);
        waitFor(() -> list.getCount() == 1);
        row(list, 0).performClick();
        TopicDetailActivity topic = next(messages, TopicDetailActivity.class);
        // Opening it shows why with a toast and closes the topic screen.
        waitFor(() -> topic.isFinishing() && "帖子不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
