package yo.lib.model.weather;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.Platform;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.time.MomentDates;
import rs.lib.util.StringUtil;

/**
 * The app's weather: the cache file "weatherCache.json" in the app's files folder (read when the
 * manager is made), the running load tasks, and events: onNewTask (TaskEvent) when a download
 * starts, onWeatherReceived (WeatherManagerEvent) when an answer or error was stored or the cache
 * was read, onProviderChange for a change of the chosen current provider. A new app context (a new
 * process) gets a new manager.
 */
public class WeatherManager {
    public static final String CACHE_FILE_NAME = "weatherCache.json";
    private static WeatherManager ourInstance;

    public final EventDispatcher onNewTask = new EventDispatcher();
    public final EventDispatcher onWeatherReceived = new EventDispatcher();
    public final EventDispatcher onProviderChange = new EventDispatcher();
    private final Context myContext;
    private final WeatherCache myCache = new WeatherCache();
    private final ArrayList<WeatherLoadTask> myTasks = new ArrayList<>();

    private WeatherManager(Context context) {
        myContext = context;
        if (context != null) myCache.path = new File(context.getFilesDir(), CACHE_FILE_NAME).getPath();
    }

    public static synchronized WeatherManager geti() {
        Context context = Platform.getInstance().getContext();
        if (ourInstance == null || ourInstance.myContext != context) {
            ourInstance = new WeatherManager(context);
            if (context != null) ourInstance.myCache.load();
        }
        return ourInstance;
    }

    public WeatherCache getCache() {
        return myCache;
    }

    public JSONObject getRequestNode(String locationId, String requestId, boolean mayCreate) {
        return myCache.getRequestNode(locationId, requestId, mayCreate);
    }

    /** The user's provider for current weather; none can be chosen yet, so null: the server's default. */
    public String getCurrentProviderId() {
        return null;
    }

    /** The running task for this location and request, or null. */
    public synchronized WeatherLoadTask findLoadTask(String locationId, String requestId) {
        for (WeatherLoadTask task : myTasks) {
            WeatherRequest request = task.getRequest();
            if (StringUtil.equals(request.locationId, locationId) && StringUtil.equals(request.requestId, requestId)) return task;
        }
        return null;
    }

    /**
     * Milliseconds until the cached answer is due again (downloadTime + nextUpdateSec); 0 when there
     * is none, it has no time stamps, or its last download failed.
     */
    public long getUpdateDelayMs(String locationId, String requestId) {
        JSONObject node = myCache.getRequestNode(locationId, requestId, false);
        if (node == null || node.has("error")) return 0;
        Date downloadTime = MomentDates.parseDate(JsonUtil.getAttribute(node, "downloadTime"));
        String nextUpdateSec = JsonUtil.getAttribute(node, "nextUpdateSec");
        if (downloadTime == null || nextUpdateSec == null) return 0;
        long due = downloadTime.getTime() + (long) (Double.parseDouble(nextUpdateSec) * 1000);
        return Math.max(0, due - MomentDates.now().getTime());
    }

    public boolean isUpdateDue(String locationId, String requestId) {
        return getUpdateDelayMs(locationId, requestId) == 0;
    }

    void onTaskLaunch(WeatherLoadTask task) {
        synchronized (this) {
            myTasks.add(task);
        }
        onNewTask.dispatch(new TaskEvent(task));
    }

    void onTaskFinish(WeatherLoadTask task) {
        synchronized (this) {
            myTasks.remove(task);
            myCache.update(task);
        }
        WeatherRequest request = task.getRequest();
        onWeatherReceived.dispatch(new WeatherManagerEvent("weatherReceived", request.locationId, request.requestId));
    }

    /** Every stored answer counts as received. */
    public void onWeatherCacheLoad() {
        JSONObject locations = JsonUtil.getNode(myCache.getJson(), "locations");
        if (locations == null) return;
        for (Iterator<String> it = locations.keys(); it.hasNext(); ) {
            String locationId = it.next();
            JSONObject weather = JsonUtil.getNode(locations.optJSONObject(locationId), "weather");
            if (weather == null) continue;
            for (Iterator<String> it2 = weather.keys(); it2.hasNext(); ) {
                onWeatherReceived.dispatch(new WeatherManagerEvent("weatherReceived", locationId, it2.next()));
            }
        }
    }
}
