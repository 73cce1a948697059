package yo.lib.model.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * Owns the app's locations: the list of ids, the selected id, the home id and the geo-location
 * switch. Changes are announced by apply() on onChange (a DataEvent carrying a LocationDelta).
 */
public class LocationManager {
    /** The place that stands in for home while there is none (nothing detected, none chosen). */
    public static final String DEFAULT_ID = "2643743";
    private static final String DEFAULT_INFO = "{\"id\":\"2643743\",\"name\":\"London\",\"timeZone\":\"0\",\"latitude\":\"51.5085\",\"longitude\":\"-0.1257\"}";
    private final Context context;
    public final EventDispatcher onChange = new EventDispatcher();
    private final ArrayList<String> myIds = new ArrayList<>();
    private String mySelectedId;
    private String myHomeId;
    private boolean myIsGeoLocationEnabled;
    private final GeoLocationInfo myGeoLocationInfo = new GeoLocationInfo();
    private GeoLocationMonitor myGeoLocationMonitor = new GeoLocationMonitor();
    private LocationDelta myDelta;

    public LocationManager(Context context) {
        this.context = context;
    }

    public String getSelectedId() {
        return mySelectedId;
    }

    public void setSelectedId(String id) {
        mySelectedId = id;
        invalidate();
    }

    public String getHomeId() {
        return myHomeId;
    }

    public void setHomeId(String id) {
        myHomeId = LocationUtil.normalizeId(id);
        requestDelta().home = true;
    }

    /** The place home stands for: the last geo-located place when geo location is on, else the home id, else the default place. */
    public String getSafeHomeId() {
        if (myIsGeoLocationEnabled && getLastGeoLocationId() != null) return getLastGeoLocationId();
        return myHomeId != null ? myHomeId : DEFAULT_ID;
    }

    /** ID_HOME becomes the place it stands for; other ids are normalized. */
    public String resolveId(String id) {
        if (Location.ID_HOME.equals(id)) return getSafeHomeId();
        return LocationUtil.normalizeId(id);
    }

    public ArrayList<String> getIds() {
        return new ArrayList<>(myIds);
    }

    public void clear() {
        myIds.clear();
        invalidate();
    }

    public void add(String id) {
        id = LocationUtil.normalizeId(id);
        if (!myIds.contains(id)) myIds.add(id);
        invalidate();
    }

    public boolean have(String id) {
        return myIds.contains(LocationUtil.normalizeId(id));
    }

    /** A removed selection falls back to home. */
    public void remove(String id) {
        myIds.remove(LocationUtil.normalizeId(id));
        if (LocationUtil.normalizeId(id).equals(mySelectedId)) mySelectedId = Location.ID_HOME;
        invalidate();
    }

    public boolean isGeoLocationEnabled() {
        return myIsGeoLocationEnabled;
    }

    public void setGeoLocationEnabled(boolean enabled) {
        if (myIsGeoLocationEnabled == enabled) return;
        myIsGeoLocationEnabled = enabled;
        requestDelta().home = true;
    }

    public GeoLocationMonitor getGeoLocationMonitor() {
        return myGeoLocationMonitor;
    }

    /** The host puts its own monitor in place. */
    public void setGeoLocationMonitor(GeoLocationMonitor monitor) {
        myGeoLocationMonitor = monitor;
    }

    public String getLastGeoLocationId() {
        return myGeoLocationInfo.getLocationId();
    }

    /** Lock the manager while reading or changing it. */
    public GeoLocationInfo getGeoLocationInfo() {
        return myGeoLocationInfo;
    }

    /** Whether the device has a location provider switched on. */
    public boolean isAndroidGeoLocationEnabled() {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The first detected place becomes home (selected when nothing is) and the last geo-located place.
     * Null when nothing was detected: there is no home yet, and the default place stands in for it.
     */
    public void addFirstAutoDetectedLocation(LocationInfo info) {
        if (info == null && LocationInfoCollection.geti().get(DEFAULT_ID) == null) {
            try {
                LocationInfoCollection.geti().put(LocationInfo.fromJson(new JSONObject(DEFAULT_INFO)));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        if (info != null) {
            LocationInfoCollection.geti().put(info);
            add(info.getId());
            myGeoLocationInfo.setLocationId(info.getId());
            setHomeId(info.getId());
        }
        if (mySelectedId == null) setSelectedId(Location.ID_HOME);
    }

    public WeatherRequest createCurrentLoadRequest(String locationId) {
        WeatherRequest request = new WeatherRequest(resolveId(locationId), WeatherRequest.CURRENT);
        request.providerId = WeatherManager.geti().getCurrentProviderId();
        return request;
    }

    /** The places, home, selection and geo-location switch, with the info known of each place shown. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ids", new JSONArray(myIds)).put("home", myHomeId).put("selected", mySelectedId).put("geoLocation", myIsGeoLocationEnabled);
        LinkedHashSet<String> shown = new LinkedHashSet<>(myIds);
        shown.add(getSafeHomeId());
        shown.add(resolveId(mySelectedId));
        JSONArray infos = new JSONArray();
        for (String id : shown) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            if (info != null) infos.put(info.toJson());
        }
        return json.put("infos", infos);
    }

    /** Takes back what toJson() wrote. */
    public void readJson(JSONObject json) {
        JSONArray infos = json.optJSONArray("infos");
        for (int i = 0; i < infos.length(); i++) LocationInfoCollection.geti().put(LocationInfo.fromJson(infos.optJSONObject(i)));
        JSONArray ids = json.optJSONArray("ids");
        for (int i = 0; i < ids.length(); i++) myIds.add(ids.optString(i));
        myHomeId = json.optString("home", null);
        mySelectedId = json.optString("selected", null);
        myIsGeoLocationEnabled = json.optBoolean("geoLocation");
    }

    private LocationDelta requestDelta() {
        if (myDelta == null) myDelta = new LocationDelta();
        return myDelta;
    }

    public void invalidate() {
        requestDelta().all = true;
    }

    public void apply() {
        LocationDelta delta = myDelta;
        if (delta == null) return;
        myDelta = null;
        onChange.dispatch(new DataEvent("change", delta));
    }
}
