// Stand-in for DeskClock's AlarmStateManager: the receiver that stores an alarm instance's new state and schedules its ring.
package com.android.deskclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.deskclock.provider.AlarmInstance;

public class AlarmStateManager extends BroadcastReceiver {
    public static final String CHANGE_STATE_ACTION = "com.android.deskclock.change_state";
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";
    public static final String ALARM_ACTION = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";
    private static final long SNOOZE_MS = 10 * 60 * 1000L;

    /** The tag makes intents for the same instance differ; state is one of AlarmInstance's states. */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, Integer state) {
        return new Intent(context, AlarmStateManager.class).setAction(CHANGE_STATE_ACTION).addCategory(tag)
                .putExtra("_id", instance.id).putExtra(ALARM_STATE_EXTRA, state.intValue());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmInstance instance = AlarmInstance.getInstance(context.getContentResolver(), intent.getLongExtra("_id", -1));
        if (instance == null) return;
        instance.alarmState = intent.getIntExtra(ALARM_STATE_EXTRA, AlarmInstance.DISMISSED_STATE);
        // A snooze rings again after ten minutes.
        if (instance.alarmState == AlarmInstance.SNOOZE_STATE) instance.time = System.currentTimeMillis() + SNOOZE_MS;
        AlarmInstance.updateInstance(context.getContentResolver(), instance);
        registerInstance(context, instance);
    }

    /** A waiting instance starts the main screen with the alarm action at its time; any other has its ring cancelled. */
    public static void registerInstance(Context context, AlarmInstance instance) {
        Intent ring = new Intent(ALARM_ACTION).setPackage(context.getPackageName())
                .putExtra("_id", instance.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, (int) instance.id, ring,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (instance.alarmState < AlarmInstance.FIRED_STATE) am.setAlarmClock(new AlarmManager.AlarmClockInfo(instance.time, pi), pi);
        else am.cancel(pi);
    }
}
