/*
 * Robolectric test that drives alarm state changes through AlarmStateManager broadcasts and checks
 * both the stored row and the AlarmManager schedule after each step. Snoozing a fired instance
 * must push its time ten minutes ahead and schedule the trigger intent carrying its id. Dismissing
 * must leave nothing scheduled. AlarmInitReceiver.initAlarms must then schedule only the newly
 * stored state-0 row.
 */
package yo.app.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.AlarmInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Inserts only time and state, then reads the full instance back by the id taken from the
     * returned URI.
     */
    private AlarmInstance store(long time, int state) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("alarm_state", state);
        Uri uri = ctx.getContentResolver().insert(AlarmInstance.CONTENT_URI, values);
        return AlarmInstance.getInstance(ctx.getContentResolver(), Long.parseLong(uri.getLastPathSegment()));
    }

    @Test
    public void stateChangesAreStoredAndSnoozeSchedulesTheAlarmScreen() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        AlarmInstance instance = store(0, AlarmInstance.FIRED_STATE);
        long before = System.currentTimeMillis();
        ctx.sendBroadcast(AlarmStateManager.createStateChangeIntent(ctx, "SNOOZE_TAG", instance, AlarmInstance.SNOOZE_STATE));
        // The broadcast is delivered on the main looper, so idling it lets the receiver write the
        // row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmInstance snoozed = AlarmInstance.getInstance(ctx.getContentResolver(), instance.id);
        assertEquals(AlarmInstance.SNOOZE_STATE, snoozed.alarmState);
        // 600000 ms is ten minutes, e.g. with before = 1000 the snoozed time must lie between
        // 601000 and the current time plus 600000.
        assertTrue(snoozed.time >= before + 600000 && snoozed.time <= System.currentTimeMillis() + 600000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(snoozed.time, alarm.getTriggerAtMs());
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", ring.getAction());
        assertEquals(instance.id, ring.getLongExtra("_id", -1));

        ctx.sendBroadcast(AlarmStateManager.createStateChangeIntent(ctx, "DISMISS_TAG", instance, AlarmInstance.DISMISSED_STATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmInstance.DISMISSED_STATE, AlarmInstance.getInstance(ctx.getContentResolver(), instance.id).alarmState);
        // A null here means dismissing also cancelled the snooze alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        // After a boot only the waiting instances are scheduled again.
        store(123456789L, 0);
        AlarmInitReceiver.initAlarms(ctx);
        // Exactly one alarm means the dismissed instance was skipped and only the new row was
        // scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(123456789L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
