/*
 * Scripted demo of an autumn evening. prepare sets the moment's GMT time, selects a landscape with
 * a debug season id, and feeds canned current and forecast weather from JSON to the location.
 * begin then starts a three-step tick machine that fast-forwards local time and finishes after a
 * pause. The current step is kept in step and timed from stepStartTime, and the base Scenario
 * calls begin only after the landscape and its season have loaded.
 */
package yo.app.scenario;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.Log2;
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
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.landscape.parts.SnowmanPart;

public class AutumnScenario extends Scenario {
    private int step = 0;
    private long stepStartTime;

    public AutumnScenario(ScenarioManager controller) {
        super(controller);
    }

    @Override
    protected void prepare() {
        this.step = 0;

        LocationModels models = this.controller.getApp().getModel();
        Location location = models.getLocation();
        MomentModel model = models.getModel();
        float localTimezone = model.moment.getTimeZone();

        Date d = MomentDates.toGmt(new Date(114, -8, 9, 5, 12, 0));

        // shift the hours by the time zone of the selected location
        d.setHours((int)(d.getHours() - location.getInfo().getTimeZone()));
        MomentDates.normalize(d);

        // The deprecated Date constructor counts years from 1900 and months from 0, and it rolls a
        // negative month back into earlier years.
        d = MomentDates.toGmt(new Date(114, -8, 10, 17, 12, 0));

        // The zone offset is truncated to whole hours before it is subtracted, so an offset of 5.5
        // removes 5 hours. The same d then sets the start time of the current-weather JSON.
        d.setHours(d.getHours() - (int)localTimezone);
        model.moment.setGmt(d);

        this.startWithSeason("com.yowindow.americana", SeasonMap.SEASON_SPRING);


        JSONObject json = this.controller.loadJson("currentAutumnDay");
        DebugWeatherUtil.adjustCurrentDomStartTime(json, d);
        location.weather.current.metar.setDebugJson(json);


        json = this.controller.loadJson("forecastAutumn");
        DebugWeatherUtil.adjustForecastDomStartTime(json, localTimezone);
        location.weather.forecast.setDebugJson(json);


        location.getInfo().setName(this.controller.locale.get(7));
        // A full delta is requested before apply, and the location manager is then invalidated and
        // applied, so both re-apply the name and debug weather set above.
        location.requestDelta().all = true;
        location.apply();

        LocationManager manager = Host.getInstance().getHostManager().getLocationManager();
        manager.invalidate();
        manager.apply();
    }

    @Override
    protected void begin() {
        // Step 1 is set here rather than in prepare, so the tick machine stays at step 0, matching
        // no branch and doing nothing, until the landscape and season are ready.
        this.step = 1;
        this.stepStartTime = System.currentTimeMillis();
    }

    @Override
    protected void doFinish() {
        NewYearMonitor.DEBUG = false;
        SnowmanPart.DEBUG = false;
    }

    /*
     * Steps:
     * 1) short pause
     * 2) accelerated local time until 21:35
     * 3) 5 seconds pause, then finish
     */
    @Override
    protected void onTick(Event e) {
        super.onTick(e);

        float dt = ticker.getDelta();
        AppController app = this.controller.getApp();

        MomentModel model = app.getModel().getModel();
        Moment moment = model.moment;
        if (this.step == 1) {
            if (System.currentTimeMillis() - this.stepStartTime >= 0) {
                this.step = 2;
                this.stepStartTime = System.currentTimeMillis();
            }
        } else if (this.step == 2) {
            float speedup = 2f;
            // With speedup 2, a 16 ms tick and slowdownFactor 1, this gives 16*2/1000*60 = 1.92,
            // which truncates to 1, so local time moves 60 seconds. Time therefore advances in
            // whole minutes, and a tick under about 8.4 ms adds nothing.
            long momentDt = (long) (dt * speedup / 1000f * 60 / Log2.slowdownFactor);

            Date localTime = moment.getLocalTime();
            localTime.setSeconds((int) (localTime.getSeconds() + 60 * momentDt));
            moment.setLocalTime(localTime);
            moment.apply();
            model.invalidateAll();
            model.apply();

            // Step 3 begins only when the hour is at least 21 and the minute at least 35, as at
            // 21:35. Before that, each tick returns right after advancing the time.
            if (localTime.getHours() < 21 || localTime.getMinutes() <= 34)
                return;
            this.step = 3;
            this.stepStartTime = System.currentTimeMillis();
        } else if (this.step == 3) {
            // Step 3 is measured in wall-clock milliseconds, and unlike the step 2 rate it is not
            // scaled by slowdownFactor.
            long passedTime = System.currentTimeMillis() - this.stepStartTime;
            if (passedTime >= 5000) {
                this.finish();
            }
        }
    }
}
