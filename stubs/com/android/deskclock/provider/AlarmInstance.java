// Stand-in for DeskClock's AlarmInstance: one stored ring of an alarm (time, ringtone, vibration, state).
package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class AlarmInstance {
    public static final Uri CONTENT_URI = Uri.parse("content://" + ClockProvider.AUTHORITY + "/" + ClockProvider.TABLE);
    /** DeskClock's states: below FIRED the instance waits for its time. */
    public static final int SNOOZE_STATE = 4;
    public static final int FIRED_STATE = 5;
    public static final int DISMISSED_STATE = 7;
    private static final String[] COLUMNS = { "_id", "time", "ringtone", "vibrate", "alarm_state" };

    public long id;
    /** When it rings, in ms since the epoch. */
    public long time;
    /** Null rings silently. */
    public Uri ringtone;
    public boolean vibrate;
    public int alarmState;

    public static AlarmInstance getInstance(ContentResolver cr, long id) {
        List<AlarmInstance> list = getInstances(cr, "_id=?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<AlarmInstance> getInstances(ContentResolver cr, String selection, String... args) {
        List<AlarmInstance> list = new ArrayList<>();
        Cursor c = cr.query(CONTENT_URI, COLUMNS, selection, args, null);
        try {
            while (c.moveToNext()) {
                AlarmInstance instance = new AlarmInstance();
                instance.id = c.getLong(0);
                instance.time = c.getLong(1);
                instance.ringtone = c.isNull(2) ? null : Uri.parse(c.getString(2));
                instance.vibrate = c.getInt(3) != 0;
                instance.alarmState = c.getInt(4);
                list.add(instance);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores the time and state. */
    public static void updateInstance(ContentResolver cr, AlarmInstance instance) {
        ContentValues values = new ContentValues();
        values.put("time", instance.time);
        values.put("alarm_state", instance.alarmState);
        cr.update(CONTENT_URI, values, "_id=?", new String[] { String.valueOf(instance.id) });
    }
}
