/*
 * Opens the app's SQLite file and creates three tables: unsent topics, unsent comments and
 * notices. Each row stores its payload in a content column next to an id, an owner string and one
 * numeric key. Rows are scoped per owner by a UNIQUE(id, owner_id) pair, so a REPLACE on the same
 * pair overwrites that user's existing row.
 */
package com.obletec.cmlearning.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：未发送的话题、评论和消息。
 * 每张表在(id, owner_id)上唯一，REPLACE时覆盖同一用户的同一条记录；
 * id、circleId、topicId、timemillis、read为INTEGER，比较时按数值。
 */
public class CMSqliteOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cmlearning.db";
    private static final int DB_VERSION = 1;

    /**
     * The factory is null, so SQLite's default cursors are used.
     */
    public CMSqliteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no primary key; the UNIQUE pair alone decides which row a REPLACE overwrites.
        // In SQLite a NULL id or owner never conflicts, so such rows are always added, never
        // replaced.
        db.execSQL("CREATE TABLE table_topic(id INTEGER, owner_id TEXT, circleId INTEGER, content TEXT,"
                + " UNIQUE(id, owner_id))");
        db.execSQL("CREATE TABLE table_comment(id INTEGER, owner_id TEXT, topicId INTEGER, content TEXT,"
                + " UNIQUE(id, owner_id))");
        db.execSQL("CREATE TABLE table_notice(id INTEGER, owner_id TEXT, timemillis INTEGER, content TEXT,"
                + " read INTEGER, UNIQUE(id, owner_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
