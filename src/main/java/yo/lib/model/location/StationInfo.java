package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The weather station a location's current weather comes from.
 */
public class StationInfo {
    private String myId;
    private String myName;

    /** Null for a null node. */
    public static StationInfo fromJson(JSONObject json) {
        if (json == null) return null;
        StationInfo info = new StationInfo();
        info.myId = JsonUtil.getAttribute(json, "id");
        info.myName = JsonUtil.getAttribute(json, "name");
        return info;
    }

    public String getId() {
        return myId;
    }

    @Override
    public String toString() {
        return myId + " " + myName;
    }
}
