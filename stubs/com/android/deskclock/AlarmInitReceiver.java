// Stand-in for DeskClock's AlarmInitReceiver: after a boot or a clock change, schedules the waiting alarm instances again.
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.AlarmInstance;

public class AlarmInitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        initAlarms(context);
    }

    public static void initAlarms(Context context) {
        for (AlarmInstance instance : AlarmInstance.getInstances(context.getContentResolver(), "alarm_state<?",
                String.valueOf(AlarmInstance.FIRED_STATE))) {
            AlarmStateManager.registerInstance(context, instance);
        }
    }
}
