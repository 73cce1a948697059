/*
 * Robolectric tests of the alarm ringing screen. Each test stores an alarm instance in the fired
 * state through the content provider and launches MainActivity with the trigger intent carrying
 * its id. It then waits for a media player and checks sound, volume, vibration, wake lock, screen
 * flag and HUD buttons, and that snooze, dismiss or pausing ends playback and stores the new
 * state. setUp serves copied weather files from a local WeatherServer and records every created
 * player in players. controller and id are set by ring (the last test builds controller itself),
 * so fragment, model, button and state only work afterwards.
 */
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
import org.junit.Before;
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

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;

import yo.app.activity.MainActivity;
import yo.app.activity.MainActivityTest;
import yo.app.activity.MainFragment;
import yo.app.overlay.AlarmActionModel;
import yo.host.ui.alarm.RingtonePickerActivity;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {
    /**
     * The rule creates a fresh folder for each test and deletes it afterwards, so the copied
     * weather files never leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Filled by the create listener from setUp in creation order; ring takes out the first entry,
     * so a later ring sees only players created after that.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private long id;
    /**
     * tune is the default alarm URI, which the player should receive when the stored ringtone is
     * RingtonePickerActivity.DEFAULT_RINGTONE; other is a second URI that should be played
     * unchanged.
     */
    private final Uri tune = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), other = Uri.parse("content://media/internal/audio/media/7");

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("server");
        // The same fixture files are copied into both directory names, so either folder serves
        // identical data.
        for (String id : new String[] {"2643743", "auto"}) {
            File dir = new File(folder, id);
            dir.mkdir();
            for (File f : new File("src/test/resources/weather/2643743").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        // The bound port is read back from the server address, and that value goes into the server
        // URL preference.
        server = WeatherServer.start(folder, 0);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // MediaInfo(1000, 0) gives a 1000 ms duration and zero preparation delay; without
        // registered info the shadow player cannot prepare these sources.
        for (Uri uri : new Uri[] {tune, other}) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each round runs the pending main-looper tasks, then sleeps 20 ms so other threads can post
     * results; settle(10) therefore lasts at least 200 ms.
     */
    private void settle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Returns the new row id parsed from the last path segment of the inserted URI; vibrate is
     * stored as 1 or 0.
     */
    private long store(Uri ringtone, boolean vibrate) {
        ContentValues values = new ContentValues();
        values.put("ringtone", ringtone.toString());
        values.put("vibrate", vibrate ? 1 : 0);
        values.put("alarm_state", AlarmInstance.FIRED_STATE);
        return Long.parseLong(ctx.getContentResolver().insert(AlarmInstance.CONTENT_URI, values).getLastPathSegment());
    }

    /** Starts the main screen with the alarm intent for a new instance; returns its ringing player. */
    private ShadowMediaPlayer ring(Uri ringtone, boolean vibrate) throws Exception {
        // The assignment to id is a side effect that state() relies on.
        Intent alarm = new Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").putExtra("_id", id = store(ringtone, vibrate));
        controller = Robolectric.buildActivity(MainActivity.class, alarm).setup();
        // Polls up to 400 rounds (at least 8 s) until the first player exists, then 10 more rounds
        // let it start.
        for (int i = 0; i < 400 && players.isEmpty(); i++) settle(1);
        settle(10);
        assertTrue(model().isActive());
        assertTrue(button("yo-snooze-button").isVisible() && button("yo-dismiss-button").isVisible());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        ShadowMediaPlayer player = shadowOf(players.remove(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        assertEquals(vibrate, shadowOf(vibrator).isVibrating());
        return player;
    }

    private MainFragment fragment() {
        return (MainFragment) controller.get().getFragmentManager().findFragmentByTag("main");
    }

    private AlarmActionModel model() {
        return fragment().getAppViewController().getAppView().mainScreen.getAlarmActionModel();
    }

    private Control button(String name) {
        // Scans the HUD children by name and returns null when none match, so a missing button
        // makes callers fail with a NullPointerException.
        for (DisplayObject o : fragment().getAppViewController().getAppView().mainScreen.getHud().children) if (name.equals(o.name)) return (Control) o;
        return null;
    }

    /** A finger taps the named HUD button on the screen. */
    private void tap(String name) throws InterruptedException {
        MainActivityTest.tap(fragment(), button(name));
    }

    private int state() {
        // Reads the row from the provider on each call, so it reflects the state written after a
        // tap or pause.
        return AlarmInstance.getInstance(ctx.getContentResolver(), id).alarmState;
    }

    @Test
    public void snoozeButtonStopsTheDefaultTuneClosesAndSnoozes() throws Exception {
        ShadowMediaPlayer player = ring(RingtonePickerActivity.DEFAULT_RINGTONE, true);
        assertEquals(tune, player.getSourceUri());
        // Outside a call the alarm plays at full volume; the delta of 0 demands an exact match.
        assertEquals(1f, player.getLeftVolume(), 0);
        tap("yo-snooze-button");
        // Snooze finishes the activity, unlike dismiss below, which keeps it open and only hides
        // the buttons.
        assertTrue(controller.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(AlarmInstance.SNOOZE_STATE, state());
    }

    @Test
    public void dismissButtonStopsTheQuietKlaxonDuringACallAndDismisses() throws Exception {
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        ShadowMediaPlayer player = ring(other, false);
        assertEquals(other, player.getSourceUri());
        // With the audio mode set to MODE_IN_CALL the same klaxon plays at 0.125 instead of 1.
        assertEquals(0.125f, player.getLeftVolume(), 0);
        tap("yo-dismiss-button");
        assertFalse(controller.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(AlarmInstance.DISMISSED_STATE, state());
        assertFalse(button("yo-snooze-button").isVisible() || button("yo-dismiss-button").isVisible());
    }

    @Test
    public void leavingTheRingingScreenSnoozes() throws Exception {
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        ShadowMediaPlayer player = ring(RingtonePickerActivity.DEFAULT_RINGTONE, false);
        assertEquals(0.125f, player.getLeftVolume(), 0);
        // Pausing stands in for the user leaving the screen; five settle rounds let the snooze
        // reach the provider before state() reads it.
        controller.pause();
        settle(5);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(AlarmInstance.SNOOZE_STATE, state());
        assertFalse(model().isActive());
        assertFalse(button("yo-snooze-button").isVisible());
    }

    @Test
    public void noAlarmButtonsWithoutARingingAlarm() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Without an alarm intent nothing creates a player, so this waits for mainScreen to exist,
        // then gives the HUD 40 rounds.
        for (int i = 0; i < 400 && (fragment().getAppViewController().getAppView().mainScreen == null); i++) settle(1);
        settle(40);
        assertFalse(button("yo-snooze-button").isVisible() || button("yo-dismiss-button").isVisible());
    }
}
