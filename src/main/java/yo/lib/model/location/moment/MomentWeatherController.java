package yo.lib.model.location.moment;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.Moment;
import rs.lib.time.MomentDates;

import yo.lib.model.weather.model.Weather;

/**
 * The weather of a moment model: the debug weather when one is set; else, at a live moment or one
 * at which it is still current, the location's current weather; else the forecast interval at the
 * moment, within the day limit.
 */
public class MomentWeatherController {
    private final MomentModel myModel;
    private Weather myDebugWeather;
    /** How many forecast days may be shown; 0 for no limit. */
    private int myLimitedDaysCount;

    MomentWeatherController(MomentModel model) {
        myModel = model;
    }

    public void setDebugWeather(Weather weather) {
        myDebugWeather = weather;
    }

    /** Takes in the changes made, so the moment model announces its new weather. */
    public void apply() {
        myModel.invalidateAll();
        myModel.apply();
    }

    public void setLimitedDaysCount(int count) {
        if (myLimitedDaysCount == count) return;
        myLimitedDaysCount = count;
        apply();
    }

    /** Fills the moment model's weather. */
    void update() {
        Weather weather = myModel.weather;
        Weather current = myModel.location.weather.current.metar.getWeather();
        if (myDebugWeather != null) {
            weather.assign(myDebugWeather);
        } else if (myModel.moment.isLive() || isCurrentAtMoment(current)) {
            weather.assign(current);
            return;
        } else {
            JSONObject interval = findForecastInterval();
            weather.reflectJson(interval);
            if (interval == null) return;
        }
        // Debug and forecast weather have no observation time; they count as had and fresh while shown.
        weather.have = true;
        weather.updateTime.value = MomentDates.now();
    }

    /** Whether the current weather holds at the moment: from its update time until it expires. */
    private boolean isCurrentAtMoment(Weather current) {
        if (current.updateTime.value == null) return false;
        Moment moment = myModel.moment;
        long age = moment.getLocalTimeMs() - (long) (moment.getTimeZone() * 3600 * 1000) - current.updateTime.value.getTime();
        return age >= 0 && age <= Weather.EXPIRATION_AGE_MS;
    }

    /**
     * The forecast interval at the moment, each lasting until the next and the last as long as the
     * one before; null when there is none or the moment's day is past the day limit.
     */
    private JSONObject findForecastInterval() {
        Moment moment = myModel.moment;
        long zone = (long) (moment.getTimeZone() * 3600 * 1000);
        Date localNow = new Date(MomentDates.now().getTime() + zone);
        if (myLimitedDaysCount != 0 && MomentDates.getDayDelta(localNow, moment.getLocalTime()) >= myLimitedDaysCount) return null;
        long time = moment.getLocalTimeMs() - zone;
        JSONArray array = JsonUtil.getArray(JsonUtil.getNode(myModel.location.weather.forecast.getJson(), "intervals"), "interval", false);
        if (array == null) return null;
        long start = 0;
        for (int i = 0; i < array.length(); i++) {
            long previous = start;
            start = MomentDates.parseDate(JsonUtil.getAttribute(array.optJSONObject(i), "start")).getTime();
            long end = i + 1 < array.length() ? MomentDates.parseDate(JsonUtil.getAttribute(array.optJSONObject(i + 1), "start")).getTime() : 2 * start - previous;
            if (start <= time && time < end) return array.optJSONObject(i);
        }
        return null;
    }
}
