package com.renvovia.plugins.gpstracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store: the GPS fixes recorded by GpsService and the session logs written by
 * the attachment viewers.
 */
public class ConstantClass extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "GpsTracking.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_GPS = "gps_details";
    private static final String COLUMN_ID = "_id";
    // Column name spelled as the readers expect it.
    private static final String COLUMN_LATITUDE = "lattiude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_ALTITUDE = "altitude";
    private static final String COLUMN_DATE_TIME = "date_time";
    private static final String COLUMN_USER_ID = "userId";
    private static final String COLUMN_SERVER_ID = "serverId";
    private static final String COLUMN_DATA_MODE = "data_mode";

    private static final String TABLE_SESSION_LOGS = "session_logs";
    private static final String COLUMN_CONTENT_ID = "content_id";
    private static final String COLUMN_LOG = "log";

    public ConstantClass(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_GPS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_LATITUDE + " TEXT, "
                + COLUMN_LONGITUDE + " TEXT, "
                + COLUMN_ALTITUDE + " TEXT, "
                + COLUMN_DATE_TIME + " TEXT, "
                + COLUMN_USER_ID + " TEXT, "
                + COLUMN_SERVER_ID + " TEXT, "
                + COLUMN_DATA_MODE + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SESSION_LOGS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_CONTENT_ID + " TEXT, "
                + COLUMN_LOG + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    /**
     * Records one GPS fix.
     */
    public void GPSDetailsInsert(String latitude, String longitude, String altitude, String dateTime,
                                 String userId, String serverId, String dataMode) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LATITUDE, latitude);
        values.put(COLUMN_LONGITUDE, longitude);
        values.put(COLUMN_ALTITUDE, altitude);
        values.put(COLUMN_DATE_TIME, dateTime);
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_SERVER_ID, serverId);
        values.put(COLUMN_DATA_MODE, dataMode);
        getWritableDatabase().insert(TABLE_GPS, null, values);
    }

    /**
     * Returns the GPS rows of that server id and user id, already moved to the first row.
     */
    public Cursor getGPSDetails(String serverId, String id) {
        Cursor cursor = getReadableDatabase().query(TABLE_GPS, null,
                COLUMN_SERVER_ID + " = ? AND " + COLUMN_USER_ID + " = ?",
                new String[]{serverId, id}, null, null, COLUMN_ID);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Deletes the GPS row with that _id.
     */
    public void DeleteRowGPS(String id) {
        getWritableDatabase().delete(TABLE_GPS, COLUMN_ID + " = ?", new String[]{id});
    }

    /**
     * Appends a log row for that content id.
     */
    public void SessionDetailsInsert(String contentId, String log) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTENT_ID, contentId);
        values.put(COLUMN_LOG, log);
        getWritableDatabase().insert(TABLE_SESSION_LOGS, null, values);
    }

    /**
     * Returns that content id's log rows, oldest first, as _id, content_id, log.
     */
    public Cursor getSessionLogsDetails(String contentId) {
        return getReadableDatabase().query(TABLE_SESSION_LOGS,
                new String[]{COLUMN_ID, COLUMN_CONTENT_ID, COLUMN_LOG},
                COLUMN_CONTENT_ID + " = ?", new String[]{contentId}, null, null, COLUMN_ID);
    }
}
