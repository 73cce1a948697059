/*
 * Runs the live wallpaper service and its engine under Robolectric against a local WeatherServer
 * that serves JSON files from a temporary folder. setUp writes location, current and forecast
 * files for one id, points the server URL preference at the server's port and makes that id home.
 * start() replays the system's engine callbacks in order and waits for the host session to start.
 * idle drains the main looper, the engine's GL looper and the main looper again, so work passed
 * between the two threads in either direction gets delivered. The tests cover the default
 * landscape and weather, landscape choice, scrolling, taps, and hiding and destroying.
 */
package yo.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.event.DataEvent;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.SkyLandscape;
import yo.server.WeatherServer;
import yo.wallpaper.model.prefs.WallpaperPrefs;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Location id used for every served file and set as the home location.
     */
    private static final String ID = "2640729";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private Wallpaper.WallpaperEngine engine;

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder();
        write(folder, ID + "/location.json", "{'location':{'id':'2640729','name':'Oxford','timeZone':'0'}}");
        // Current weather comes from the metar provider with a temperature of 12.5, which the
        // first test reads back.
        write(folder, ID + "/current.json", "{'nextUpdateSec':'600','weather':{'provider':{'id':'metar'},'updateTime':'2030-01-01T10:00:00Z',"
                + "'temperature':{'value':'12.5'},'sky':{'clouds':{'value':'overcast'},'precipitation':{'mode':'no'}}}}");
        write(folder, ID + "/forecast.json", "{'nextUpdateSec':'3600','weather':{'provider':{'id':'yr'},'intervals':{'interval':[]}}}");
        // Port 0 lets the system pick a free port, which is then read back into the server URL
        // preference.
        server = WeatherServer.start(folder, 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        Host.getInstance().getHostManager().getLocationManager().setHomeId(ID);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Single quotes are swapped for double quotes, so the JSON above can be written without
     * escapes.
     */
    private static void write(File folder, String name, String json) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** As the system does: the service, its engine, the surface callbacks, then visible. */
    private Wallpaper.WallpaperEngine start() throws Exception {
        // Each call builds a new service and engine and replaces the engine field.
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        settle(() -> engine.getHostSession() != null && engine.getHostSession().isStarted());
        return engine;
    }

    private void settle(BooleanSupplier done) throws Exception {
        // Polls up to 1500 times, 10 ms apart, but unlike an assertion it never fails by itself;
        // callers assert afterwards.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    private void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(engine.getGlLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private Landscape landscape() {
        return engine.getHostSession().getStage().getLandscape();
    }

    @Test
    public void startLoadsDefaultLandscapeAndHomeWeather() throws Exception {
        start();
        Location location = engine.getSettingsModel().getLocation();
        settle(() -> location.weather.current.metar.getWeather().have);
        assertTrue(engine.getHostSession().isStarted());
        assertTrue(landscape() instanceof SkyLandscape);
        // Without any chosen landscape, the native "village" landscape, a SkyLandscape, is loaded.
        assertEquals(LandscapeInfo.NATIVE_ID_PREFIX + "village", landscape().info.getId());
        assertEquals(ID, location.getResolvedId());
        assertEquals(12.5f, location.weather.current.metar.getWeather().temperature.getValue(), 0);
        assertFalse(engine.getStageHolder().waitScreen.isVisible());
    }

    @Test
    public void prefsLandscapeWinsOverLocations() throws Exception {
        // Home becomes a location whose info carries a landscape path; with no landscape in the
        // wallpaper prefs, the engine's landscape task takes that path.
        LocationInfo info = LocationInfo.fromJson(new JSONObject("{\"id\":\"2643743\"}"));
        info.setLandscapeString("/missing/location.yla");
        LocationInfoCollection.geti().put(info);
        Host.getInstance().getHostManager().getLocationManager().setHomeId("2643743");
        start();
        assertEquals("/missing/location.yla", engine.landscapeTask.landscapeString);
        // The file is missing: the sky is shown alone.
        assertNull(landscape().info.getId());

        // A LANDSCAPE_ID set in the wallpaper prefs wins over the location's landscape on the next
        // start.
        WallpaperPrefs.getPrefs().edit().putString(WallpaperPrefs.LANDSCAPE_ID, "/missing/prefs.yla").commit();
        start();
        assertEquals("/missing/prefs.yla", engine.landscapeTask.landscapeString);
    }

    @Test
    public void scrollMovesLandscapeUnlessLocked() throws Exception {
        start();
        // The arguments are xOffset, yOffset, xOffsetStep, yOffsetStep, xPixels and yPixels; an
        // xOffset of 0.25 gives a scroll ratio of 0.25.
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -270, 0);
        idle();
        assertEquals(0.25f, landscape().getScrollXRatio(), 0);

        WallpaperPrefs.getPrefs().edit().putBoolean(WallpaperPrefs.SCROLL_LOCKED, true).commit();
        // With SCROLL_LOCKED set, the offset of 1 is not applied and the landscape sits at the
        // centre ratio 0.5, not 0.25 or 1.
        engine.onOffsetsChanged(1f, 0, 0.25f, 0, -1080, 0);
        idle();
        assertEquals(0.5f, landscape().getScrollXRatio(), 0);
    }

    @Test
    public void scrollWorksAfterSurfaceIsMadeAgain() throws Exception {
        start();
        // Destroying and recreating the surface must leave offset handling working.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        idle();
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -270, 0);
        idle();
        assertEquals(0.25f, landscape().getScrollXRatio(), 0);
    }

    @Test
    public void tapWhileHostIsInErrorIsIgnored() {
        // Host is a singleton, so the error is cleared in finally; the engine here is never given
        // a surface or made visible, and the tap must simply not throw.
        Host.getInstance().error = "failed";
        try {
            engine = (Wallpaper.WallpaperEngine) Robolectric.buildService(Wallpaper.class).create().get().onCreateEngine();
            engine.onCreate(engine.getSurfaceHolder());
            engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 200, 0, null, false);
        } finally {
            Host.getInstance().error = null;
        }
    }

    @Test
    public void tapReachesStageAsDownAndUp() throws Exception {
        start();
        List<String> seen = new ArrayList<>();
        engine.getStageHolder().getStage().onTouch.add(e -> {
            MotionEvent m = (MotionEvent) ((DataEvent) e).data;
            seen.add(m.getAction() + "@" + m.getX() + "," + m.getY());
        });
        // A tap command must reach the stage's onTouch as ACTION_DOWN then ACTION_UP at the same
        // point, 100 by 200.
        engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 200, 0, null, false);
        idle();
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN + "@100.0,200.0", MotionEvent.ACTION_UP + "@100.0,200.0"), seen);
    }

    @Test
    public void hideShowDestroyPauseResumeRelease() throws Exception {
        start();
        // Hiding pauses the engine, and offsets sent while hidden are dropped, so the ratio stays
        // at its starting value of 0.5.
        engine.onVisibilityChanged(false);
        assertTrue(engine.isPaused());
        // Scrolling while hidden is dropped.
        engine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
        idle();
        assertEquals(0.5f, landscape().getScrollXRatio(), 0);

        engine.onVisibilityChanged(true);
        assertFalse(engine.isPaused());

        // Destroy releases the stage holder, host session and settings model; a later visibility
        // change must still just pause without failing.
        engine.onDestroy();
        ShadowLooper.idleMainLooper();
        assertNull(engine.getStageHolder());
        assertNull(engine.getHostSession());
        assertNull(engine.getSettingsModel());
        engine.onVisibilityChanged(false);
        assertTrue(engine.isPaused());
    }
}
