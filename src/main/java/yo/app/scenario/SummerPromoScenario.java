/*
 * Scripted summer promo. doStart selects a village landscape in summer, resets the moment and
 * feeds canned current and forecast weather, and each tick then calls advance with the stage
 * ticker's period. advance is a step machine that forces rain, then snow, then clears the forced
 * weather, pauses, fast-forwards local time to 17:00 and finishes after a final pause. Each wait
 * is in wall-clock milliseconds scaled by Log2.slowdownFactor and measured from stepStartTime.
 */
package yo.app.scenario;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.time.Moment;
import rs.lib.time.MomentDates;

import yo.app.AppController;
import yo.app.model.LocationModels;
import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.Weather;

public class SummerPromoScenario extends Scenario {
    private long stepStartTime;
    private int step;

    public SummerPromoScenario(ScenarioManager controller) {
        super(controller);
    }

    @Override
    protected void doStart() {
        this.step = 0;
        this.stepStartTime = System.currentTimeMillis();

        LocationModels models = this.controller.getApp().getModel();
        Location location = models.getLocation();
        MomentModel model = models.getModel();
        float localTimezone = model.moment.getTimeZone();

        Date d = MomentDates.toGmt(new Date(117, 3, 15, 4, 20, 0));
        MomentDates.normalize(d);

        d.setHours((int)(d.getHours() - location.getInfo().getTimeZone()));

        this.startWithSeason("com.yowindow.village", SeasonMap.SEASON_SUMMER);


        model.moment.reset();
        // The start time of the current-weather JSON is shifted relative to the present time,
        // taken after the moment was reset.
        d = MomentDates.now();

        JSONObject json = this.controller.loadJson("currentForPromo");
        DebugWeatherUtil.adjustCurrentDomStartTime(json, d);
        location.weather.current.metar.setDebugJson(json);

        json = this.controller.loadJson("forecastForPromo");
        DebugWeatherUtil.adjustForecastDomStartTime(json, localTimezone);
        location.weather.forecast.setDebugJson(json);

        // The location's display name comes from entry 0 of the locale bundle the manager loaded.
        location.getInfo().setName(this.controller.locale.get(0));
        location.requestDelta().all = true;
        location.apply();

        LocationManager manager = Host.getInstance().getHostManager().getLocationManager();
        manager.invalidate();
        manager.apply();
    }

    @Override
    protected void doFinish() {
    }

    /*
     * Steps: 0) rain, 4) snow, 5) back to real weather, 1) pause,
     * 2) accelerated local time until 17:00, 3) pause, then finish
     */
    private void advance(float period) {
        AppController app = this.controller.getApp();

        // passedTime is computed once per call, before any step resets stepStartTime, so a step
        // entered on this call is first timed on the next call.
        long passedTime = System.currentTimeMillis() - this.stepStartTime;
        MomentModel model = app.getModel().getModel();
        Moment moment = model.moment;
        float speedup = 3f;


        if (this.step == 0) {
            // A fresh Weather with overcast clouds and regular rain is forced onto the moment
            // model through its weather controller, and it stays until step 5 passes null.
            Weather weather = new Weather();
            weather.sky.clouds.setValue("overcast");
            weather.sky.precipitation.mode = "rain";
            weather.sky.precipitation.error = null;
            weather.sky.precipitation.intensity = "regular";

            MomentWeatherController wcontroller = this.controller.getApp().getModel().getModel().weatherController;
            wcontroller.setDebugWeather(weather);
            wcontroller.apply();
            // stepStartTime is not reset here, so the rain wait in step 4 counts from doStart().
            this.step = 4;
        } else if (this.step == 4) {
            // Rain lasts at least 1500 ms times slowdownFactor from doStart, which is 3000 ms with
            // a factor of 2.
            if (passedTime < 1500 * Log2.slowdownFactor)
                return;

            Weather weather = new Weather();
            weather.sky.clouds.setValue("mostlyCloudy");
            weather.sky.precipitation.mode = "snow";
            weather.sky.precipitation.error = null;
            weather.sky.precipitation.intensity = "regular";

            MomentWeatherController wcontroller = this.controller.getApp().getModel().getModel().weatherController;
            wcontroller.setDebugWeather(weather);
            wcontroller.apply();

            this.step = 5;
            this.stepStartTime = System.currentTimeMillis();

        } else if (this.step == 5) {
            // Snow shows for at least 500 ms times slowdownFactor before the forced weather is
            // cleared.
            if (passedTime < 500 * Log2.slowdownFactor)
                return;

            MomentWeatherController wcontroller = this.controller.getApp().getModel().getModel().weatherController;
            // Passing null drops the forced weather that steps 0 and 4 set.
            wcontroller.setDebugWeather(null);
            wcontroller.apply();

            this.step = 1;
            this.stepStartTime = System.currentTimeMillis();
        } else if (this.step == 1) {
            if (passedTime < 500 * Log2.slowdownFactor)
                return;

            this.step = 2;
            this.stepStartTime = System.currentTimeMillis();
        } else if (this.step == 2) {
            // With speedup 3, a 16 ms period and slowdownFactor 1, this gives 16*3/1000*60 = 2.88,
            // which truncates to 2, so local time jumps 120 seconds per tick.
            long momentDt = (long) (period * speedup / 1000f * 60 / Log2.slowdownFactor);

            Date localTime = moment.getLocalTime();
            localTime.setSeconds((int) (localTime.getSeconds() + 60 * momentDt));
            moment.setLocalTime(localTime);
            moment.apply();
            model.invalidateAll();
            model.apply();

            // Step 2 ends on the first tick where the hour is 17 or more, so the last jump can
            // pass 17:00 by up to one tick's advance.
            if (localTime.getHours() < 17)
                return;

            this.step = 3;
            this.stepStartTime = System.currentTimeMillis();
        } else if (this.step == 3) {
            if (passedTime < 2000 * Log2.slowdownFactor)
                return;

            // After finish, the stage view and the main-thread controller are also invalidated.
            this.finish();


            app.getAppView().stageView.invalidate();

            Platform.getInstance().mainThreadController.invalidate();

            return;
        }
    }

    @Override
    protected void onTick(Event e) {
        super.onTick(e);

        // Each tick advances by the stage ticker's period, whereas AutumnScenario uses its own
        // ticker delta.
        this.advance(this.controller.getApp().getAppView().stageView.yoStage.ticker.period);
    }
}
