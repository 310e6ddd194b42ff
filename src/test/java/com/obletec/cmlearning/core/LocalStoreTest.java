/*
 * Checks, against the shared CMSqliteManager singleton and whichever user loginAs last set, that
 * unsent topics and comments are kept per user and per circle or topic, that notices page by send
 * time and count unread, that the stored password is kept encrypted, and that RTLog writes to its
 * file only while external storage is mounted. Each test logs in before touching the store,
 * because the rows it sees depend on the current user, and switching users partway through a test
 * is how the per-user separation is shown. The tests delete most of the rows they add before they
 * end.
 */
package com.obletec.cmlearning.core;

import android.content.SharedPreferences;
import android.os.Environment;

import com.gensee.common.RTConstant;
import com.gensee.utils.RTLog;
import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.Notice;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.util.AESUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * Issue 2: the local store of unsent topics, comments and notices (CMSqliteManager with the
 * current user), the stored login and RTLog's file.
 */
public class LocalStoreTest extends AppTestCase {
    /** A circle and a topic that no seed row or other test uses, so rows left by others don't count. */
    private static final long CIRCLE = 990;
    private static final long TOPIC = 991;

    /**
     * One handle serves both users: every call reads or writes for the user that loginAs last set.
     */
    private final CMSqliteManager db = CMSqliteManager.getInstance();

    @Test
    public void unsentTopicsAndCommentsAreKeptPerUserNewestFirst() throws Exception {
        loginAs("13800000001", "123456");
        // Unsent topics carry negative ids. The sent topic with id 5 and the topic in circle
        // CIRCLE + 1 are expected to stay out of getFakeTopic(CIRCLE).
        db.insertOrUpdateTopic(topic(-1000, CIRCLE, "旧的"));
        db.insertOrUpdateTopic(topic(-3000, CIRCLE, "最新"));
        db.insertOrUpdateTopic(topic(-2000, CIRCLE, "中间"));
        db.insertOrUpdateTopic(topic(-4000, CIRCLE + 1, "别的圈子"));
        db.insertOrUpdateTopic(topic(5, CIRCLE, "已发出的"));
        // REPLACE overwrites the same topic instead of adding a row
        db.insertOrUpdateTopic(topic(-1000, CIRCLE, "改过的"));
        // Unsent ids are minus a timestamp (ServerContractTest builds them from
        // System.currentTimeMillis()), so a more negative id is newer. That makes -3000, -2000,
        // -1000 the expected order, with -1000 holding its replaced content.
        assertEquals("[最新, 中间, 改过的]", contents(db.getFakeTopic(CIRCLE)));

        db.insertOrUpdateComment(comment(-10, TOPIC, "未发出的评论"));
        db.insertOrUpdateComment(comment(-10, TOPIC, "改过的评论"));
        // The second insert with the same id -10 replaced the first, so one comment comes back for
        // the topic.
        assertEquals("改过的评论", db.getFakeComment(TOPIC).getContent());
        // A topic with no unsent comment gives null, not an empty comment.
        assertNull(db.getFakeComment(TOPIC + 1));

        // Another user on the same device sees none of these and keeps his own rows apart
        loginAs("13800000002", "abc123");
        assertEquals("[]", contents(db.getFakeTopic(CIRCLE)));
        assertNull(db.getFakeComment(TOPIC));
        db.insertOrUpdateTopic(topic(-1000, CIRCLE, "别人的"));
        // The topic helper sets the owner to the current user, so this removes only user 2's row;
        // user 1's row with the same id -1000 is still listed below.
        db.deleteTopic(topic(-1000, CIRCLE, null));

        loginAs("13800000001", "123456");
        assertEquals("[最新, 中间, 改过的]", contents(db.getFakeTopic(CIRCLE)));
        db.deleteTopic(topic(-3000, CIRCLE, null));
        db.deleteComment(comment(-10, TOPIC, null));
        assertEquals("[中间, 改过的]", contents(db.getFakeTopic(CIRCLE)));
        assertNull(db.getFakeComment(TOPIC));
        // Removes the remaining rows this test added for circle CIRCLE.
        db.deleteTopic(topic(-2000, CIRCLE, null));
        db.deleteTopic(topic(-1000, CIRCLE, null));
    }

    @Test
    public void noticesPageOlderThanTheLastOneAndCountUnread() throws Exception {
        loginAs("13800000001", "123456");
        // Clears notices this user may still hold from earlier runs, so the counts below start at
        // zero.
        db.deleteNotices();
        List<Notice<?>> notices = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            // Notice i gets send time i * 1000, so times run from 1000 up to 25000 and notice 25
            // is the newest.
            notices.add(notice(i, i * 1000L));
        }
        db.insertNotices(notices);
        assertEquals(25, db.getUnreadNoticesCount());
        // Unread notices come newest first, so the first is 25000.
        assertEquals(25000, db.getUnreadNotices().get(0).getSendTime());

