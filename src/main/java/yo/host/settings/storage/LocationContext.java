/*
 * Builds JSON text for the location screens from the host's location manager and the shared
 * location info collection. infos() walks the manager's ids in order and keeps only those with an
 * info, so getLocations and getLandscapes cover the same places in the same order. getSettings
 * dumps every stored option and setting as one object.
 */
package yo.host.settings.storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The stored location context as JSON text, handed to the location screens: the listed locations,
 * the landscape of each, and the stored options.
 */
public class LocationContext {
    /** [{"id", "name"}] */
    public static String getLocations() {
        JSONArray a = new JSONArray();
        for (LocationInfo info : infos()) {
            try {
                // Each place becomes one object with its id and name, in the manager's order.
                a.put(new JSONObject().put("id", info.getId()).put("name", info.getName()));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return a.toString();
    }

    /** {id: landscape} */
    public static String getLandscapes() {
        JSONObject o = new JSONObject();
        for (LocationInfo info : infos()) {
            try {
                // Keyed by id, so if the manager lists an id twice, only the later landscape
                // string is kept.
                o.put(info.getId(), info.getLandscapeString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return o.toString();
    }

    public static String getSettings() {
        return AppOptions.getMainThreadInstance().getJson().toString();
    }

    private static java.util.List<LocationInfo> infos() {
        LocationManager man = Host.getInstance().getHostManager().getLocationManager();
        java.util.List<LocationInfo> out = new java.util.ArrayList<>();
        for (String id : man.getIds()) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            // Ids with no info in the collection are skipped and so drop out of both outputs. For
            // example, three ids with one unknown give two entries.
            if (info != null) out.add(info);
        }
        return out;
    }
}
