package yo.lib.model.weather.model;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.MomentDates;

/**
 * Weather at one place and time, read from a server weather node:
 * {"updateTime": GMT date, "temperature": {"value"}, "sky": {"description": {"value"},
 * "clouds": {"value"}, "precipitation": {"mode", "intensity", "error"}}, "wind": {...}}.
 * Values are strings in the node; a missing value is NaN or null. It is expired when the update time
 * is more than EXPIRATION_AGE_MS old.
 */
public class Weather {
    public static final long EXPIRATION_AGE_MS = 3 * 60 * 60 * 1000;

    /** False when no node with an update time was read (e.g. a node holding only a download error); set after the values, so a reader that sees it sees them. */
    public volatile boolean have;
    public final DateValue updateTime = new DateValue();
    public final FloatValue temperature = new FloatValue();
    public final Sky sky = new Sky();
    public final Wind wind = new Wind();

    public void reflectJson(JSONObject json) {
        updateTime.value = MomentDates.parseDate(JsonUtil.getAttribute(json, "updateTime"));
        temperature.readJson(JsonUtil.getNode(json, "temperature"));
        sky.description.readJson(JsonUtil.getNode(json, "sky/description"));
        sky.clouds.readJson(JsonUtil.getNode(json, "sky/clouds"));
        JSONObject precipitation = JsonUtil.getNode(json, "sky/precipitation");
        sky.precipitation.mode = JsonUtil.getAttribute(precipitation, "mode");
        sky.precipitation.intensity = JsonUtil.getAttribute(precipitation, "intensity");
        sky.precipitation.error = JsonUtil.getAttribute(precipitation, "error");
        wind.reflectJson(JsonUtil.getNode(json, "wind"));
        have = updateTime.value != null;
    }

    /** Takes the values of w. */
    public void assign(Weather w) {
        have = w.have;
        updateTime.value = w.updateTime.value;
        temperature.myValue = w.temperature.myValue;
        sky.description.myValue = w.sky.description.myValue;
        sky.clouds.myValue = w.sky.clouds.myValue;
        sky.precipitation.mode = w.sky.precipitation.mode;
        sky.precipitation.intensity = w.sky.precipitation.intensity;
        sky.precipitation.error = w.sky.precipitation.error;
        wind.speed.myValue = w.wind.speed.myValue;
        wind.gustsSpeed.myValue = w.wind.gustsSpeed.myValue;
        ((FloatValue) wind.direction).myValue = ((FloatValue) w.wind.direction).myValue;
        wind.direction.variable = w.wind.direction.variable;
    }

    /** Ends a change; the values are plain fields, so there is nothing left to bring up to date. */
    public void apply() {
    }

    public boolean isExpired() {
        return updateTime.value == null || MomentDates.now().getTime() - updateTime.value.getTime() > EXPIRATION_AGE_MS;
    }

    @Override
    public String toString() {
        return "temperature=" + temperature.getValue() + ", sky=" + sky.clouds.getValue() + ", wind=" + wind.speed.getValue() + ", updateTime=" + updateTime.value;
    }

    public static class Sky {
        public final StringValue description = new StringValue();
        public final StringValue clouds = new StringValue();
        public final Precipitation precipitation = new Precipitation();
    }

    public static class Precipitation {
        /** "no", "rain", "snow", ... */
        public String mode;
        public String intensity;
        public String error;
    }

    public static class DateValue {
        public Date value;
    }

    public static class FloatValue {
        private float myValue = Float.NaN;

        public float getValue() {
            return myValue;
        }

        void readJson(JSONObject json) {
            String s = JsonUtil.getAttribute(json, "value");
            myValue = s == null ? Float.NaN : Float.parseFloat(s);
        }
    }

    public static class StringValue {
        private String myValue;

        public String getValue() {
            return myValue;
        }

        public void setValue(String value) {
            myValue = value;
        }

        void readJson(JSONObject json) {
            myValue = JsonUtil.getAttribute(json, "value");
        }
    }
}
