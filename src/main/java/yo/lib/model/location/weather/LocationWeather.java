/*
 * Groups a location's current and forecast weather so that a location change or a disposal reaches
 * both with one call.
 */
package yo.lib.model.location.weather;

import yo.lib.model.location.Location;

/**
 * The current and forecast weather of a Location.
 */
public class LocationWeather {
    public final CurrentWeather current;
    public final ForecastWeather forecast;

    public LocationWeather(Location location) {
        current = new CurrentWeather(location);
        forecast = new ForecastWeather(location);
    }

    public void onLocationChange() {
        current.onLocationChange();
        forecast.onLocationChange();
    }

    public void dispose() {
        current.dispose();
        forecast.dispose();
    }
}
