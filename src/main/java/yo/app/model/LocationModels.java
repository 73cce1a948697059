/*
 * Owns the app's location and the moment model built on it, and turns auto-update of the
 * location's current and forecast weather on or off together. dispose releases the model before
 * the location it was built from and nulls both, so both getters return null afterwards.
 */
package yo.app.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

import rs.lib.Log2;

public class LocationModels {
    private Location location = new Location(Host.getInstance().getHostManager().getLocationManager(), "app");
    private MomentModel model;

    public LocationModels() {
        location.weather.current.presentationSafeExpirationAge = true;
        this.model = new MomentModel(this.location, "main moment model");
    }

    public void dispose() {
        this.model.dispose();
        this.model = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getModel() {
        return this.model;
    }

    /** Playing, the weather is kept up to date. */
    public void setPlay(boolean play) {
        setAutoUpdate(play);
    }

    public void setAutoUpdate(boolean activated) {
        if (Log2.DEBUG) {
            // While Log2.DEBUG is set, auto-update is always switched off, whatever the caller
            // asks for.
            activated = false;
        }
        LocationWeather weather = this.location.weather;
        weather.current.setAutoUpdate(activated);
        weather.forecast.setAutoUpdate(activated);
    }
}
