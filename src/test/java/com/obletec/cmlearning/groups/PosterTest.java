/*
 * Tests posting a topic from a group's screen with the group's detail list read through its
 * adapter, where position 0 is a header and topics start at 1. One test checks refused sends,
 * picture removal and a successful post that shows at the top of the group and again after
 * reopening it. The other stops the stub server so posts fail and stay local, then checks their
 * order, pictures, delete and resend once the server is back.
 */
package com.obletec.cmlearning.groups;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.ui.PictureViewerActivity;
import com.obletec.cmlearning.ui.PosterActivity;
import com.obletec.cmlearning.ui.group.GroupDetailActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 11, job 4 (posting a topic) and job 7 for local pictures. Group 1 shows 4 topics. */
public class PosterTest extends GroupsTestCase {

    /**
     * Waits until the list holds the header row plus `count` topics, so callers can read rows only
     * after the group has loaded.
     */
    private static ListView topics(GroupDetailActivity group, int count) throws Exception {
        ListView topics = group.findViewById(R.id.lv_group_detail);
        waitFor(() -> topics.getCount() == 1 + count);
        return topics;
    }

    /**
     * Position 1 is the newest topic because position 0 is the header row.
     */
    private static Topic topic(ListView topics, int position) {
        return (Topic) topics.getItemAtPosition(position);
    }

    /** Opens the poster from the group's post button and sends the text with n pictures. */
    private static PosterActivity post(GroupDetailActivity group, String text, int pictures) throws Exception {
        group.findViewById(R.id.btn_post).performClick();
        PosterActivity poster = next(group, PosterActivity.class);
        // Tapping grid cell 0 makes the poster open the image picker, which `pick` then answers
        // with n generated pictures.
        if (pictures > 0) {
            ((GridView) poster.findViewById(R.id.gv_image)).performItemClick(null, 0, 0);
            pick(poster, pictures);
        }
        ((EditText) poster.findViewById(R.id.et_content)).setText(text);
        poster.findViewById(R.id.btn_send).performClick();
        return poster;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postTopicWithPicturesRefusedSendsKeepThemAndTopicAppearsInItsGroup() throws Exception {
        loginAs(U1, P1);
        GroupDetailActivity group = openGroup("雅思备考圈");
        // Group 1 starts with 4 topics, so the list has 5 rows.
        ListView topics = topics(group, 4);
        // Sending empty text must be refused with the topic_null toast.
        PosterActivity poster = post(group, "", 0);
        waitForToast(R.string.topic_null);
        GridView grid = poster.findViewById(R.id.gv_image);
        grid.performItemClick(null, 0, 0);
        pick(poster, 2);
        // Two picked pictures give 3 grid cells: the two pictures and one more cell.
        assertEquals(3, grid.getCount());
        ((EditText) poster.findViewById(R.id.et_content)).setText(new String(new char[5001]).replace('\0', '长'));
        poster.findViewById(R.id.btn_send).performClick();
        // 5001 characters is one over the limit, and the toast is formatted with 5000.
        waitForToast(R.string.topic_exceed_limit, 5000);

        // the refused send left the pictures usable: one can still be taken out
        grid.performItemClick(null, 1, 0);
        // Tapping cell 1 removes one picture, leaving 1 picture plus the extra cell, so the post
        // below carries a single picture.
        assertEquals(2, grid.getCount());
        ((EditText) poster.findViewById(R.id.et_content)).setText("新话题");
        poster.findViewById(R.id.btn_send).performClick();
        assertTrue(poster.isFinishing());
        // A positive id means the server has accepted the topic that first appeared at the top of
        // the list.
        waitFor(() -> topic(topics, 1).getId() > 0);
        assertEquals("新话题", topic(topics, 1).getContent());
        assertEquals(1, topic(topics, 1).getPicList().size());
        assertEquals(1 + 5, topics.getCount());
        // Reopening the group loads 5 topics from the server with the new one first, so the post
        // is stored there and not only shown locally.
        assertEquals("新话题", topic(topics(openGroup("雅思备考圈"), 5), 1).getContent());
    }

    @Test
    public void failedPostsStayLocalNewestFirstWithPicturesResendAndDelete() throws Exception {
        loginAs(U1, P1);
        GroupDetailActivity group = openGroup("雅思备考圈");
        ListView topics = topics(group, 4);
        StubServer.stop();
        try {
            post(group, "第一条", 0);
            // The pause keeps the two posts' creation times apart so their newest-first order is
            // fixed.
            Thread.sleep(5);
            post(group, "第二条", 2);
            // Both failed posts are listed above the 4 server topics, and the wait also needs the
            // resend button text of rows 1 and 2 to be empty.
            waitFor(() -> topics.getCount() == 1 + 6 && text(row(topics, 1), R.id.btn_resend).isEmpty()
                    && text(row(topics, 2), R.id.btn_resend).isEmpty());
        } finally {
            StubServer.start();
        }
        // the restarted server knows no session
        loginAs(U1, P1);
        group = openGroup("雅思备考圈");
        // The two failed posts are still listed after a new login and reopening, so they were kept
        // on the device.
        ListView local = topics(group, 6);
        assertEquals("第二条", topic(local, 1).getContent());
        assertEquals("第一条", topic(local, 2).getContent());
        // Negative ids mark topics that exist only locally.
        assertTrue(topic(local, 1).getId() < 0 && topic(local, 2).getId() < 0);

        row(local, 1).findViewById(R.id.iv_image2).performClick();
        PictureViewerActivity viewer = next(group, PictureViewerActivity.class);
        // The second local picture of the newest post opens the viewer at "2/2".
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());

        row(local, 1).findViewById(R.id.btn_resend).performClick();
        // The resend button offers a choice: deleting removes "第二条" and leaves 1 local plus 4
        // server topics.
        chooseItem(R.string.delete);
        waitFor(() -> local.getCount() == 1 + 5);
        row(local, 1).findViewById(R.id.btn_resend).performClick();
        chooseItem(R.string.resend);
        // Resending the remaining local post succeeds once its id turns positive.
        waitFor(() -> topic(local, 1).getId() > 0);
        assertEquals("第一条", topic(local, 1).getContent());
        // After reopening, the server lists 5 topics: its 4 plus the resent one, while the deleted
        // post is gone.
        topics(openGroup("雅思备考圈"), 5);
    }
}
