package yo.lib.model.location;

/**
 * A place the weather is shown for, managed by a LocationManager. The name tells its users apart;
 * the location id names the place.
 */
public class Location {
    public final String name;
    private final LocationManager locationManager;
    private String locationId;

    public Location(LocationManager locationManager, String name) {
        this.locationManager = locationManager;
        this.name = name;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }
}