        // As MyMessageActivity pages: from now, then from the last shown notice's send time
        List<Notice<?>> first = db.getNotices(System.currentTimeMillis());
        // A page holds 20 notices. From now, that is 25000 down to 6000; paging from 6000 returns
        // only the five strictly older ones, so the boundary notice is not shown twice.
        assertEquals(20, first.size());
        assertEquals(25000, first.get(0).getSendTime());
        assertEquals(6000, first.get(19).getSendTime());
        assertEquals("[5000, 4000, 3000, 2000, 1000]", sendTimes(db.getNotices(6000)));

        db.setNoticesRead();
        assertEquals(0, db.getUnreadNoticesCount());
        // Stored again from the mailbox, a notice counts as unread again
        db.insertNotices(notices.subList(0, 1));
        assertEquals(1, db.getUnreadNoticesCount());

        loginAs("13800000002", "abc123");
        // User 2 sees none of user 1's notices, and his deleteNotices leaves user 1's unread
        // notice, which is counted again below.
        assertEquals(0, db.getNotices(System.currentTimeMillis()).size());
        db.deleteNotices();

        loginAs("13800000001", "123456");
        assertEquals(1, db.getUnreadNoticesCount());
        db.deleteNotices();
        assertEquals(0, db.getNotices(System.currentTimeMillis()).size());
    }

    @Test
    public void storedPasswordIsEncryptedAndLogoutForgetsIt() throws Exception {
        loginAs("13800000002", "abc123");
        CMPreferenceManager preferences = CMPreferenceManager.getInstance();
        // The singleton keeps the preferences of the context it was made with (tests share it)
        Field field = CMPreferenceManager.class.getDeclaredField("sharedPreferences");
        field.setAccessible(true);
        // Reads the raw preference value behind the getter, so the test sees the stored form: it
        // must differ from the plain text and decrypt back to it.
        String stored = ((SharedPreferences) field.get(preferences)).getString("password", null);
        assertNotEquals("abc123", stored);
        assertEquals("abc123", AESUtil.decryptPassword(stored));
        assertEquals("abc123", preferences.getPassword());

        // Logout is expected to clear the password and the token but keep the username.
        UserManager.getInstance().logout();
        assertNull(preferences.getPassword());
        assertEquals("13800000002", preferences.getUsername());
        assertFalse(UserManager.getInstance().isLogin());
        assertNull(UserManager.getInstance().getTokenId());
    }

    @Test
    public void rtLogWritesItsFileOnlyWithMountedStorage() throws Exception {
        File file = new File(RTConstant.LOG_DIR, "genseelog.log");
        // The nanoTime suffix makes each run's messages unique, so text left in the file by an
        // earlier run cannot satisfy the checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RTLog.e("dropped " + System.nanoTime());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String message = "written " + System.nanoTime();
        RTLog.d("Player", message);
        // The test polls because the write may land after RTLog.d returns. The expected line
        // carries the level D, the Gensee tag, the caller's tag and the message.
        waitFor(() -> file.exists() && read(file).contains(":D:Gensee    Player -> " + message));
        assertFalse(read(file).contains("dropped"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The owner is the user current when this is called, so a topic built right after a loginAs
     * belongs to that user.
     */
    private static Topic topic(long id, long circleId, String content) {
        Topic topic = new Topic();
        topic.setId(id);
        topic.setCircleId(circleId);
        topic.setContent(content);
        topic.setOwner(UserManager.getInstance().getUser());
        return topic;
    }

    private static Comment comment(long id, long topicId, String content) {
        Comment comment = new Comment();
        comment.setId(id);
        comment.setTopicId(topicId);
        comment.setContent(content);
        return comment;
    }

    /**
     * Every notice has type topicComment; only the id, send time and content vary.
     */
    private static Notice<?> notice(long id, long sendTime) {
        Notice<Topic> notice = new Notice<>();
        notice.setId(id);
        notice.setSendTime(sendTime);
        notice.setType("topicComment");
        notice.setContent("评论" + id);
        return notice;
    }

    /**
     * Lets a whole list be compared in one assertion through List.toString, such as "[中间, 改过的]".
     */
    private static String contents(List<Topic> topics) {
        List<String> contents = new ArrayList<>();
        for (Topic topic : topics) {
            contents.add(topic.getContent());
        }
        return contents.toString();
    }

    private static String sendTimes(List<Notice<?>> notices) {
        List<Long> times = new ArrayList<>();
        for (Notice<?> notice : notices) {
            times.add(notice.getSendTime());
        }
        return times.toString();
    }
}
