/*
 * Drives weather loading from a local server through WeatherManager into its WeatherCache, and
 * also tests the cache on its own. setUp writes location, current and forecast JSON for one place
 * into a temporary server folder and points the app at it. loadWeather fetches location info
 * first, then both weather requests, and await polls until no load task for the place is left. The
 * tests then read the request nodes, the parsed Weather and the cache file after a normal load, a
 * restart, a failed download and a bad file.
 */
package yo.lib.model.weather;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.json.JsonUtil;
import rs.lib.time.MomentDates;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.model.Weather;
import yo.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {
    private static final String ID = "2640729";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    private HttpServer server;
    private Location location;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("server");
        // Single quotes keep the JSON readable here; write() turns them into double quotes before
        // saving.
        write(ID + "/location.json", "{'location':{'id':'2640729','name':'Oxford','timeZone':'0'}}");
        // The station id, updateTime and values here are read back later from the request node,
        // the location's station info and the parsed weather.
        write(ID + "/current.json", "{'nextUpdateSec':'600','weather':{'provider':{'id':'metar'},"
                + "'station':{'id':'EGTK','icao_id':'EGTK'},'updateTime':'2030-01-01T10:00:00Z','temperature':{'value':'12.5'},"
                + "'sky':{'clouds':{'value':'overcast'},'precipitation':{'mode':'no'}},'wind':{'speed':{'value':'4'},'direction':{'value':'270'}}}}");
        write(ID + "/forecast.json", "{'nextUpdateSec':'3600','weather':{'provider':{'id':'yr'},"
                + "'intervals':{'interval':[{'sky':{'clouds':{'value':'fair'}}}]}}}");
        server = WeatherServer.start(folder, 0);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // Each test gets a fresh Location on a new LocationManager. Its id is set only when a test
        // asks for weather.
        location = new Location(new LocationManager(context), "test");
    }

    /** Runs the work a test left queued: Robolectric drops the looper's messages, not the main RunQueue's items. */
    @After
    public void tearDown() {
        server.stop(0);
        ShadowLooper.idleMainLooper();
    }

    private void write(String name, String json) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        // Because of the quote swap, the sample JSON cannot contain a literal single quote.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private void await(String locationId) throws Exception {
        WeatherManager manager = WeatherManager.geti();
        // A task stays findable while it runs. The loop ends once both the current and the
        // forecast task are gone, or after 300 rounds of about 10 ms.
        for (int i = 0; i < 300 && (manager.findLoadTask(locationId, "current") != null || manager.findLoadTask(locationId, "forecast") != null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle delivers what the finishing tasks posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Location info, then current and forecast weather of ID, as AppController.reloadWeather asks. */
    private void loadWeather() throws Exception {
        ServerLocationInfoLoadTask infoTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(ID));
        infoTask.start();
        // The loop ends on info or on error, so a failed info load still lets the weather loads
        // run.
        for (int i = 0; i < 300 && infoTask.getInfo() == null && infoTask.getError() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Location info reaches the collection before the weather loads, and the station check
        // later reads it from there.
        location.setLocationId(ID);
        location.weather.current.reload(true);
        location.weather.forecast.reload(true);
        await(ID);
    }

    private JSONObject node(String requestId) {
        // The node is read under the bare ID; the restart test reads the same data under "gn:"
        // plus ID.
        return WeatherManager.geti().getRequestNode(ID, requestId, false);
    }

    @Test
    public void loadsCurrentAndForecastIntoCacheFile() throws Exception {
        loadWeather();
        JSONObject current = node("current");
        assertEquals("600", current.getString("nextUpdateSec"));
        assertEquals("EGTK", JsonUtil.getNode(current, "station").getString("id"));
        // downloadTime and noCache are not in the served JSON, so they were added when the answer
        // was stored.
        assertNotNull(current.getString("downloadTime"));
        assertEquals("1", current.getString("noCache"));
        assertEquals("yr", JsonUtil.getNode(node("forecast"), "provider").getString("id"));
        assertEquals("EGTK", LocationInfoCollection.geti().get(ID).getStationInfo().getId());
        assertEquals("metar", location.weather.current.metar.getDataProviderId());

        Weather weather = location.weather.current.metar.getWeather();
        assertEquals(12.5f, weather.temperature.getValue(), 0);
        assertEquals("overcast", weather.sky.clouds.getValue());
        assertEquals(4f, weather.wind.speed.getValue(), 0);
        assertEquals(270f, weather.wind.direction.getValue(), 0);
        // The hour comes from the served updateTime of 10:00Z.
        assertEquals(10, location.weather.current.metar.getUpdateTime().getHours());

        // The cache file keeps each place under locations/<id>/weather/<request>.
        JSONObject file = JsonUtil.readFile(new File(WeatherManager.geti().getCache().path));
        assertEquals("fair", JsonUtil.getNode(file, "locations/" + ID + "/weather/forecast/intervals")
                .getJSONArray("interval").getJSONObject(0).getJSONObject("sky").getJSONObject("clouds").getString("value"));
    }

    @Test
    public void reloadsFromCacheFileAfterRestartWithoutServer() throws Exception {
        loadWeather();
        server.stop(0);
        // A second WeatherCache on the same path stands for the restarted process. The server is
        // already stopped, so only the file can supply data.
        WeatherCache restarted = new WeatherCache();
        restarted.path = WeatherManager.geti().getCache().path;
        // Here null means the file was read. The last steps of unknownLocationAndBadCacheFile show
        // load() also returns null for a missing file and non-null for unparsable content.
        assertNull(restarted.load());
        Weather weather = new Weather();
        weather.reflectJson(restarted.getRequestNode("gn:" + ID, "current", false));
        assertEquals(12.5f, weather.temperature.getValue(), 0);
        assertEquals("overcast", weather.sky.clouds.getValue());
    }

    @Test
    public void failedDownloadKeepsCachedWeatherAndRecordsError() throws Exception {
        loadWeather();
        // Without the file, the server answers 404 for current, while forecast and location still
        // exist.
        new File(folder, ID + "/current.json").delete();
        location.weather.current.reload(true);
        await(ID);
        JSONObject current = node("current");
        assertTrue(current.getJSONObject("error").getString("message").contains("HTTP 404"));
        // The earlier weather stays in the node next to the error, and the parsed weather also
        // keeps 12.5.
        assertEquals("12.5", JsonUtil.getNode(current, "temperature").getString("value"));
        assertEquals(12.5f, location.weather.current.metar.getWeather().temperature.getValue(), 0);
        assertTrue(JsonUtil.readFile(new File(WeatherManager.geti().getCache().path)).toString().contains("HTTP 404"));
    }

    @Test
    public void unknownLocationAndBadCacheFile() throws Exception {
        // The server folder has no 999, so the load fails and the node holds only an error.
        location.setLocationId("999");
        location.weather.current.reload(false);
        await("999");
        JSONObject unknown = WeatherManager.geti().getRequestNode("999", "current", false);
        assertTrue(unknown.has("error"));
        assertFalse(unknown.has("temperature"));
        assertFalse(location.weather.current.metar.getWeather().have);

        WeatherCache cache = new WeatherCache();
        cache.path = new File(tmp.getRoot(), "missing.json").getPath();
        assertNull(cache.load());
        cache.path = tmp.newFile("bad.json").getPath();
        Files.write(new File(cache.path).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertNotNull(cache.load());
    }

    @Test
    public void currentAnswerSetsGmtCorrectionForAnIdBuiltAtRuntime() throws Exception {
        // Starting from 120 makes a reset to 0 by the current answer visible.
        MomentDates.setGmtCorrection(120);
        // new StringBuilder gives a String equal to "current" but not the same object as the
        // literal. The check passes only if the request id is matched by its value.
        WeatherLoadTask task = new WeatherLoadTask(new WeatherRequest(ID, new StringBuilder("current").toString()));
        task.setForce(true);
        task.start();
        await(ID);
        assertEquals(0, MomentDates.getGmtCorrection());
    }

    @Test
    public void purgeBeforeAnyLocationIsStored() {
        // The test passes as long as purging an empty cache does not throw.
        new WeatherCache().purgeLocations(new java.util.ArrayList<>(java.util.List.of(ID)));
    }

    @Test
    public void purgeTakesTheIdInEitherForm() {
        WeatherCache cache = new WeatherCache();
        cache.setNode(ID, "current", new JSONObject());
        // The node was stored under the bare id and is purged by the "gn:" form.
        cache.purgeLocations(new java.util.ArrayList<>(java.util.List.of("gn:" + ID)));
        assertNull(cache.getRequestNode(ID, "current", false));
    }
}
