package yo.lib.model.location;

/**
 * Location id helpers.
 */
public class LocationUtil {
    private static final String GEONAMES_PREFIX = "gn:";

    /** Ids come as "2640729" or "gn:2640729"; both give "2640729". */
    public static String normalizeId(String id) {
        if (id != null && id.startsWith(GEONAMES_PREFIX)) return id.substring(GEONAMES_PREFIX.length());
        return id;
    }
}
