package yo.wallpaper.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The wallpaper's model: its location, whose weather it shows, and the moment model its stage
 * follows.
 */
public class SettingsModel {
    private Location myLocation = new Location(Host.getInstance().getHostManager().getLocationManager(), "wallpaper");
    private MomentModel myMomentModel;

    public SettingsModel() {
        myLocation.weather.current.presentationSafeExpirationAge = true;
        myMomentModel = new MomentModel(myLocation, "wallpaper moment model");
    }

    public Location getLocation() {
        return myLocation;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    /** The moment model goes before the location it was built on. */
    public void dispose() {
        myMomentModel.dispose();
        myMomentModel = null;
        myLocation.dispose();
        myLocation = null;
    }
}
