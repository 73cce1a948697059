/*
 * Keeps one location's current-weather view in sync with the shared WeatherManager cache. The
 * constructor subscribes three listeners to WeatherManager events, and dispose() is the only place
 * that removes them. Incoming events are filtered to this location's resolved id and the "current"
 * request, then handled on the location's thread controller. There updateData() re-reads the
 * cached "current" node into myWeather and myWeatherLink, and onChange is dispatched. reload()
 * starts a load task or reuses a running one, while onLocationChange() rebuilds the updater
 * request and later syncs the station ICAO code on the main thread.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.Platform;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtil;
import rs.lib.thread.ThreadController;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public class MetarCurrentWeather {
    private static final String LOG_TAG = "MetarCurrentWeather";
    private WeatherUpdater myAutoUpdater;
    private Location myLocation;
    private Weather myWeather;
    private WeatherLink myWeatherLink;
    private String myLastResponseProviderId;
    private JSONObject myDebugJson;
    public EventDispatcher onChange;
    public EventDispatcher onNewTask;

    /**
     * Forwards any WeatherManager load task for this location's current weather to onNewTask
     * subscribers, dispatched on the location's thread; it does nothing once dispose() has set
     * myLocation to null.
     */
    public EventListener onLoadTaskLaunch = new EventListener() {
        public void onEvent(Event e) {
            if (myLocation == null) {
                return;
            }
            final WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) e).getTask();
            WeatherRequest request = task.getRequest();
            String locationId = request.locationId;
            String requestId = request.requestId;
            // Both ids must match, so a "forecast" task for the same location, or a "current" task
            // for another location, is ignored.
            boolean matchRequest = StringUtil.equals(locationId, getResolvedId()) && StringUtil.equals(requestId, "current");
            if (!matchRequest) {
                return;
            }
            myLocation.getThreadController().queue(new Runnable() {
                public void run() {
                    TaskEvent taskEvent = new TaskEvent(task);
                    onNewTask.dispatch(taskEvent);
                }
            });
        }
    };
    /**
     * Checks disposal before queuing, but does the id match inside the runnable, so
     * getResolvedId() is read on the location's thread at run time.
     */
    private EventListener onWeatherChange = new EventListener() {
        public void onEvent(Event e) {
            WeatherManagerEvent event = (WeatherManagerEvent) e;
            final String locationId = event.getLocationId();
            final String requestId = event.getRequestId();
            if (myLocation == null) throw new RuntimeException("myLocation is null");
            if (myLocation.isDisposed()) return;
            myLocation.getThreadController().queue(new Runnable() {
                public void run() {
                    boolean matchRequest = StringUtil.equals(locationId, getResolvedId()) && StringUtil.equals(requestId, "current");
                    if (!matchRequest) {
                        return;
                    }
                    updateData();
                    Event event = new Event("change", new Object());
                    MetarCurrentWeather.this.onChange.dispatch(event);
                }
            });
        }
    };

    /**
     * On a global provider change, rebuilds the updater's request, refreshes from the cache,
     * starts a non-forced reload and announces the change, all in that order on the location's
     * thread.
     */
    private EventListener onGlobalProviderChange = new EventListener() {
        public void onEvent(Event e) {
            ThreadController threadController = myLocation.getThreadController();
            if (threadController == null) {
                Log2.error("threadController is null, skipped");
                return;
            }
            threadController.queue(new Runnable() {
                public void run() {
                    // A location without an id is skipped entirely, so its updater request stays
                    // as it was.
                    if (myLocation.getLocationId() == null) return;
                    myAutoUpdater.setRequest(createLoadRequest());
                    updateData();
                    reload(false);
                    Event event = new Event("change", new Object());
                    onChange.dispatch(event);
                }
            });
        }
    };

    /**
     * Listeners are removed at once, so no new events arrive; the updater disposal and clearing of
     * myLocation are queued to the main thread, and listeners that test myLocation rely on that
     * null afterwards.
     */
    public void dispose() {
        WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
        WeatherManager.geti().onWeatherReceived.remove(onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
        Platform.getInstance().mainThreadController.queue(new Runnable() {
            @Override
            public void run() {
                myAutoUpdater.dispose();
                myAutoUpdater = null;
                myLocation = null;
            }
        });
    }

    public MetarCurrentWeather(Location location) {
        myLocation = location;
        myWeather = new Weather();
        myWeatherLink = new WeatherLink();
        myAutoUpdater = new WeatherUpdater();
        myAutoUpdater.name = "current/" + myLocation.name; // name for debugging
        WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
        WeatherManager.geti().onWeatherReceived.add(onWeatherChange);
        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
        onChange = new EventDispatcher();
        onNewTask = new EventDispatcher();
    }

    /**
     * The resolved id is captured now, so the main-thread ICAO check uses the id in effect at this
     * call even if it changes before the post runs.
     */
    public void onLocationChange() {
        WeatherRequest request = createLoadRequest();
        myAutoUpdater.setRequest(request);
        updateData();
        final String resolvedId = myLocation.getResolvedId();
        Platform.getInstance().getMainHandler().post(new Runnable() {
            public void run() {
                handleIcaoChangeInMainThread(resolvedId);
            }
        });
    }

    /**
     * Uses the location id, not the resolved id, and lets the location manager build the request.
     */
    public WeatherRequest createLoadRequest() {
        String locationId = myLocation.getLocationId();
        return myLocation.getLocationManager().createCurrentLoadRequest(locationId);
    }

    /**
     * Starts loading the current weather, ignoring the local cache.
     * Returns the already running task if there is one.
     * @param forceUpdate - passed to the request and the task
     */
    @Nullable
    @UiThread
    public WeatherLoadTask reload(boolean forceUpdate) {
        // Without a server instance no task is started and null is returned.
        if (YoServer.geti() == null) return null;
        WeatherRequest request = createLoadRequest();
        request.setIgnoreLocalCache(true);
        request.setForceUpdate(forceUpdate);
        Log2.log(LOG_TAG, "reload: request.locationId=%s, forceUpdate=%b", request.locationId, forceUpdate);
        WeatherManager manager = WeatherManager.geti();
        // A running task for the same location id and "current" is returned as is, so this call's
        // forceUpdate and ignore-cache settings do not reach it.
        WeatherLoadTask task = manager.findLoadTask(request.locationId, "current");
        if (task != null) {
            Log2.log(LOG_TAG, "reload: task already running");
        } else {
            task = new WeatherLoadTask(request);
            task.setName(task.getName() + ", from MetarCurrentWeather.post()");
            task.setForce(request.getForceUpdate());
            task.start();
        }
        return task;
    }

    /**
     * Prefers the location's own current provider and falls back to the global one when the
     * location has none.
     */
    public String getProviderId () {
        String result = myLocation.getCurrentProviderId();
        if (result == null) result = WeatherManager.geti().getCurrentProviderId();
        return result;
    }

    /**
     * A debug JSON set through setDebugJson() takes precedence over the cache; in that case
     * myLastResponseProviderId and myWeatherLink keep their previous values.
     */
    private void updateData() {
        JSONObject json = myDebugJson;
        if (json == null) {
            // The lock on the WeatherManager instance covers only the reads of the shared,
            // uncloned node for provider and link; reflectJson() runs outside it.
            synchronized (WeatherManager.geti()) {
                String resolvedId = getResolvedId();
                json = WeatherManager.geti().getRequestNode(resolvedId, "current", false); // NOTE: not cloned json! So weather object should not be changed
                JSONObject providerJson = JsonUtil.getNode(json, "provider");
                myLastResponseProviderId = JsonUtil.getAttribute(providerJson, "id");
                JSONObject linkJson = JsonUtil.getNode(json, "link");
                myWeatherLink.readJson(linkJson);
            }

        }
        myWeather.reflectJson(json);
        myWeather.apply();
    }

    /**
     * Passing null makes later updates read from the cache again.
     */
    public void setDebugJson(JSONObject debugJson) {
        myDebugJson = debugJson;
        updateData();
    }

    /**
     * Copies the station's "icao_id" from the cached current response into the location's server
     * info, applying it only when the stored code is null or different; for example stored "ABCD"
     * and response "ABCD" writes nothing.
     */
    private void handleIcaoChangeInMainThread(final String resolvedId) {
        if (myLocation == null) return;
        if (Log2.testMode) {
            return;
        }
        JSONObject json = WeatherManager.geti().getRequestNode(resolvedId, "current", false);
        if (json == null) return;
        JSONObject station = JsonUtil.getNode(json, "station");
        if (station == null) {
            return;
        }
        String icao = JsonUtil.getAttribute(station, "icao_id");
        if (icao == null) return;

        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        if (info == null) {
            Log2.warn("checkIcaoChange(), myLocation.info missing");
            return;
        }

        String oldIcaoId = info.getServerInfo().getIcao();
        boolean icaoHasChanged = false;
        if (oldIcaoId == null || !oldIcaoId.equals(icao)) {
            icaoHasChanged = true;
        }

        if (!icaoHasChanged) return;

        info.getServerInfo().setIcao(icao);
        info.apply();
    }

    public Weather getWeather() {
        return myWeather;
    }

    public Date getUpdateTime() {
        return myWeather.updateTime.value;
    }

    private String getResolvedId() {
        return myLocation.getResolvedId();
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    /**
     * Unlike getProviderId(), this is the provider named in the last cached response read by
     * updateData().
     */
    public String getDataProviderId() {
        return myLastResponseProviderId;
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    @Override
    public String toString() {
        return myWeather.toString();
    }
}
