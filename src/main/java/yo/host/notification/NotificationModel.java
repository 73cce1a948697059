/*
 * Pairs a Location named "Notification" with a MomentModel built over it. The controller keeps one
 * instance for current weather and one for the forecast. Current weather on the location is marked
 * with presentationSafeExpirationAge.
 */
package yo.host.notification;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.CurrentWeather;

public class NotificationModel {
    private Location location;
    private MomentModel momentModel;

    public NotificationModel() {
        location = new Location(Host.getInstance().getHostManager().getLocationManager(), "Notification");
        CurrentWeather currentWeather = location.weather.current;
        currentWeather.presentationSafeExpirationAge = true;
        momentModel = new MomentModel(location, "Notification moment model");
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }
}
