package yo.host.settings;

import android.content.Context;

import yo.host.settings.storage.AppOptions;
import yo.lib.model.location.LocationManager;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * The host's model (Host.getHostManager()): the app's locations, options and weather icon choice.
 */
public class AppConfig {
    private final LocationManager myLocationManager;
    private final WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();

    public AppConfig(Context context) {
        myLocationManager = new LocationManager(context);
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    public WeatherIconPicker getWeatherIconPicker() {
        return myWeatherIconPicker;
    }

    public AppOptions getOptions() {
        return AppOptions.getMainThreadInstance();
    }
}
