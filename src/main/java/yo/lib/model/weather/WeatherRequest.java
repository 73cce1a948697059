package yo.lib.model.weather;

import java.util.HashMap;

/**
 * One weather request to the server: the location, which answer ("current" or "forecast"), an
 * optional provider and station, and extra URL parameters. A forced update asks the server to
 * bypass its cache (parameter "no_cache").
 */
public class WeatherRequest {
    public static final String CURRENT = "current";
    public static final String FORECAST = "forecast";

    public final String locationId;
    public final String requestId;
    public String providerId;
    public String stationId;
    public final HashMap<String, String> params = new HashMap<>();
    private boolean myIgnoreLocalCache;
    private boolean myForceUpdate;

    public WeatherRequest(String locationId, String requestId) {
        this.locationId = locationId;
        this.requestId = requestId;
    }

    public boolean getIgnoreLocalCache() {
        return myIgnoreLocalCache;
    }

    public void setIgnoreLocalCache(boolean ignore) {
        myIgnoreLocalCache = ignore;
    }

    public boolean getForceUpdate() {
        return myForceUpdate;
    }

    public void setForceUpdate(boolean force) {
        myForceUpdate = force;
        if (force) params.put("no_cache", "1");
        else params.remove("no_cache");
    }
}
