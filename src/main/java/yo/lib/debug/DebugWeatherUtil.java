package yo.lib.debug;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.MomentDates;

/**
 * Moves the times of canned weather (the "weather" nodes of server answers) so that it is fresh at
 * the moment shown.
 */
public class DebugWeatherUtil {
    /** The current weather was observed at the GMT time d. */
    public static void adjustCurrentDomStartTime(JSONObject json, Date d) {
        try {
            json.put("updateTime", MomentDates.formatDate(d));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shifts all forecast intervals alike, so that the first starts at today's midnight in a zone
     * timeZone hours from GMT (NaN is GMT).
     */
    public static void adjustForecastDomStartTime(JSONObject json, float timeZone) {
        JSONArray intervals = JsonUtil.getArray(JsonUtil.getNode(json, "intervals"), "interval", false);
        if (intervals == null || intervals.length() == 0) return;
        long zoneMs = Float.isNaN(timeZone) ? 0 : (long) (timeZone * 3600 * 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(MomentDates.now().getTime() + zoneMs);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long first = MomentDates.parseDate(JsonUtil.getAttribute(intervals.optJSONObject(0), "start")).getTime();
        long shift = c.getTimeInMillis() - zoneMs - first;
        try {
            for (int i = 0; i < intervals.length(); i++) {
                JSONObject interval = intervals.getJSONObject(i);
                Date start = MomentDates.parseDate(interval.getString("start"));
                interval.put("start", MomentDates.formatDate(new Date(start.getTime() + shift)));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
