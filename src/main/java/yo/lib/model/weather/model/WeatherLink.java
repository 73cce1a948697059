package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The provider's link from a weather node: {"url", "text"}; null fields when absent.
 */
public class WeatherLink {
    public String url;
    public String text;

    public void readJson(JSONObject json) {
        url = JsonUtil.getAttribute(json, "url");
        text = JsonUtil.getAttribute(json, "text");
    }
}
