package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;

/**
 * What is known about one place: id, name, time zone, chosen landscape and the server's info.
 * Changes are collected in a delta until apply().
 */
public class LocationInfo {
    private String myId;
    private String myName;
    private float myTimeZone = Float.NaN;
    private String myLandscapeString;
    private EarthPosition myEarthPosition = new EarthPosition(Double.NaN, Double.NaN);
    private final ServerLocationInfo myServerInfo = new ServerLocationInfo();
    private LocationInfoDelta myDelta;

    /**
     * Reads the server's location node: {"id", "name", "timeZone" (hours), "landscape", "latitude", "longitude"}; null when
     * the node or its id is missing.
     */
    public static LocationInfo fromJson(JSONObject json) {
        String id = JsonUtil.getAttribute(json, "id");
        if (id == null) return null;
        LocationInfo info = new LocationInfo();
        info.myId = LocationUtil.normalizeId(id);
        info.myName = JsonUtil.getAttribute(json, "name");
        String timeZone = JsonUtil.getAttribute(json, "timeZone");
        if (timeZone != null) info.myTimeZone = Float.parseFloat(timeZone);
        info.myLandscapeString = JsonUtil.getAttribute(json, "landscape");
        String lat = JsonUtil.getAttribute(json, "latitude"), lon = JsonUtil.getAttribute(json, "longitude");
        if (lat != null && lon != null) info.myEarthPosition = new EarthPosition(Double.parseDouble(lat), Double.parseDouble(lon));
        return info;
    }

    /** The node that fromJson reads back. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", myId).put("name", myName).put("landscape", myLandscapeString);
        if (!Float.isNaN(myTimeZone)) json.put("timeZone", myTimeZone);
        if (!Double.isNaN(myEarthPosition.getLatitude())) {
            json.put("latitude", myEarthPosition.getLatitude()).put("longitude", myEarthPosition.getLongitude());
        }
        return json;
    }

    public String getId() {
        return myId;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
        requestDelta().all = true;
    }

    /** Hours from GMT. */
    public float getTimeZone() {
        return myTimeZone;
    }

    public EarthPosition getEarthPosition() {
        return myEarthPosition;
    }

    public String getLandscapeString() {
        return myLandscapeString;
    }

    public void setLandscapeString(String landscapeString) {
        myLandscapeString = landscapeString;
        requestDelta().all = true;
    }

    public ServerLocationInfo getServerInfo() {
        return myServerInfo;
    }

    public StationInfo getStationInfo() {
        return myServerInfo.getStationInfo();
    }

    public String getCurrentProviderId() {
        return myServerInfo.getCurrentProviderId();
    }

    public String getForecastProviderId() {
        return myServerInfo.getForecastProviderId();
    }

    public synchronized LocationInfoDelta requestDelta() {
        if (myDelta == null) myDelta = new LocationInfoDelta();
        return myDelta;
    }

    /** Ends the change; returns what changed, null if nothing did. */
    public synchronized LocationInfoDelta apply() {
        LocationInfoDelta delta = myDelta;
        myDelta = null;
        return delta;
    }
}
