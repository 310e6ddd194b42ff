/*
 * Runs SQL against the database of a single CMSqliteOpenHelper, built once in a lazily created
 * singleton, to cache topics, notices and comments as JSON text. Every inserted row is stamped
 * with an owner_id taken from UserManager's current user, and every read, update and delete
 * filters on it, so a user must be signed in before any call. Writes use REPLACE INTO, which
 * overwrites a row whose unique key clashes instead of failing. Reads turn the content column back
 * into objects through GsonUtil.
 */
package com.obletec.cmlearning.db;

import android.database.Cursor;

import com.obletec.cmlearning.application.CMLearningApplication;
import com.obletec.cmlearning.bean.Comment;
import com.obletec.cmlearning.bean.Notice;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.util.GsonUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief 管理CMSqliteOpenHelper
 */
public class CMSqliteManager {
    /**
     * Opened handles are cached by SQLiteOpenHelper, so calling getWritableDatabase or
     * getReadableDatabase for each operation does not reopen the file.
     */
    private CMSqliteOpenHelper mCmSqliteOpenHelper;

    public static CMSqliteManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Needs CMLearningApplication.getContext() to be ready when getInstance is first called.
     */
    CMSqliteManager() {
        mCmSqliteOpenHelper = new CMSqliteOpenHelper(CMLearningApplication.getContext());
    }

    private static class SingletonHolder {
        final static CMSqliteManager instance = new CMSqliteManager();
    }

    /**
     * The owner column comes from the user signed in at call time, not from the topic. The id,
     * owner and circle columns exist for lookup; the whole topic goes in as JSON.
     */
    public void insertOrUpdateTopic(Topic topic) {
        String sql = "REPLACE INTO table_topic(id,owner_id,circleId,content) VALUES(?,?,?,?)";
        mCmSqliteOpenHelper.getWritableDatabase().execSQL(sql,
                new Object[]{topic.getId(), UserManager.getInstance().getUser().getUserId(),topic.getCircleId(), GsonUtil.toJson(topic)});
    }

    /**
     * Removes only the current user's row with this id; another user's row with the same id is
     * kept.
     */
    public void deleteTopic(Topic topic) {
        String sql = "DELETE FROM table_topic WHERE owner_id=? AND id=?";
        mCmSqliteOpenHelper.getWritableDatabase().execSQL(sql,
                new Object[]{UserManager.getInstance().getUser().getUserId(),topic.getId()});
    }

