package yo.app.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.android.deskclock.provider.AlarmInstance;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.overlay.AlarmActionModel;
import yo.host.ui.alarm.RingtonePickerActivity;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    private final List<MediaPlayer> players = new ArrayList<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private long id;

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void settle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private long store(Uri ringtone, boolean vibrate) {
        ContentValues values = new ContentValues();
        values.put("ringtone", ringtone.toString());
        values.put("vibrate", vibrate ? 1 : 0);
        values.put("alarm_state", AlarmInstance.FIRED_STATE);
        return Long.parseLong(ctx.getContentResolver().insert(AlarmInstance.CONTENT_URI, values).getLastPathSegment());
    }

    /** Starts the main screen with the alarm intent for a new instance; returns its ringing player. */
    private ShadowMediaPlayer ring(Uri ringtone, boolean vibrate) throws Exception {
        Intent alarm = new Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").putExtra("_id", id = store(ringtone, vibrate));
        controller = Robolectric.buildActivity(MainActivity.class, alarm).setup();
        for (int i = 0; i < 400 && players.isEmpty(); i++) settle(1);
        settle(10);
        assertTrue(model().isActive());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        ShadowMediaPlayer player = shadowOf(players.remove(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        assertEquals(vibrate, shadowOf(vibrator).isVibrating());
        return player;
    }

    private AlarmActionModel model() {
        MainFragment f = (MainFragment) controller.get().getFragmentManager().findFragmentByTag("main");
        return f.getAppViewController().getAppView().mainScreen.getAlarmActionModel();
    }

    private int state() {
        return AlarmInstance.getInstance(ctx.getContentResolver(), id).alarmState;
    }

    @Test
    public void alarmRingsOnMainScreenAndSnoozeDismissAndPauseEndIt() throws Exception {
        File folder = tmp.newFolder("server");
        for (String id : new String[] {"2643743", "auto"}) {
            File dir = new File(folder, id);
            dir.mkdir();
            for (File f : new File("src/test/resources/weather/2643743").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        server = WeatherServer.start(folder, 0);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Uri tune = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), other = Uri.parse("content://media/internal/audio/media/7");
        for (Uri uri : new Uri[] {tune, other}) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // The default tune plays through the app's program at full volume; snooze closes the screen.
        ShadowMediaPlayer player = ring(RingtonePickerActivity.DEFAULT_RINGTONE, true);
        assertEquals(tune, player.getSourceUri());
        assertEquals(1f, player.getLeftVolume(), 0);
        model().setAction(1);
        settle(5);
        assertTrue(controller.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(AlarmInstance.SNOOZE_STATE, state());
        controller.pause().stop().destroy();

        // During a call another ringtone plays quietly through the klaxon; dismiss stops it.
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        player = ring(other, false);
        assertEquals(other, player.getSourceUri());
        assertEquals(0.125f, player.getLeftVolume(), 0);
        model().setAction(2);
        settle(5);
        assertFalse(controller.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(AlarmInstance.DISMISSED_STATE, state());
        controller.pause().stop().destroy();

        // The default tune is quieter during a call too; leaving the screen snoozes.
        player = ring(RingtonePickerActivity.DEFAULT_RINGTONE, false);
        assertEquals(0.125f, player.getLeftVolume(), 0);
        controller.pause();
        settle(5);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(AlarmInstance.SNOOZE_STATE, state());
        assertFalse(model().isActive());
    }
}
