/*
 * Tests the group topic list, the topic screen and the comment screen as two or three test users
 * talking to the stub server. `openTopic` opens group 1 and a topic from it, and stores the group
 * screen and its list in static fields that tests read later, to check that counts changed on one
 * screen also show on the others. Some tests first create many comments or replies through
 * `requests` as another user, to get past the first page of 20, then load the next page by a
 * bottom pull. Rows are read through the adapters: position 0 of each detail list is the topic or
 * comment itself.
 */
package com.obletec.cmlearning.groups;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.ui.PictureViewerActivity;
import com.obletec.cmlearning.ui.PosterActivity;
import com.obletec.cmlearning.ui.group.CommentDetailActivity;
import com.obletec.cmlearning.ui.group.GroupDetailActivity;
import com.obletec.cmlearning.ui.group.TopicDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.BOTTOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 11, jobs 3, 5, 6 and 7 (server pictures): likes, the topic screen and the comment screen.
 * Group 1's list shows topics 104, 103, 102, 101 below its header.
 */
public class TopicsTest extends GroupsTestCase {

    /**
     * Set by `openTopic` (and the first test) and kept open, so a test can check the group list
     * after acting on a topic screen.
     */
    private static GroupDetailActivity group;
    private static ListView topics;

    /**
     * Position 3 is topic 102 and position 2 is topic 103, following the header and the order
     * given in the class comment.
     */
    private static TopicDetailActivity openTopic(int position) throws Exception {
        group = openGroup("雅思备考圈");
        topics = group.findViewById(R.id.lv_group_detail);
        waitFor(() -> topics.getCount() == 1 + 4);
        topics.performItemClick(row(topics, position), position, 0);
        return next(group, TopicDetailActivity.class);
    }

