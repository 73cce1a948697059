// Stand-in for DeskClock's AlarmService: here only its call state, read from the audio mode.
package com.android.deskclock.alarms;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import rs.lib.LibContext;

public class AlarmService {
    /** TelephonyManager's CALL_STATE_IDLE, _RINGING or _OFFHOOK; the audio mode needs no phone permission. */
    public static int getCallState() {
        AudioManager am = (AudioManager) LibContext.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        switch (am.getMode()) {
            case AudioManager.MODE_RINGTONE: return TelephonyManager.CALL_STATE_RINGING;
            case AudioManager.MODE_IN_CALL:
            case AudioManager.MODE_IN_COMMUNICATION: return TelephonyManager.CALL_STATE_OFFHOOK;
            default: return TelephonyManager.CALL_STATE_IDLE;
        }
    }
}
