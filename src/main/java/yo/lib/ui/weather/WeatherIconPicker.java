/*
 * Returns one of the WeatherIcon numbers, choosing a night variant only for clear and partly
 * cloudy skies; overcast, rain and snow icons are the same by day and by night.
 */
package yo.lib.ui.weather;

import yo.lib.model.weather.model.Weather;

/**
 * Chooses the WeatherIcon for a weather: precipitation first, then clouds.
 */
public class WeatherIconPicker {
    /** -1 when the weather says nothing about the sky. */
    public int pickForDayTime(Weather weather, boolean night) {
        String mode = weather.sky.precipitation.mode;
        // Rain falling under clear clouds still gives RAIN, because the cloud value is never read.
        if ("rain".equals(mode)) return WeatherIcon.RAIN;
        if ("snow".equals(mode)) return WeatherIcon.SNOW;
        String clouds = weather.sky.clouds.getValue();
        if (clouds == null) return -1;
        // "fair" shares the partly cloudy icon and "mostlyCloudy" the overcast one; any other
        // non-null value gives UNSUPPORTED (-2), which differs from -1.
        switch (clouds) {
            case "clear":
                return night ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR;
            case "fair":
            case "partlyCloudy":
                return night ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY;
            case "mostlyCloudy":
            case "overcast":
                return WeatherIcon.OVERCAST;
            default:
                return WeatherIcon.UNSUPPORTED;
        }
    }
}
