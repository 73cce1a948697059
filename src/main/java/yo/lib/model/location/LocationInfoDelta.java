package yo.lib.model.location;

/**
 * What changed in a LocationInfo since its last apply().
 */
public class LocationInfoDelta {
    public boolean all;
    public boolean server;
}
