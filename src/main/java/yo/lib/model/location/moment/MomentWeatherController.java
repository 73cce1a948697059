package yo.lib.model.location.moment;

import yo.lib.model.weather.model.Weather;

/**
 * The weather of a moment model. A debug weather, when set, is shown instead of the location's.
 */
public class MomentWeatherController {
    private Weather myDebugWeather;

    public void setDebugWeather(Weather weather) {
        myDebugWeather = weather;
    }
}
