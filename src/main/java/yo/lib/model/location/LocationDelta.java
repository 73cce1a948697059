package yo.lib.model.location;

/**
 * What changed in a Location (or in the LocationManager's selection) since the last apply().
 */
public class LocationDelta {
    public boolean all;
    public boolean home;
    public boolean info;
}
