/*
 * Opens a separate SQLite file for each user and shares one open connection across the process.
 * init builds the helper; its constructor calls getReadableDatabase, which makes SQLiteOpenHelper
 * run onCreate for a new file or onUpgrade for one below version 8, and stores the connection in
 * the static database field. The DAO classes reach it through getInstance and the wrapper methods,
 * which all act on that field. So init must run before any DAO call, and release ends use until
 * the next init.
 */
package com.iflytek.cloud.im.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Null before init and after release.
     */
    static DatabaseHelper instance = null;
    /**
     * Static, so a later init replaces the connection that every wrapper and close act on.
     */
    static SQLiteDatabase database = null;
    private String userId;

    public static DatabaseHelper getInstance() {
        return instance;
    }

    /**
     * The constructor has already opened database, so the isOpen branch only runs when that
     * connection was closed.
     */
    public static void init(Context ctx, String userId) {
        instance = new DatabaseHelper(ctx, userId);
        if (!database.isOpen()) {
            database = instance.getReadableDatabase();
        }
    }

    /**
     * Closes the shared connection through close, then clears the instance so getInstance returns
     * null.
     */
    public static void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory, int version, String userId) {
        // A userId of "42" gives the file IM_DB42.db. Opening here makes SQLiteOpenHelper create
        // the file and run onCreate, or run onUpgrade when the stored version is lower.
        super(context, "IM_DB" + userId + ".db", factory, version);
        database = getReadableDatabase();
        this.userId = userId;
    }

    private DatabaseHelper(Context context, String userId) {
        // Version 8 is the schema that onCreate builds and that onUpgrade brings older files up
        // to.
        this(context, 8, userId);
    }

    private DatabaseHelper(Context context, int version, String userId) {
        this(context, null, version, userId);
    }

    /**
     * IF NOT EXISTS lets onUpgrade rerun this on a file that already has some of the tables.
     * LocalMsgDao reads local_msg_tb by column index, so its column order must stay.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 会话消息表
        String sql = "CREATE TABLE IF NOT EXISTS 'local_msg_tb'('MSG_ID' TEXT PRIMARY KEY,"
                + "'SEND_TIME' INTEGER(10),"
                + "'REC_TYPE' INTEGER NOT NULL,"
                + "'CHAT_ID' TEXT NOT NULL,"
                + "'CONTENT' TEXT NOT NULL,"
                + "'SENDER' TEXT NOT NULL,"
                + "'STATUS' INTEGER,"
                + "'STATE' INTEGER,"
                + "'SEQ_ID' INTEGER,"
                + "'OTHER_SIDE_READED' INTEGER)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS local_syncinfo_tb(ID TEXT PRIMARY KEY,SEQ_ID INTEGER KEY NOT NULL)";
        db.execSQL(sql);

        // 群聊消息表
        String msg_tb = "CREATE TABLE IF NOT EXISTS 'local_group_msg_tb'("
                + "'MSG_ID' TEXT PRIMARY KEY,"
                + "'SEND_TIME' INTEGER(10) NOT NULL,"
                + "'RECV_TYPE' INTEGER NOT NULL,"
                + "'SENDER' TEXT NOT NULL,"
                + "'CONTENT' TEXT NOT NULL,"
                + "'MSG_TYPE' INTEGER NOT NULL,"
                + "'STATUS' INTEGER NOT NULL,"
                + "'SEQ_ID' INTEGER NOT NULL,"
                + "'RECEIVER' TEXT NOT NULL,"
                + "'HANDLE_STATUS' INTEGER NOT NULL);";
        db.execSQL(msg_tb);
        // 群组列表
        String group_list_tb = "CREATE TABLE IF NOT EXISTS local_group_list(GID TEXT PRIMARY KEY, GNAME TEXT NOT NULL, TYPE INT NOT NULL, OWNER TEXT NOT NULL, MEMBERS TEXT NOT NULL,MANAGERS TEXT,MAXUSERS INT NOT NULL,ANNOUNCEMENT TEXT,DESCRIBE TEXT)";
        db.execSQL(group_list_tb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = null;
        // Every case falls through on purpose, so a database at version 1 runs every later step
        // in order. New steps go after case 7, without a break.
        switch (oldVersion) {
            case 1:
            case 2:
                // onCreate only creates missing tables. Tables that already exist keep their
                // columns, and the steps below add the ones they lack.
                onCreate(db);
            case 3:
                //增加消息处理状态
                sql = "ALTER TABLE local_group_msg_tb ADD COLUMN HANDLE_STATUS INTEGER NOT NULL DEFAULT 0";
                addColumn(db, "local_group_msg_tb", "HANDLE_STATUS", sql);
                // WHERE 1 = 1 matches every row, so all group messages from before this step get
                // STATUS 1.
                sql = "UPDATE local_group_msg_tb SET STATUS = 1 WHERE 1 = 1";
                db.execSQL(sql);
            case 4:
                //将同步对象的最大seq_id字段分开存储
                sql = "ALTER TABLE local_syncinfo_tb ADD COLUMN ID TEXT NOT NULL DEFAULT 'max_seq_id'";
                addColumn(db, "local_syncinfo_tb", "ID", sql);
            case 5:
                sql = "CREATE TABLE IF NOT EXISTS local_group_list(GID TEXT PRIMARY KEY, GNAME TEXT NOT NULL, TYPE INT NOT NULL, OWNER TEXT NOT NULL, MEMBERS TEXT NOT NULL,MANAGERS TEXT,MAXUSERS INT NOT NULL,ANNOUNCEMENT TEXT,DESCRIBE TEXT)";
                db.execSQL(sql);
            case 6:
                sql = "ALTER TABLE local_msg_tb ADD COLUMN OTHER_SIDE_READED INTEGER NOT NULL DEFAULT 1";
                addColumn(db, "local_msg_tb", "OTHER_SIDE_READED", sql);
            case 7:
                // Runs for every old version up to 7, so the group list is emptied and rebuilt
                // with the current columns. A failing DROP TABLE is only logged, and the finally
                // block recreates the table either way.
                try {
                    sql = "DROP TABLE local_group_list";
                    db.execSQL(sql);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    // 创建一个新的group_list
                    sql = "CREATE TABLE IF NOT EXISTS local_group_list(GID TEXT PRIMARY KEY, GNAME TEXT NOT NULL, TYPE INT NOT NULL, OWNER TEXT NOT NULL, MEMBERS TEXT NOT NULL,MANAGERS TEXT,MAXUSERS INT NOT NULL,ANNOUNCEMENT TEXT,DESCRIBE TEXT)";
                    db.execSQL(sql);
                }
        }
    }

    /**
     * Runs the ADD COLUMN sql unless the table has that column already, as a table that onCreate
     * made during the same upgrade does.
     */
    private static void addColumn(SQLiteDatabase db, String table, String column, String sql) {
        // LIMIT 0 returns no rows, but the cursor still carries the column names that
        // getColumnIndex searches; a missing name gives -1.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        boolean exists = cursor.getColumnIndex(column) >= 0;
        cursor.close();
        if (!exists) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default throws, so a file with a version above 8 cannot be opened.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void close() {
        database.close();
    }

    /**
     * The synchronized wrappers lock on this helper, so their calls run one at a time.
     */
    synchronized public int delete(String table, String where, String[] whereArgs) {
        return database.delete(table, where, whereArgs);
    }

    synchronized public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    synchronized public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    synchronized public Cursor rawQuery(String sql) {
        return database.rawQuery(sql, null);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }
}