    /**
     * Locally held topics carry a negative id (minus the creation millis). ASC puts -2 before -1,
     * so the newest local topic comes first. Returns an empty list when there are none.
     */
    public List<Topic> getFakeTopic(long groupId) {
        String sql = "SELECT * FROM table_topic WHERE owner_id=? AND circleId=? AND id<0 ORDER BY id ASC ";
        Cursor cursor = mCmSqliteOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{UserManager.getInstance().getUser().getUserId(),String.valueOf(groupId)});
        List<Topic> topics = new ArrayList<>();
        Type type = new TypeToken<Topic>() {}.getType();
        while (cursor.moveToNext()) {
            // The column is looked up by name, so SELECT * still finds content whatever the column
            // order.
            Topic topic = GsonUtil.fromJson(cursor.getString(cursor.getColumnIndex("content")), type);
            topics.add(topic);
        }
        cursor.close();
        return topics;
    }

    /**
     * Issues one REPLACE per notice with no surrounding transaction; an empty list writes nothing.
     * Because REPLACE rewrites the whole row, a notice stored again comes back as unread (read=0)
     * even if it had been read.
     */
    public void insertNotices(List<Notice<?>> notices) {
        String sql = "REPLACE INTO table_notice ( id,owner_id,timemillis,content,read) VALUES (?,?,?,?,?)";
        for (Notice<?> notice : notices) {
            mCmSqliteOpenHelper.getWritableDatabase().execSQL(sql,
                    new Object[]{notice.getId(), UserManager.getInstance().getUser().getUserId(), notice.getSendTime(),GsonUtil.toJson(notice),0});
        }
    }

    /**
     * Pages backwards in time: returns up to 20 notices with timemillis strictly below before,
     * newest first. For example, before=1000 with rows at 1000, 900 and 800 returns 900 and then
     * 800.
     */
    public List<Notice<?>> getNotices(long before) {
        String sql = "SELECT * FROM table_notice WHERE owner_id=? AND timemillis < ?  ORDER BY timemillis DESC  LIMIT 20";
        Cursor cursor = mCmSqliteOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{UserManager.getInstance().getUser().getUserId(), String.valueOf(before)});
        List<Notice<?>> notices = new ArrayList<>();
        Type type = new TypeToken<Notice<?>>() {
        }.getType();
        while (cursor.moveToNext()) {
            Notice<?> notice = GsonUtil.fromJson(cursor.getString(cursor.getColumnIndex("content")), type);
            notices.add(notice);
        }
        cursor.close();
        return notices;
    }

    /**
     * Clears every notice of the current user, read or unread.
     */
    public void deleteNotices() {
        String sql = "DELETE FROM table_notice WHERE owner_id=?";
        mCmSqliteOpenHelper.getWritableDatabase().execSQL(sql, new Object[]{UserManager.getInstance().getUser().getUserId()});
    }

    /**
     * Unlike getNotices, this query has no LIMIT, so it returns every unread notice, newest first.
     */
    public List<Notice<?>> getUnreadNotices() {
        String sql = "SELECT * FROM table_notice WHERE owner_id=? AND read =0 ORDER BY timemillis DESC";
        Cursor cursor = mCmSqliteOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{UserManager.getInstance().getUser().getUserId()});
        List<Notice<?>> notices = new ArrayList<>();
        Type type = new TypeToken<Notice<?>>() {
        }.getType();
        while (cursor.moveToNext()) {
            Notice<?> notice = GsonUtil.fromJson(cursor.getString(cursor.getColumnIndex("content")), type);
            notices.add(notice);
        }
        cursor.close();
        return notices;
    }

    /**
     * COUNT yields one row even when nothing matches, so the 0 default applies only if the cursor
     * comes back empty.
     */
    public int getUnreadNoticesCount() {
        String sql = "SELECT COUNT (id) FROM table_notice WHERE owner_id=? AND read =0 ";
        Cursor cursor = mCmSqliteOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{UserManager.getInstance().getUser().getUserId()});
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Marks every notice of the current user as read in one UPDATE, after which
     * getUnreadNoticesCount returns 0.
     */
    public void setNoticesRead(){
        String sql = "UPDATE table_notice SET read=1 WHERE owner_id=?";
        mCmSqliteOpenHelper.getReadableDatabase().execSQL(sql,new String[]{UserManager.getInstance().getUser().getUserId()});
    }

    /**
     * topicId is stored as its own column so getFakeComment can filter on it; the whole comment
     * goes in as JSON.
     */
    public void insertOrUpdateComment(Comment comment){
        String sql = "REPLACE INTO table_comment(id,owner_id,topicId,content) VALUES(?,?,?,?)";
        mCmSqliteOpenHelper.getWritableDatabase().execSQL(sql,
                new Object[]{comment.getId(), UserManager.getInstance().getUser().getUserId(),comment.getTopicId(), GsonUtil.toJson(comment)});
    }

    public void deleteComment(Comment comment){
        String sql = "DELETE FROM table_comment WHERE owner_id=? AND id=?";
        mCmSqliteOpenHelper.getWritableDatabase().execSQL(sql,
                new Object[]{UserManager.getInstance().getUser().getUserId(),comment.getId()});
    }

    /**
     * With several negative-id comments on the topic, the loop overwrites comment each time, so
     * the last row returned wins; with none it returns null. No ORDER BY is given, so which row
     * comes last follows SQLite's scan order.
     */
    public Comment getFakeComment(long topicId){
        String sql = "SELECT * FROM table_comment WHERE owner_id=? AND topicId=? AND id<0";
        Cursor cursor = mCmSqliteOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{UserManager.getInstance().getUser().getUserId(),String.valueOf(topicId)});
        Comment comment = null;
        Type type = new TypeToken<Comment>() {}.getType();
        while (cursor.moveToNext()) {
            comment = GsonUtil.fromJson(cursor.getString(cursor.getColumnIndex("content")), type);
        }
        cursor.close();
        return comment;
    }
}
