/*
 * One process-wide map, reached through geti(). Both get and put normalize the id, so "gn:2640729"
 * and "2640729" find the same entry. A put replaces any earlier info stored under that id.
 */
package yo.lib.model.location;

import java.util.HashMap;

/**
 * All LocationInfo objects known to the app, by normalized id.
 */
public class LocationInfoCollection {
    private static final LocationInfoCollection ourInstance = new LocationInfoCollection();
    private final HashMap<String, LocationInfo> myInfos = new HashMap<>();

    public static LocationInfoCollection geti() {
        return ourInstance;
    }

    public synchronized LocationInfo get(String id) {
        return myInfos.get(LocationUtil.normalizeId(id));
    }

    public synchronized void put(LocationInfo info) {
        myInfos.put(LocationUtil.normalizeId(info.getId()), info);
    }
}
