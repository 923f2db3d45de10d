package com.proteus.CrossHtmlVideo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of silent push notifications: one row per push of category "S", holding its id
 * (the push's UUID) and its data.
 */
public class ConstantClassCrossPlatForm extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "SilentNotification.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SILENT = "silent_notification";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NOTIFICATION_ID = "notification_id";
    private static final String COLUMN_SILENT_DATA = "silent_data";

    public ConstantClassCrossPlatForm(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SILENT + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NOTIFICATION_ID + " TEXT, "
                + COLUMN_SILENT_DATA + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the data of one silent push under its id.
     */
    public void insertSilentNotificationData(String id, String silentData) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTIFICATION_ID, id);
        values.put(COLUMN_SILENT_DATA, silentData);
        getWritableDatabase().insert(TABLE_SILENT, null, values);
    }

    /**
     * Returns every stored row, oldest first, already moved to the first row.
     */
    public Cursor getSilentNotificationData() {
        Cursor cursor = getReadableDatabase().query(TABLE_SILENT, null, null, null, null, null,
                COLUMN_ID);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Deletes the rows stored under that id.
     */
    public void deleteSilentNotificationData(String id) {
        getWritableDatabase().delete(TABLE_SILENT, COLUMN_NOTIFICATION_ID + " = ?",
                new String[]{id});
    }
}
