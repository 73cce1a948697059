// Stand-in for the engine's earth position: latitude and longitude in degrees (NaN when unknown).
package rs.lib.geo;

public class EarthPosition {
    private final double myLatitude;
    private final double myLongitude;

    public EarthPosition(double latitude, double longitude) {
        myLatitude = latitude;
        myLongitude = longitude;
    }

    public double getLatitude() {
        return myLatitude;
    }

    public double getLongitude() {
        return myLongitude;
    }
}
