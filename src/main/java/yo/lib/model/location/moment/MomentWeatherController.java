package yo.lib.model.location.moment;

import yo.lib.model.weather.model.Weather;

/**
 * The weather of a moment model. A debug weather, when set, is shown instead of the location's.
 */
public class MomentWeatherController {
    private Weather myDebugWeather;
    /** How many forecast days may be shown; 0 for no limit. */
    private int myLimitedDaysCount;

    public void setDebugWeather(Weather weather) {
        myDebugWeather = weather;
    }

    /** Ends a change; the weather set is a plain field, so there is nothing left to bring up to date. */
    public void apply() {
    }

    public void setLimitedDaysCount(int count) {
        myLimitedDaysCount = count;
    }
}
