/*
 * Follows one location's forecast in the shared WeatherManager cache. Received events become
 * onChange only for forecast answers of the location's current resolved id, and the auto-updater
 * starts only once onLocationChange has handed it a request.
 */
package yo.lib.model.location.weather;

import org.json.JSONObject;

import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.StringUtil;

import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;

/**
 * The forecast of a Location: the cached "forecast" node of its resolved id, or the debug node
 * when one is set. onChange tells, on the main thread, that a forecast for the resolved id arrived.
 */
public class ForecastWeather {
    private final Location myLocation;
    private final WeatherUpdater myAutoUpdater = new WeatherUpdater();
    private JSONObject myDebugJson;
    public final EventDispatcher onChange = new EventDispatcher();

    private final EventListener onWeatherReceived = new EventListener() {
        public void onEvent(Event e) {
            final WeatherManagerEvent event = (WeatherManagerEvent) e;
            // The id check runs inside the queued runnable, so it uses the resolved id current on
            // the main thread; an event for an id replaced meanwhile is dropped.
            Platform.getInstance().mainThreadController.queue(new Runnable() {
                public void run() {
                    if (WeatherRequest.FORECAST.equals(event.getRequestId()) && StringUtil.equals(event.getLocationId(), myLocation.getResolvedId())) {
                        onChange.dispatch(new Event("change"));
                    }
                }
            });
        }
    };

    public ForecastWeather(Location location) {
        myLocation = location;
        // The updater appends this name to the names of the tasks it starts, e.g. "forecast/home".
        myAutoUpdater.name = "forecast/" + location.name;
        WeatherManager.geti().onWeatherReceived.add(onWeatherReceived);
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    public void setAutoUpdate(boolean enabled) {
        myAutoUpdater.setEnabled(enabled);
    }

    /** Starts a download, or returns the one running; null without a server. */
    public WeatherLoadTask reload(boolean force) {
        WeatherRequest request = createLoadRequest();
        // Ignoring the local cache skips WeatherLoadTask's due check, so a reload always
        // downloads; force also adds "no_cache" for the server.
        request.setIgnoreLocalCache(true);
        request.setForceUpdate(force);
        // A download already running for this id and request is returned unchanged, whatever its
        // force setting.
        WeatherLoadTask task = WeatherManager.geti().findLoadTask(request.locationId, request.requestId);
        if (task == null) {
            task = new WeatherLoadTask(request);
            task.setForce(force);
            task.start();
        }
        return task;
    }

    public JSONObject getJson() {
        // A debug node hides the cached forecast until it is set back to null.
        if (myDebugJson != null) return myDebugJson;
        return WeatherManager.geti().getRequestNode(myLocation.getResolvedId(), WeatherRequest.FORECAST, false);
    }

    public void setDebugJson(JSONObject json) {
        myDebugJson = json;
    }

    private WeatherRequest createLoadRequest() {
        return new WeatherRequest(myLocation.getResolvedId(), WeatherRequest.FORECAST);
    }

    void onLocationChange() {
        // A new request resets the updater's retry count and reschedules it from the new id's
        // cache entry.
        myAutoUpdater.setRequest(createLoadRequest());
    }

    void dispose() {
        WeatherManager.geti().onWeatherReceived.remove(onWeatherReceived);
        myAutoUpdater.dispose();
    }
}
