package yo.lib.model.location.geo;

import java.io.Serializable;

/**
 * Where geo location last found the device: the place's location id, the landscape chosen for it
 * and the coordinates (NaN when unknown). It travels to the location screens as an extra.
 */
public class GeoLocationInfo implements Serializable {
    private String myLocationId;
    private String myLandscape;
    private double myLatitude = Double.NaN;
    private double myLongitude = Double.NaN;

    public String getLocationId() {
        return myLocationId;
    }

    public void setLocationId(String id) {
        myLocationId = id;
    }

    public String getLandscape() {
        return myLandscape;
    }

    public double getLatitude() {
        return myLatitude;
    }

    public double getLongitude() {
        return myLongitude;
    }

    /** Takes over the other's values. */
    public void read(GeoLocationInfo other) {
        myLocationId = other.myLocationId;
        myLandscape = other.myLandscape;
        myLatitude = other.myLatitude;
        myLongitude = other.myLongitude;
    }
}
