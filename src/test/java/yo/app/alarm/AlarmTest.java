package yo.app.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmKlaxon;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.AlarmInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rs.lib.sound.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    private final Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    private final List<MediaPlayer> players = new ArrayList<>();

    private void playable(Uri uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private AlarmInstance store(long time, String ringtone, int state) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("ringtone", ringtone);
        values.put("vibrate", 1);
        values.put("alarm_state", state);
        Uri uri = ctx.getContentResolver().insert(AlarmInstance.CONTENT_URI, values);
        return AlarmInstance.getInstance(ctx.getContentResolver(), Long.parseLong(uri.getLastPathSegment()));
    }

    @Test
    public void ringtoneProgramLoopsDefaultTuneOnAlarmStreamAndIsQuieterDuringCall() {
        Uri tune = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        playable(tune);
        SoundPlayer sound = new SoundPlayer(ctx, "sound");
        RingtoneAlarmProgram program = new RingtoneAlarmProgram(sound);
        program.quietMode = AlarmService.getCallState() != 0;
        program.vibrate = true;
        program.start();
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(tune, player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(players.get(0).isLooping());
        assertEquals(1f, player.getLeftVolume(), 0);
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        assertTrue(shadowOf(vibrator).isVibrating());
        program.stop();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals(AudioManager.STREAM_MUSIC, sound.stream);

        audio.setMode(AudioManager.MODE_IN_CALL);
        program = new RingtoneAlarmProgram(sound);
        program.quietMode = AlarmService.getCallState() != 0;
        program.start();
        assertEquals(0.125f, shadowOf(players.get(1)).getLeftVolume(), 0);
        program.stop();
    }

    @Test
    public void klaxonLoopsStoredRingtoneQuietlyInCallAndVibrates() {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        playable(ringtone);
        AlarmInstance instance = store(0, ringtone.toString(), 0);
        assertEquals(ringtone, instance.ringtone);
        assertTrue(instance.vibrate);
        AlarmKlaxon.start(ctx, instance, true);
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(players.get(0).isLooping());
        assertEquals(0.125f, player.getLeftVolume(), 0);
        assertTrue(shadowOf(vibrator).isVibrating());
        AlarmKlaxon.stop(ctx);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void stateChangesAreStoredAndSnoozeSchedulesTheAlarmScreen() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        AlarmInstance instance = store(0, null, AlarmInstance.FIRED_STATE);
        long before = System.currentTimeMillis();
        ctx.sendBroadcast(AlarmStateManager.createStateChangeIntent(ctx, "SNOOZE_TAG", instance, 4));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmInstance snoozed = AlarmInstance.getInstance(ctx.getContentResolver(), instance.id);
        assertEquals(4, snoozed.alarmState);
        assertTrue(snoozed.time >= before + 600000 && snoozed.time <= System.currentTimeMillis() + 600000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(snoozed.time, alarm.getTriggerAtMs());
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", ring.getAction());
        assertEquals(instance.id, ring.getLongExtra("_id", -1));

        ctx.sendBroadcast(AlarmStateManager.createStateChangeIntent(ctx, "DISMISS_TAG", instance, 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, AlarmInstance.getInstance(ctx.getContentResolver(), instance.id).alarmState);
        assertNull(alarms.peekNextScheduledAlarm());

        // After a boot only the waiting instances are scheduled again.
        store(123456789L, null, 0);
        AlarmInitReceiver.initAlarms(ctx);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(123456789L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
