package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Wind from a node {"speed": {"value"}, "gusts": {"value"}, "direction": {"value"} or
 * {"variable": true}}; speeds in m/s, direction in degrees, NaN when missing.
 */
public class Wind {
    public final Weather.FloatValue speed = new Weather.FloatValue();
    public final Weather.FloatValue gustsSpeed = new Weather.FloatValue();
    public final Direction direction = new Direction();

    public void reflectJson(JSONObject json) {
        speed.readJson(JsonUtil.getNode(json, "speed"));
        gustsSpeed.readJson(JsonUtil.getNode(json, "gusts"));
        JSONObject directionJson = JsonUtil.getNode(json, "direction");
        direction.variable = "true".equals(JsonUtil.getAttribute(directionJson, "variable"));
        direction.readJson(directionJson);
    }

    public static class Direction extends Weather.FloatValue {
        public boolean variable;
    }
}
