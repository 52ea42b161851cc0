/*
 * Keeps one process-wide SQLite helper for the event database: getInstance creates it lazily under
 * the class lock, and onCreate builds both tables the first time the file is opened. onUpgrade is
 * empty, so raising the version passed to super leaves the existing tables untouched.
 */
package com.zenlalio.appdata.file;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 事件数据库：table_event 缓存待上传的事件，table_map 保存键值（key 唯一，REPLACE INTO 才能覆盖旧值）
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "appdata_event.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, not the caller's, so the static instance never
            // keeps an Activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE table_event (id TEXT, eventData TEXT)");
        db.execSQL("CREATE TABLE table_map (key TEXT UNIQUE, value INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
