package yo.host;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.SparseArray;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import rs.lib.LibContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;

import yo.host.notification.NotificationController;
import yo.host.settings.AppConfig;
import yo.host.widget.CacheManager;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeFileLoadTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.SkyLandscape;
import yo.widget.WidgetController;

/**
 * The app's singleton, made by App.onCreate: the host model (AppConfig), the widgets' cache and
 * controllers, the analytics tracker and the orientation listeners. The weather notification starts
 * once the home location is known.
 */
public class Host {
    private static Host ourInstance;

    /** Set when the host could not start; screens then stay empty. */
    public String error;
    /** Set when float arithmetic fails the start check (NaN must differ from itself); the app then does not start. */
    public Exception nanTestException;
    public final FirebaseAnalytics firebaseAnalytics;
    public String debugSeasonId;
    public Weather debugWeather;
    /** The widgets' controllers by widget id. */
    public final SparseArray<WidgetController> widgetControllers = new SparseArray<>();

    private final Context myContext;
    private final AppConfig myHostManager;
    private final CacheManager myCacheManager = new CacheManager();
    private final ArrayList<OrientationListener> myOrientationListeners = new ArrayList<>();
    private NotificationController myNotificationController;
    private int myOrientation;
    /** The host's start work; it all runs in start(), so the task has finished once the host exists. */
    private final Task myInitTask = new Task();
    private final RemoteConfig myRemoteConfig = new RemoteConfig();
    private boolean myIsWallpaperTracked;
    /** Screens in sight that report their pauses and resumes, balanced (the wallpaper's engines). */
    private int myResumedCount;

    public interface OrientationListener {
        void onOrientationChanged(boolean portrait);
    }

    private final EventListener onLocationManagerChange = new EventListener() {
        public void onEvent(Event e) {
            startNotification();
        }
    };

    public static Host getInstance() {
        return ourInstance;
    }

    static void init(Context context) {
        ourInstance = new Host(context);
        ourInstance.start();
    }

    private Host(Context context) {
        myContext = context;
        myHostManager = new AppConfig(context);
        myOrientation = context.getResources().getConfiguration().orientation;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private void start() {
        float nan = Float.NaN;
        if (nan == nan) nanTestException = new Exception("NaN test failed");
        myContext.registerComponentCallbacks(new ComponentCallbacks() {
            public void onConfigurationChanged(Configuration c) {
                if (c.orientation == myOrientation) return;
                myOrientation = c.orientation;
                for (OrientationListener l : new ArrayList<>(myOrientationListeners)) {
                    l.onOrientationChanged(c.orientation == Configuration.ORIENTATION_PORTRAIT);
                }
            }

            public void onLowMemory() {
            }
        });
        getHostManager().getLocationManager().onChange.add(onLocationManagerChange);
        startNotification();
        myInitTask.start();
    }

    /** The notification shows the home location, so it waits until there is one. */
    private void startNotification() {
        LocationManager lm = getHostManager().getLocationManager();
        if (myNotificationController != null || lm.getHomeId() == null) return;
        lm.onChange.remove(onLocationManagerChange);
        myNotificationController = new NotificationController();
        myNotificationController.start();
    }

    public AppConfig getHostManager() {
        return myHostManager;
    }

    public RemoteConfig getRemoteConfig() {
        return myRemoteConfig;
    }

    public CacheManager getCacheManager() {
        return myCacheManager;
    }

    public Tracker getTracker() {
        return LibContext.getInstance().tracker;
    }

    public Task getInitTask() {
        return myInitTask;
    }

    /** A wallpaper launch is counted once until resetWallpaperTracking(). */
    public void trackWallpaperLaunch() {
        if (myIsWallpaperTracked) return;
        myIsWallpaperTracked = true;
        getTracker().send(new HitBuilders.EventBuilder().setCategory("wallpaper").setAction("launch").build());
    }

    public void resetWallpaperTracking() {
        myIsWallpaperTracked = false;
    }

    public void onPause() {
        myResumedCount--;
    }

    public void onResume() {
        myResumedCount++;
    }

    /**
     * A built-in landscape (id starting with LandscapeInfo.NATIVE_ID_PREFIX) is not shipped here and
     * shows the sky alone; any other landscape string is the path or URI of a landscape file.
     */
    public LandscapeLoadTask createLandscapeLoadTask(YoStage stage, final String landscapeString) {
        if (!landscapeString.startsWith(LandscapeInfo.NATIVE_ID_PREFIX)) {
            return new LandscapeFileLoadTask(stage, Uri.parse(landscapeString));
        }
        return new LandscapeLoadTask(stage, landscapeString) {
            @Override
            protected void doInit() {
                LandscapeInfo info = new LandscapeInfo();
                info.setId(landscapeString);
                landscape = new SkyLandscape(myYoStage);
                landscape.init(myYoStage, info);
            }
        };
    }

    /** A listener is kept once, however often it is added. */
    public void addOrientationListener(OrientationListener listener) {
        if (!myOrientationListeners.contains(listener)) myOrientationListeners.add(listener);
    }

    public void removeOrientationListener(OrientationListener listener) {
        myOrientationListeners.remove(listener);
    }
}
