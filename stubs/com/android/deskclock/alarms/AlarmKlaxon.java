// Stand-in for DeskClock's AlarmKlaxon: loops an alarm instance's ringtone on the alarm stream and vibrates.
package com.android.deskclock.alarms;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.android.deskclock.provider.AlarmInstance;

import java.io.IOException;

public class AlarmKlaxon {
    private static final long[] VIBRATE_PATTERN = { 500, 500 };
    /** The volume while a call is on. */
    private static final float IN_CALL_VOLUME = 0.125f;
    private static MediaPlayer ourPlayer;

    public static void start(Context context, AlarmInstance instance, boolean inTelephoneCall) {
        stop(context);
        if (instance.ringtone != null) {
            ourPlayer = new MediaPlayer();
            try {
                ourPlayer.setDataSource(context, instance.ringtone);
                ourPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                ourPlayer.setLooping(true);
                if (inTelephoneCall) ourPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
                ourPlayer.prepare();
                getAudioManager(context).requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                ourPlayer.start();
            } catch (IOException e) {
                Log.e("AlarmKlaxon", "cannot play " + instance.ringtone, e);
            }
        }
        if (instance.vibrate) getVibrator(context).vibrate(VIBRATE_PATTERN, 0);
    }

    public static void stop(Context context) {
        if (ourPlayer != null) {
            ourPlayer.release();
            ourPlayer = null;
            getAudioManager(context).abandonAudioFocus(null);
        }
        getVibrator(context).cancel();
    }

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
