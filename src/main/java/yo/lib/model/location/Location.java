package yo.lib.model.location;

import rs.lib.Platform;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.ThreadController;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;

/**
 * A place the weather is shown for, managed by a LocationManager. The name tells its users apart;
 * the location id names the place, ID_HOME standing for the home location. Changes are collected in
 * a LocationDelta and announced by apply() on onChange (a DataEvent carrying the delta).
 */
public class Location {
    public static final String ID_HOME = "#home";

    public String name;
    public final LocationWeather weather;
    public final EventDispatcher onChange = new EventDispatcher();
    private final LocationManager locationManager;
    private String locationId;
    private LocationDelta myDelta;
    private boolean myIsDisposed;

    public Location(LocationManager locationManager, String name) {
        this.locationManager = locationManager;
        this.name = name;
        weather = new LocationWeather(this);
    }

    public void dispose() {
        myIsDisposed = true;
        weather.dispose();
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    /** A new id is applied at once, so the weather follows the new place. */
    public void setLocationId(String locationId) {
        if (locationId != null && locationId.equals(this.locationId)) return;
        this.locationId = locationId;
        requestDelta().all = true;
        apply();
    }

    public String getLocationId() {
        return locationId;
    }

    /** The id with ID_HOME replaced by the place it stands for. */
    public String getResolvedId() {
        return resolveId(locationId);
    }

    public String resolveId(String id) {
        return locationManager.resolveId(id);
    }

    /** The place the device was last found at. */
    public GeoLocationInfo getGeoLocationInfo() {
        return locationManager.getGeoLocationInfo();
    }

    public LocationInfo getInfo() {
        return LocationInfoCollection.geti().get(getResolvedId());
    }

    public boolean isHome() {
        return ID_HOME.equals(locationId);
    }

    /** Home follows the device position when geo location is on. */
    public boolean isGeoLocation() {
        return isHome() && locationManager.isGeoLocationEnabled();
    }

    public String getCurrentProviderId() {
        LocationInfo info = getInfo();
        return info == null ? null : info.getCurrentProviderId();
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public ThreadController getThreadController() {
        return Platform.getInstance().mainThreadController;
    }

    public LocationDelta requestDelta() {
        if (myDelta == null) myDelta = new LocationDelta();
        return myDelta;
    }

    public void apply() {
        LocationDelta delta = myDelta;
        if (delta == null) return;
        myDelta = null;
        if (delta.all) weather.onLocationChange();
        onChange.dispatch(new DataEvent("change", delta));
    }
}
