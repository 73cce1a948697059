package yo.lib.model.location.weather;

import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherLoadTask;

/**
 * The current weather of a Location, served by its MetarCurrentWeather.
 */
public class CurrentWeather {
    public final MetarCurrentWeather metar;
    /** Set by screens that show the weather to people, who should not see stale data as fresh. */
    public boolean presentationSafeExpirationAge;

    public CurrentWeather(Location location) {
        metar = new MetarCurrentWeather(location);
    }

    public void setAutoUpdate(boolean enabled) {
        metar.getAutoUpdater().setEnabled(enabled);
    }

    public WeatherLoadTask reload(boolean force) {
        return metar.reload(force);
    }

    void onLocationChange() {
        metar.onLocationChange();
    }

    void dispose() {
        metar.dispose();
    }
}
