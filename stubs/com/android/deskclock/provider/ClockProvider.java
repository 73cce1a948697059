// Stand-in for DeskClock's ClockProvider: keeps the alarm instances in one SQLite table.
package com.android.deskclock.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ClockProvider extends ContentProvider {
    public static final String AUTHORITY = "yo.app.deskclock";
    static final String TABLE = "instances";
    private SQLiteOpenHelper myHelper;

    @Override
    public boolean onCreate() {
        myHelper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, time INTEGER, ringtone TEXT,"
                        + " vibrate INTEGER, alarm_state INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // The callers pass the selection with '?' and its values apart.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return myHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, myHelper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return myHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return myHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    /**
     * getType always gives null here, whatever the URI; DeskClock's ClockProvider returns a MIME
     * type for the alarm and instance URIs it knows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