    /**
     * The same input and send button ids are used on both the topic and the comment screen.
     */
    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_comment_input)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void likeFromListAndUnlikeFromTopicScreenCountsFollowOnBoth() throws Exception {
        loginAs(U1, P1);
        group = openGroup("雅思备考圈");
        ListView list = group.findViewById(R.id.lv_group_detail);
        waitFor(() -> list.getCount() == 1 + 4);
        // The like button shows "赞" while the count is zero and the number once liked.
        assertEquals("赞", text(row(list, 1), R.id.btn_like));
        row(list, 1).findViewById(R.id.btn_like).performClick();
        waitFor(() -> "1".equals(text(row(list, 1), R.id.btn_like)));

        row(list, 1).findViewById(R.id.btn_comment).performClick();
        // The comment button of a list row opens that topic's screen, and its row 0 shows the
        // topic with the same like count.
        ListView detail = next(group, TopicDetailActivity.class).findViewById(R.id.lv_topic_detail);
        waitFor(() -> "1".equals(text(row(detail, 0), R.id.btn_like)));
        row(detail, 0).findViewById(R.id.btn_like).performClick();
        waitFor(() -> "赞".equals(text(row(detail, 0), R.id.btn_like)));
        // Unliking on the topic screen also resets the button in the still open group list.
        assertEquals("赞", text(row(list, 1), R.id.btn_like));
    }

    @Test
    public void topicPagesCommentsAndQuickAndPictureCommentsAppear() throws Exception {
        loginAs(U2, P2);
        // As user 2, 21 comments are added to topic 102, so that with its 2 existing ones it holds
        // 23.
        requests(21, (i, callback) -> CMRequestManager.commentTopic(102, "{\"content\":\"评论" + i + "\"}", callback));
        loginAs(U1, P1);
        TopicDetailActivity topic = openTopic(3);
        ListView comments = topic.findViewById(R.id.lv_topic_detail);
        // The first page shows 20 comments, newest first.
        waitFor(() -> comments.getCount() == 1 + 20);
        pull(topic, BOTTOM);
        // A bottom pull loads the remaining 3 (23 in all), the last being the oldest existing
        // comment.
        waitFor(() -> comments.getCount() == 1 + 23);
        assertEquals("多听剑桥真题，精听加跟读。", ((Comment) comments.getItemAtPosition(23)).getContent());

        send(topic, "快评");
        waitFor(() -> "快评".equals(((Comment) comments.getItemAtPosition(1)).getContent()));
        // A quick comment goes to position 1, and the count rises to 24 on both the topic header
        // and the group list row.
        assertEquals("24", text(row(comments, 0), R.id.btn_comment));
        assertEquals("24", text(row(topics, 3), R.id.btn_comment));

        topic.findViewById(R.id.ibtn_comment_more).performClick();
        PosterActivity poster = next(topic, PosterActivity.class);
        // This poster opens the image picker on its own, so `pick` is called with no tap on its
        // grid.
        pick(poster, 2);
        ((EditText) poster.findViewById(R.id.et_content)).setText("带图评论");
        poster.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "带图评论".equals(((Comment) comments.getItemAtPosition(1)).getContent()));
        assertEquals(2, ((Comment) comments.getItemAtPosition(1)).getPicList().size());
        assertEquals(View.VISIBLE, row(comments, 1).findViewById(R.id.rlyt_image).getVisibility());
        // A picture comment also goes to the top, with its 2 pictures shown, and the count rises
        // to 25.
        assertEquals("25", text(row(comments, 0), R.id.btn_comment));
        assertTrue(poster.isFinishing());
    }

    @Test
    public void deleteOwnCommentCountsThisTopicOnlyThenReportAndDeleteOwnTopic() throws Exception {
        loginAs(U1, P1);
        TopicDetailActivity topic = openTopic(3);
        // The group screen is still open, so topic 103, user 1's own topic, is opened as a second
        // topic screen.
        topics.performItemClick(row(topics, 2), 2, 0);
        TopicDetailActivity own = next(group, TopicDetailActivity.class);
        ListView comments = topic.findViewById(R.id.lv_topic_detail);
        ListView ownComments = own.findViewById(R.id.lv_topic_detail);
        // topic 102: comment 202 of user 3, then 201 of user 1; user 1's topic 103 has one comment
        waitFor(() -> comments.getCount() == 1 + 2 && ownComments.getCount() == 1 + 1);
        // Comment 202 belongs to user 3, so its delete link is hidden for user 1.
        assertEquals(View.GONE, row(comments, 1).findViewById(R.id.tv_delete).getVisibility());
        row(comments, 2).findViewById(R.id.tv_delete).performClick();
        confirm();
        waitFor(() -> comments.getCount() == 1 + 1);
        assertEquals("1", text(row(comments, 0), R.id.btn_comment));
        assertEquals("1", text(row(ownComments, 0), R.id.btn_comment));
        assertEquals("1", text(row(topics, 3), R.id.btn_comment));
        // Deleting comment 201 lowers topic 102 from 2 to 1, while topic 103 keeps its count of 1
        // on both its screen and its list row.
        assertEquals("1", text(row(topics, 2), R.id.btn_comment));

        topic.findViewById(R.id.btn_more).performClick();
        // The more menu of someone else's topic offers report, which asks for a confirmation
        // before the success toast.
        chooseItem(R.string.report);
        confirm();
        waitForToast(R.string.report_success);

        own.findViewById(R.id.btn_more).performClick();
        chooseItem(R.string.delete);
        confirm();
        waitFor(() -> own.isFinishing() && topics.getCount() == 1 + 3);
        // After the own topic 103 is deleted, its screen closes and the list shows 104, 102, 101,
        // so position 2 is now 102.
        assertEquals(102, ((Topic) topics.getItemAtPosition(2)).getId());
    }

    @Test
    public void commentPagesRepliesRepliesToCommentAndReplyAndDeletesOwn() throws Exception {
        loginAs(U3, P3);
        // As user 3, 20 replies are added to comment 201, which already has 2.
        requests(20, (i, callback) -> CMRequestManager.replyComment(201, "回复" + i, callback));
        loginAs(U1, P1);
        TopicDetailActivity topic = openTopic(3);
        ListView comments = topic.findViewById(R.id.lv_topic_detail);
        waitFor(() -> comments.getCount() == 1 + 2);
        comments.performItemClick(row(comments, 2), 2, 0);
        CommentDetailActivity comment = next(topic, CommentDetailActivity.class);
        ListView replies = comment.findViewById(R.id.lv_comment_detail);
        waitFor(() -> replies.getCount() == 1 + 20);
        // Newest first: a reply to the comment reads "name:text".
        assertEquals("圈主老师:回复19", text(replies, 1));
        pull(comment, BOTTOM);
        waitFor(() -> replies.getCount() == 1 + 22);
        // After the pull, 22 replies are listed; a reply to another reply reads "name 回复 other
        // name:text".
        assertEquals("学习达人 回复 英语小王:加油！", text(replies, 21));

        send(comment, "回复评论");
        waitFor(() -> "学习达人:回复评论".equals(text(replies, 1)));
        // Tapping a reply targets it, so the next send becomes a reply to that reply.
        replies.performItemClick(row(replies, 2), 2, 0);
        send(comment, "回复回复");
        waitFor(() -> "学习达人 回复 圈主老师:回复回复".equals(text(replies, 1)));
        send(comment, new String(new char[501]).replace('\0', '长'));
        // 501 characters is one over the limit of 500 given in the toast.
        waitForToast(R.string.reply_exceed_limit, "500");

        // Tapping one's own newest reply asks to delete it; after confirming, "回复评论" is the top
        // row again.
        replies.performItemClick(row(replies, 1), 1, 0);
        confirm();
        waitFor(() -> "学习达人:回复评论".equals(text(replies, 1)));
        // the topic screen counts 22 + 2 - 1 replies
        assertEquals(topic.getString(R.string.total_reply_count, 23), text(row(comments, 2), R.id.tv_reply_count));

        comment.findViewById(R.id.btn_delete).performClick();
        confirm();
        // Deleting the whole comment closes its screen and leaves one comment on topic 102.
        waitFor(() -> comment.isFinishing() && comments.getCount() == 1 + 1);
    }

    @Test
    public void failedRepliesPutTheTypedTextBackAndSaySo() throws Exception {
        loginAs(U1, P1);
        TopicDetailActivity topic = openTopic(3);
        ListView comments = topic.findViewById(R.id.lv_topic_detail);
        waitFor(() -> comments.getCount() == 1 + 2);
        comments.performItemClick(row(comments, 2), 2, 0);
        CommentDetailActivity comment = next(topic, CommentDetailActivity.class);
        ListView replies = comment.findViewById(R.id.lv_comment_detail);
        EditText input = comment.findViewById(R.id.et_comment_input);
        waitFor(() -> replies.getCount() == 1 + 2);
        // a reply to the comment of spaces only: the server refuses it
        send(comment, "  ");
        // A refused reply puts the typed text back into the input field and shows the server's
        // message.
        waitFor(() -> "  ".equals(input.getText().toString()));
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

        // a reply to user 2's reply while the network is down
        replies.performItemClick(row(replies, 2), 2, 0);
        StubServer.stop();
        try {
            send(comment, "断网时的回复");
            // With the server stopped, the text is put back as well, and the network_exception
            // toast appears once the wait ends.
            waitFor(() -> "断网时的回复".equals(input.getText().toString()));
        } finally {
            StubServer.start();
        }
        assertEquals(comment.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverThumbnailOpensPictureViewerAtThatPicture() throws Exception {
        loginAs(U1, P1);
        TopicDetailActivity topic = openTopic(2);
        // topic 103 has two pictures
        row(topics, 2).findViewById(R.id.iv_image2).performClick();
        // The thumbnail in the group list row opens the viewer from the group screen, showing that
        // picture's place among the topic's pictures.
        PictureViewerActivity viewer = next(group, PictureViewerActivity.class);
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
        ListView comments = topic.findViewById(R.id.lv_topic_detail);
        waitFor(() -> comments.getCount() == 1 + 1);
        row(comments, 0).findViewById(R.id.iv_image1).performClick();
        viewer = next(topic, PictureViewerActivity.class);
        // The topic header's first thumbnail opens the viewer at "1/2".
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
    }

    /**
     * Reply rows are bare TextViews, so the row itself holds the text; this overload hides the
     * inherited one for lists only.
     */
    private static String text(ListView replies, int position) {
        return ((TextView) row(replies, position)).getText().toString();
    }
}
