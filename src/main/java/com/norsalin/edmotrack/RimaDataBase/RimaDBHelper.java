/*
 * Keeps recorded batches in SQLite until they are uploaded. insertRecordings stamps each row with
 * the current Unix time. getRecentRecords hands the uploader every row in id order, and
 * deleteRecording removes a row once it has been handled. numberOfRows counts what is left.
 * SQLiteOpenHelper creates the table on the first database open.
 */
package com.norsalin.edmotrack.RimaDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;

/**
 * Recordings waiting for upload, one row per stored batch of records. The readers take the
 * columns by position, so their order in the table and in getRecentRecords stays: id, message,
 * time stamp, message count, commands, system info.
 */
public class RimaDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "RimaRecordings.db";
    /**
     * Raising this number makes onUpgrade drop the table, which loses every row still waiting for
     * upload.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_RECORDINGS = "recordings";

    public RimaDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted id, so ORDER BY id gives insertion order.
        db.execSQL("CREATE TABLE " + TABLE_RECORDINGS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, "
                + "time_stamp INTEGER, message_count INTEGER, commands TEXT, sys_info TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDINGS);
        onCreate(db);
    }

    public boolean insertRecordings(int messageCount, String sysInfo, String commands, String message) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("time_stamp", RimaCommonFunctions.GetUnixTime());
        values.put("message_count", messageCount);
        values.put("commands", commands);
        values.put("sys_info", sysInfo);
        // insert returns -1 on failure, which is reported here as false.
        return getWritableDatabase().insert(TABLE_RECORDINGS, null, values) != -1;
    }

    /**
     * All stored rows, oldest first.
     */
    public Cursor getRecentRecords() {
        return getReadableDatabase().rawQuery("SELECT id, message, time_stamp, message_count, commands, sys_info FROM "
                + TABLE_RECORDINGS + " ORDER BY id", null);
    }

    public int deleteRecording(Long id) {
        // String.valueOf turns a null Long into "null", which matches no row, so nothing is
        // deleted.
        return deleteRecording(String.valueOf(id));
    }

    public int deleteRecording(String id) {
        // Returns the number of rows removed, which is 0 when no row has that id.
        return getWritableDatabase().delete(TABLE_RECORDINGS, "id = ?", new String[]{id});
    }

    public int numberOfRows() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_RECORDINGS);
    }
}
