package yo.app.scenario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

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

import rs.lib.Log2;
import rs.lib.time.Moment;
import yo.app.AppController;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.picture.PictureLandscape;
import yo.lib.stage.model.YoStageModelDelta;
import yo.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {
    private static final String LONDON = "2643743";
    /** The feature demo's location. */
    private static final String OXFORD = "2640729";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Log2.slowdownFactor = 0.25f;
        File folder = tmp.newFolder("server");
        for (String id : new String[] {LONDON, "auto", OXFORD}) {
            File dir = new File(folder, id);
            dir.mkdir();
            for (File f : new File("src/test/resources/weather/" + LONDON).listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        Files.write(new File(folder, OXFORD + "/location.json").toPath(), ("{\"location\":{\"id\":\"" + OXFORD + "\",\"name\":\"Oxford\",\"timeZone\":\"0\"}}").getBytes());
        server = WeatherServer.start(folder, 0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        for (int i = 0; i < 400 && (controller.get().findViewById(R.id.splash_view).getVisibility() != View.GONE || app().getModel().getLocation().getInfo() == null || app().getAppView().mainScreen == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
        Log2.lowProfile = false;
        Log2.slowdownFactor = 1;
    }

    private AppController app() {
        MainFragment fragment = (MainFragment) controller.get().getFragmentManager().findFragmentByTag("main");
        return fragment.getAppViewController();
    }

    private Moment moment() {
        return app().getModel().getModel().moment;
    }

    /** The scripts' waits go by the wall clock, so real time passes too. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
    }

    /** Runs until the condition holds, at most about 8 s. */
    private static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) run(16);
    }

    private void assertDemoDayWeather() {
        Weather w = app().getModel().getModel().weather;
        assertEquals(14, w.temperature.getValue(), 0);
        assertEquals("Partly cloudy", w.sky.description.getValue());
    }

    /**
     * Back in low-profile mode toggles the feature demo at home: once its place is loaded and shown, the autumn
     * scenario runs there, named by the demo's text 7, with americana and its day's weather (home keeps its name),
     * its clock from 17:12 to 21:35, then stops; the stage's light goes from day to night and a picture landscape is
     * told of it.
     */
    @Test
    public void toggleRunsAutumnClockToItsEndThenFinishes() throws Exception {
        // Other tests may have loaded the demo's place; here it is not known until the toggle.
        Field infos = LocationInfoCollection.class.getDeclaredField("myInfos");
        infos.setAccessible(true);
        ((Map<?, ?>) infos.get(LocationInfoCollection.geti())).remove(OXFORD);
        Log2.lowProfile = true;
        controller.get().onBackPressed();
        runUntil(() -> !moment().isLive());
        // The demo's place, not known until the toggle, was loaded from the server and is shown.
        assertEquals(OXFORD, app().getModel().getLocation().getInfo().getId());
        assertEquals("Vermont", app().getModel().getLocation().getInfo().getName());
        assertEquals("London", LocationInfoCollection.geti().get(LONDON).getName());
        Date start = moment().getLocalTime();
        assertEquals(17, start.getHours());
        assertDemoDayWeather();
        YoStage stage = app().getAppView().stageView.yoStage;
        runUntil(() -> "com.yowindow.americana".equals(stage.getLandscape().info.getId()));
        assertEquals(0xffffffff, stage.getStageModel().light.getAmbientLightColor());
        boolean[] lightChanged = {false};
        PictureLandscape picture = new PictureLandscape() {
            @Override
            protected void doStageModelChange(YoStageModelDelta delta) {
                lightChanged[0] |= delta.light;
            }
        };
        picture.init(stage, new LandscapeInfo());
        stage.selectLandscape(picture);
        run(2500);
        Date end = moment().getLocalTime();
        assertTrue(end.getHours() == 21 && end.getMinutes() >= 35);
        assertEquals(0xff384060, stage.getStageModel().light.getAmbientLightColor());
        assertTrue(lightChanged[0]);
        run(1000);
        assertEquals(end, moment().getLocalTime());
    }

    /** Back in low-profile mode at the demo's place toggles the demo. */
    private void toggleAtDemoPlace() throws InterruptedException {
        app().threadController.post(() -> app().selectLocation(OXFORD, true));
        runUntil(() -> OXFORD.equals(app().getModel().getLocation().getInfo().getId()));
        Log2.lowProfile = true;
        controller.get().onBackPressed();
    }

    /** At the demo's place the toggle starts the autumn demo at once, with its day's weather at 17:12. */
    @Test
    public void toggleAtDemoPlaceShowsItsDayWeather() throws Exception {
        toggleAtDemoPlace();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(17, moment().getLocalTime().getHours());
        assertDemoDayWeather();
    }

    /** The promo started while the demo plays stops the demo: the promo's live moment is left alone until its clock runs. */
    @Test
    public void promoStartedDuringTheDemoStopsIt() throws Exception {
        toggleAtDemoPlace();
        runUntil(() -> moment().getLocalTime().getHours() >= 18);
        app().getScenarioManager().startPromo();
        run(100);
        assertTrue(moment().isLive());
    }

    /** The promo plays rain, snow and the real weather (24° clear), then runs the clock from now to 17:00 and finishes. */
    @Test
    public void promoRunsWeatherThenClockToFive() throws Exception {
        MomentModel model = app().getModel().getModel();
        List<String> shown = new ArrayList<>();
        float[] realTemperature = {Float.NaN};
        model.onChange.add(e -> {
            Weather w = model.weather;
            String sky = w.have ? w.sky.clouds.getValue() + "/" + w.sky.precipitation.mode : "none";
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(sky)) shown.add(sky);
            if (sky.equals("clear/no") && Float.isNaN(realTemperature[0])) realTemperature[0] = w.temperature.getValue();
        });
        app().getScenarioManager().startPromo();
        run(4000);
        assertTrue(shown.toString(), String.join(" ", shown).contains("overcast/rain mostlyCloudy/snow clear/no"));
        assertEquals(24, realTemperature[0], 0);
        Date end = moment().getLocalTime();
        assertTrue(end.getHours() >= 17);
        run(1000);
        assertEquals(end, moment().getLocalTime());
    }
}
