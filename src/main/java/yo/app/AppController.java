/*
 * Runs the app's startup and lifecycle. A composite preload task waits for the GL surface, the
 * location, the first landscape, stage textures, UI assets and the host's init task; when it
 * finishes, the stage is built, the landscape is handed to the stage loader and the wait screen
 * fades out. Work moves between the main thread (Platform's mainThreadController) and the GL
 * thread held by threadController, and many posted runnables first check the disposing flag that
 * dispose() sets. Later location and landscape switches go through the screen manager's task
 * queue, with one pending task of each kind kept in a field.
 */
package yo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Date;

import rs.lib.Platform;
import rs.lib.Log2;
import rs.lib.Screen;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;
import rs.lib.pixi.TextureTask;
import rs.lib.render.RenderContext;
import rs.lib.sound.SoundPlayer;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.RunnableTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.callback.OnFinishCallback;
import rs.lib.texture.Tutorial;
import rs.lib.ui.UiLoadTask;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadHub;
import rs.lib.time.Moment;
import rs.lib.util.NetworkUtils;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

import yo.app.activity.LaunchSettings;
import yo.app.model.LocationModels;
import yo.app.scenario.ScenarioManager;
import yo.app.view.AppStageLoader;
import yo.app.view.AppView;
import yo.app.view.ControllerHelper;
import yo.app.view.PlayerState;
import yo.app.view.ScreenManager;
import yo.app.view.landscape.LandscapeEditor;
import yo.app.view.screen.ScreenController;
import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.control.LocationSelectTask;
import yo.host.control.OrientationSensor;
import yo.host.ui.FontStyles;
import yo.host.ui.HostSession;
import yo.host.display.WaitScreenController;
import yo.host.settings.AppConfig;
import yo.host.settings.storage.AppOptions;
import yo.host.settings.storage.AppSettings;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * Abstract: a subclass must implement addPermissionListener and removePermissionListener, and
 * createGeoLocationTask relies on the former to learn when the location permission request has
 * been answered.
 */
@SuppressLint("RtlHardcoded")
public abstract class AppController {

	/**
	 * Category used for both first-launch tracker events sent from onLocationInfoKnown.
	 */
	private static final String TRACKER_CATEGORY_FIRST_LAUNCH = "firstLaunch";
	/**
	 * When true, onStart, onStop, onResume and onPause log each call.
	 */
	public static boolean debugEnabled = false;
	/**
	 * Debugging switch for weather reload. If true, current weather is reloaded every 5 seconds.
	 */
	public static boolean debugReload = false;
	/**
	 * Self-rescheduling debug loop started by reloadWeather. It is only created while null and
	 * never cleared, so repeated reloadWeather calls do not start a second loop.
	 */
	private Runnable reloadRunnable;
	/**
	 * Created by the surface-created listener on the GL thread, so getModel() returns null before
	 * the surface exists and again after dispose.
	 */
	private LocationModels appModel;
    /**
     * Composite of the startup tasks. Other methods keep adding to it while it runs: loadLocation,
     * the texture request posted by loadLandscape, and initRendering. It is disposed in
     * onPreloadFinished or cancelled in dispose.
     */
    private CompositeTask preloadTask;
    private UiPreloadTask uiPreloadTask;
	/**
	 * Manual task that keeps the preload open until the first landscape load finishes;
	 * startLandscapeLoad's finish callback calls done() on the main thread.
	 */
	private ManualTask landscapeTask;
	private YoLibrary yoLibrary;
	/**
	 * Manual gate placed before the geo request on API 23 and above; it is marked done when the
	 * permission callback reports, whether or not permission was granted.
	 */
	private ManualTask permissionTask;
	/**
	 * Startup location id set by loadLocation and read by loadLandscape and startLandscapeLoad.
	 */
	private String locationId;
	/**
	 * Created as an AppStageLoader in loadLandscape; its stage becomes the app's YoStage in
	 * onPreloadFinished.
	 */
	private HostSession stageLoader;
    private ControllerHelper controllerHelper;
    private StateHolder stateHolder;
    private ScenarioManager scenarioManager;
    /**
     * Pending location switch, if any. Its finish callback clears this field only while it is
     * still the current task, so a newer task survives the older one's completion.
     */
    private LocationSelectTask selectLocationTask;
    /**
     * Holds the startup landscape load until onPreloadFinished passes it to the stage loader.
     * After that it holds the pending selection created by selectLandscape.
     */
    private LandscapeLoadTask landscapeLoadTask;

    /**
     * Set by subclasses; onWaitFinished shows the promo only when this is non-null.
     */
    protected Fragment fragment;

	/**
	 * Controller of the GL thread, taken from PlayerState when the surface is created. It is null
	 * before that and after dispose; the timer listeners check for null before posting.
	 */
	public ThreadController threadController;

	/**
	 * Ignores a cancelled preload. Otherwise it runs onPreloadFinished on the GL thread and
	 * re-checks disposing there, since dispose may run between the post and its execution.
	 */
	private OnFinishCallback preloadCallback = new OnFinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (event.getTask().isCancelled()) {
				return;
			}

			threadController.post(new Runnable() {
				@Override
				public void run() {
					if (disposing) {
						return;
					}
					onPreloadFinished();
				}
			});
		}
	};
	/**
	 * Keeps the preload open until the GL surface exists and rendering is initialised. It is
	 * nulled once done, and that null is how a repeated surface event is detected.
	 */
	private ManualTask surfaceTask;

	/**
	 * Runs when the GL surface is created. On the GL thread it builds the model, controller
	 * helper, library, HUD scale and wait screen. It then hands initRendering and the completion
	 * of surfaceTask to the main thread.
	 */
	private EventListener surfaceCreatedListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Removing itself first makes this a one-shot listener.
			appView.playerState.surfaceCreated.removeListener(surfaceCreatedListener);
			if (surfaceTask == null) {
				Log2.warn("App.onGLSurfaceCreated() called for the second time");
				return;
			}
			// From here on threadController is non-null, so a later loadLocation can post
			// loadLandscape directly instead of relying on this listener.
			threadController = appView.playerState.getThreadController();
			if (appModel != null) {
				// A second model would orphan the first, so a model that already exists is treated
				// as a fatal startup error.
				throw new RuntimeException("myModel is already created");
			}
			appModel = new LocationModels();
			appModel.getModel().day.setDebugSeasonId(Host.getInstance().debugSeasonId);
			appModel.getModel().weatherController.setDebugWeather(Host.getInstance().debugWeather);
			appModel.setPlay(true);

			controllerHelper = new ControllerHelper(AppController.this);

			yoLibrary = YoLibrary.create(Thread.currentThread());
			RenderContext renderer = appView.getStage().getRenderContext();
			int screenIndex = Screen.getDpi();
			// Worked case for debugScale: with a DPI scale of 2 and a display height of 1280, 720
			// * 2 = 1440 exceeds 1280 / 2 = 640, so the HUD drops by one scale index.
			if (Screen.debugScale) {
				float dpiScale = Screen.getDpiScale(screenIndex);
                float h = Screen.getDisplayHeight();
                Log2.log("dpiScale=" + dpiScale + ", displayHeight=" + h + ", originHudHeight * dpiScale=" + 720 * dpiScale + ", displayHeight / 2 = " + h / 2.0F);
                if (dpiScale * 720 > h / 2.0F) {
					screenIndex--;
                }
            }
			// The chosen index is stored as the global HUD scale and also applied to the render
			// context.
			Screen.hudScaleIndex = screenIndex;
			renderer.setScale(screenIndex);
            WaitScreenController waitController = new WaitScreenController(appView.getPixiRenderer());
            waitController.name = "WaitScreenController.App";
			screenManager.addWaitController(waitController);

			WaitScreen waitScreen = waitController.getScreen();
			Stage stage = appView.getStage();
			stage.name = "App stage";
			stage.addChild(waitScreen);
			waitScreen.setVisible(true);
			appView.waitScreen = waitScreen;

			// The wait screen is attached and started before any asset loading, so progress can be
			// shown while the preload runs.
			waitController.start();
			stage.setBackgroundColor(1146545);

			// If loadLocation ran on the main thread before the surface existed, it could not post
			// because threadController was still null, so the landscape load starts here instead.
			if (locationId != null) {
                loadLandscape();
            }

			// initRendering and surfaceTask.done() run on the main thread, where addToView built
			// preloadTask. surfaceTask is re-checked in case an earlier runnable has already
			// completed it.
			Platform.getInstance().mainThreadController.post(new Runnable() {

				@Override
				public void run() {
					if (surfaceTask == null) {
						Log2.warn("App.onGLSurfaceCreated() called for the second time");
						return;
					}
					if (disposing) {
						return;
					}
					initRendering();
					// Completing surfaceTask lets the composite finish once its other members are
					// done; nulling it marks the surface as handled.
					surfaceTask.done();
					surfaceTask = null;
				}
			});
        }
	};

	/**
	 * Handles the server lookup for a location id passed in launch settings. On success the
	 * returned id becomes the selected location. On failure or cancellation the existing selection
	 * is loaded instead; addToView creates this task only when a selection exists, so the throw
	 * below fires only if that selection was cleared in the meantime.
	 */
	private EventListener locationInfoLoadListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)((TaskEvent)event).getTask();
			LocationManager locationManager = Host.getInstance().getHostManager().getLocationManager();
			task.onFinishSignal.removeListener(this);
			if (task.isCancelled() || task.getError() != null) {
				String selectedId = locationManager.getSelectedId();
				// must be something in selectedId, home location or previous location
				if (selectedId == null) {
					throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error=" + task.getError() + ", cancelled=" + task.isCancelled());
				}
				loadLocation(selectedId);
				return;
			}
			String locationId = task.getInfo().getId();
			locationManager.setSelectedId(locationId);
			loadLocation(locationId);
		}
	};

	/**
	 * Geo and server auto-detection both end in onLocationInfoKnown, which addToView also calls
	 * with null when no detection task can be built.
	 */
	EventListener geoLocationListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent)event).getTask();
			onLocationInfoKnown(task.locationInfo);
		}
	};

	EventListener serverLocationListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask) ((TaskEvent)event).getTask();
			onLocationInfoKnown(task.getInfo());
		}
	};

	/**
	 * Does nothing when the GL thread is unknown or the UI preload was cancelled or failed;
	 * otherwise it runs onRendererReady on the GL thread.
	 */
	private OnFinishCallback rendererReadyCallback = new OnFinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (threadController == null || event.getTask().isCancelled()) {
				return;
			}
			if (event.getTask().getError() != null) {
				return;
			}
			threadController.post(new Runnable() {
				@Override
				public void run() {
					if (disposing) {
						return;
					}
					onRendererReady();
				}
			});
		}
	};
    public Tutorial tutorialScreen;
    /**
     * Registered on the model's location in startApp. A change that touches the home location
     * re-runs resolveCurrentLocation(false).
     */
    private EventListener homeChangedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (disposing) {
                return;
            }
            DataEvent e = (DataEvent)event;
            LocationDelta delta = (LocationDelta)e.data;
            if (delta.home) {
                resolveCurrentLocation(false);
            }
        }
    };

    /**
     * Registered on AppOptions changes in startApp and removed in dispose; it reapplies the
     * orientation setting to the sensor.
     */
    private EventListener settingsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            refreshSetting();
        }
    };

    /**
     * Passed to WaitScreen.fadeOut in startApp. The cancelled flag is ignored, so the promo check
     * and onWeatherReady follow either way.
     */
    private WaitScreen.FinishCallback waitFinishCallback = new WaitScreen.FinishCallback() {
        @Override
        public void onFinish(boolean canceled) {
            onWaitFinished();
        }
    };

	/**
	 * Dispatched on the main thread after the renderer's next pass following onRendererReady.
	 */
	public EventDispatcher onReady = new EventDispatcher();

	/**
	 * Subscribed to purchase updates in onPreloadFinished, so a purchase change re-applies the
	 * weather day limit and refreshes the views.
	 */
	private EventListener weatherUpdateListener = new EventListener() {
		@Override
        public void onEvent(Event event) {
			if (disposing) {
                return;
            }
			onWeatherUpdate();
        }
	};

	/**
	 * Dispatched on the main thread from onWaitFinished, after the wait screen has faded out.
	 */
	public EventDispatcher onWeatherReady = new EventDispatcher();
	/**
	 * On success it stores the chosen id as the selected location, applies it, refreshes
	 * AppOptions on the main thread and flushes the GL thread queue. A cancelled or failed task
	 * only clears the pending-task field, and only when it is still the current one.
	 */
	private OnFinishCallback selectLocationCallback = new OnFinishCallback() {
		@Override
        @UiThread
		public void onFinish(TaskEvent event) {
			final LocationSelectTask task = (LocationSelectTask)event.getTask();
			if (task == selectLocationTask) selectLocationTask = null;
			if (task.isCancelled() || task.getError() != null) {
				return;
			}
			String locationId = task.getLocationId();
			AppConfig appConfig = Host.getInstance().getHostManager();
			appConfig.getLocationManager().setSelectedId(locationId);
			appConfig.getLocationManager().apply();
			Platform.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    AppOptions.getMainThreadInstance().invalidate();
                }
            });
			threadController.getQueue().flush();
		}
	};
	/**
	 * The result and error are read before the task is disposed, and dispose happens even for a
	 * cancelled task. If the task was not cancelled and the stage still exists, the landscape and
	 * its possibly null error are applied to the stage.
	 */
	private OnFinishCallback landscapeSelectCallback = new OnFinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (landscapeLoadTask == null) {
				Log2.severe("myLandscapeLoadTask is null");
			}
			LandscapeLoadTask task = (LandscapeLoadTask)event.getTask();
			boolean cancelled = task.isCancelled();

			Landscape landscape = task.landscape;
			Exception loadError = task.getError();
			task.dispose();
			// A newer load that replaced this one stays.
			if (landscapeLoadTask == task) landscapeLoadTask = null;
			if (cancelled) {
				return;
			}
			YoStage stage = appView == null ? null : appView.stageView.yoStage;
			if (stage == null) {
				Log2.warn("AppController.onLandscapeSelectionLoadFinish(), yostage is null, that means AppView disposed, skipped");
				return;
			}
			stage.selectLandscape(landscape);
			stage.setLandscapeError(loadError);

			threadController.getQueue().flush();
		}
	};
    public EventDispatcher onTutorialFinish = new EventDispatcher();
    /**
     * On a shake, if shake is enabled in settings, it fires the "amelie" landscape event. This
     * happens only when the current clouds value is fair, partlyCloudy or mostlyCloudy; any other
     * value leaves the landscape untouched.
     */
    private EventListener shakeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Log2.log("onShake()");
            threadController.post(new Runnable() {
                @Override
                public void run() {
                    if (!AppSettings.isShakeEnabled()) {
                        return;
                    }
                    LocationModels model = getModel();
                    YoStage stage = getAppView().stageView.yoStage;
                    Weather w = model.getModel().weather;
                    Landscape landscape = stage.getLandscape();
                    String clouds = w.sky.clouds.getValue();
                    boolean playAmelie = StringUtil.equals(clouds, "fair") || StringUtil.equals(clouds, "partlyCloudy") || StringUtil.equals(clouds, "mostlyCloudy");
                    if (playAmelie) {
                        landscape.specialEvent("amelie");
                    }
                }
            });
        }
    };
    /**
     * Each tick of reloadTimer runs controllerHelper.update on the GL thread; ticks that arrive
     * before the GL thread exists are dropped.
     */
    private EventListener reloadTimerListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (threadController == null) {
                return;
            }
            threadController.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            controllerHelper.update();
                        }
                    }
            );
        }
    };
    /**
     * Each tick of locationTimer switches to the home location on the GL thread; selectLocation
     * ignores the tick when the model's location id already equals the home id.
     */
    private EventListener locationTimerListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (threadController == null) {
                return;
            }
            threadController.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            selectLocation(Location.ID_HOME, false);
                        }
                    }
            );
        }
    };
    /**
     * Redraws the stage view on the GL thread unless the controller is disposing.
     */
    private EventListener invalidateListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (disposing) {
                return;
            }
            threadController.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            getAppView().stageView.invalidate();
                        }
                    }
            );
        }
    };
    /**
     * These events are dispatched with null data by onStart, onStop, onResume, onPause, close,
     * open and dispose's callers respectively.
     */
    public EventDispatcher onStarted = new EventDispatcher();
    public EventDispatcher onStopped = new EventDispatcher();
    public EventDispatcher onResumed = new EventDispatcher();
    public EventDispatcher onPaused = new EventDispatcher();
    public EventDispatcher onClosed = new EventDispatcher();
    public EventDispatcher onOpened = new EventDispatcher();
	public EventDispatcher onDisposed = new EventDispatcher();
	/**
	 * Both timers are created in the constructor and torn down in dispose. They tick only after
	 * startReloadTimer or startLocationTimer, and resumeRendering stops both.
	 */
	private Timer reloadTimer;
	private Timer locationTimer;

	private AppView appView;
    @NonNull
    public LaunchSettings settings = new LaunchSettings();

	/**
	 * Only values 2 and 3 change behaviour here. Value 2 resets an existing selection to the home
	 * location in addToView. Value 3 allows the server-side "auto" lookup when geo detection is
	 * unavailable. The default of 1 does neither.
	 */
	private int locationMode = 1;

    protected Context context;
    private OrientationSensor sensorManager;
    /**
     * Set first in dispose(); posted runnables and listeners check it so that work queued before
     * disposal does nothing afterwards.
     */
    private boolean disposing = false;
	/**
	 * True from addToView until onPreloadFinished. While it is set, onStart and onStop update only
	 * their flags and events and leave rendering alone.
	 */
	private boolean preloading = false;
	/**
	 * Guards loadLandscape, which the surface listener and loadLocation's post can both reach; the
	 * second call logs and returns.
	 */
	private boolean locationResolved = false;

	/**
	 * Used only for the startup duration logged in startApp.
	 */
	private long startTime;
	/**
	 * The app counts as stopped and paused until the first onStart and onResume.
	 */
	protected boolean stopped = true;
	protected boolean paused = true;
	protected boolean closed = false;
	private ScreenManager screenManager;
    private SoundPlayer soundPlayer;

    /**
     * Builds the view, screen manager, sensor, timers and sound player; no GL work happens until
     * addToView.
     */
    public AppController(Context context) {
		this.context = context;
		this.startTime = System.currentTimeMillis();

		appView = new AppView(this);
		screenManager = new ScreenManager(this);
        sensorManager = new OrientationSensor();

		// The timers are only created and subscribed here; nothing starts them until
		// startReloadTimer or startLocationTimer is called.
		reloadTimer = new Timer(60000L, 1);
		reloadTimer.onTick.addListener(reloadTimerListener);
		locationTimer = new Timer(60000L, 1);
		locationTimer.onTick.addListener(locationTimerListener);

        soundPlayer = new SoundPlayer(this.context, "sound");
	}

	/**
	 * Tears down in this order: set the flag, mark the thread controller disposing, cancel the
	 * pending tasks, remove listeners, dispose screens, sound, fonts, tutorial, library, stage
	 * loader, view and model, and finally dispose the thread controller.
	 */
	public void dispose() {
		disposing = true;

        Log2.info("App.dispose()");

		if (threadController != null) {
			threadController.setDisposing(true);
		}

        // Cancelling the preload makes preloadCallback return without running onPreloadFinished.
        if (preloadTask != null) {
            preloadTask.cancel();
            preloadTask = null;
        }

        AppOptions.getMainThreadInstance().onChange.removeListener(settingsListener);

        reloadTimer.onTick.removeListener(reloadTimerListener);
        reloadTimer.stop();
        reloadTimer = null;

        locationTimer.onTick.removeListener(locationTimerListener);
        locationTimer.stop();
        locationTimer = null;

        if (selectLocationTask != null) {
            selectLocationTask.cancel();
            selectLocationTask = null;
        }

        if (landscapeLoadTask != null) {
            landscapeLoadTask.cancel();
            landscapeLoadTask = null;
        }

        sensorManager.shakeSignal.removeListener(shakeListener);
        sensorManager.setEnabled(false);
        sensorManager = null;

        Host.getInstance().getHostManager().getPurchases().updateSignal.removeListener(weatherUpdateListener);

		if (screenManager != null) {
			screenManager.dispose();
		}
        soundPlayer.dispose();
        soundPlayer = null;

		if (appView.getStage() != null) {
			RenderContext renderer = appView.getStage().getRenderContext();
			if (renderer.fontStyles != null) {
				renderer.fontStyles.dispose();
				renderer.fontStyles = null;
			}
		}
        if (tutorialScreen != null) {
            UiLoadTask screenTask = tutorialScreen.getTask();
            if (screenTask != null) {
                screenTask.dispose();
            }
            tutorialScreen = null;
        }
        if (yoLibrary != null) {
            yoLibrary.dispose();
            yoLibrary = null;
        }
        if (stageLoader != null) {
            stageLoader.dispose();
            stageLoader = null;
        }

        appView.waitScreen = null;
		appView.dispose();
		appView = null;

        // The model exists only if the surface was created; the home-change listener and
        // controller helper exist along with it.
        if (appModel != null) {
            appModel.getLocation().onChange.removeListener(homeChangedListener);
            controllerHelper.dispose();
            controllerHelper = null;
            appModel.dispose();
            appModel = null;
        }

        screenManager = null;

		if (threadController != null) {
			threadController.dispose();
			threadController = null;
		}
	}

	/**
	 * Must precede addToView, which reads appView.playerState. The welcome screen appears only for
	 * the free edition with no debug scale, debug flags or test mode.
	 */
	public void createView() {
		PlayerState playerState = new PlayerState(this);
		appView.playerState = playerState;
		if (AppConfig.isFreeEdition() && !Screen.debugScale && !Log2.debugFlagOne && !Log2.debugFlagTwo && !AppConfig.testMode) {
            screenManager.showWelcome();
        }

	}

	/**
	 * Starts the startup sequence. It attaches the player view, creates surfaceTask and
	 * preloadTask, decides how the location is found, adds the host init task and starts the
	 * composite.
	 */
	public void addToView(ViewGroup parent) {
		preloading = true;

		PlayerState view = appView.playerState;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Debug overrides of the view size; -1 leaves MATCH_PARENT in place.
		if (Log2.forcedWidth != -1) {
			params.width = Log2.forcedWidth;
		}
		if (Log2.forcedHeight != -1) {
			params.height = Log2.forcedHeight;
		}

		parent.addView(view, params);

		surfaceTask = new ManualTask();
		surfaceTask.setName("Surface Created");
		surfaceTask.start();

		view.surfaceCreated.addListener(surfaceCreatedListener);
		
		if (Log2.debug) {
            view.renderer.setSoundPlayer(soundPlayer);
			view.setDebugFlags(1 | 2);
		}

        preloadTask = new CompositeTask();
        preloadTask.setName("MainActivity.preload task");

		if (surfaceTask != null) {
			preloadTask.add(surfaceTask);
		}

		LocationManager locationManager = Host.getInstance().getHostManager().getLocationManager();

		// With locationMode 2, an existing selection is reset to the home location; with no
		// selection, nothing is set here and auto-detection follows.
		if (locationManager.getSelectedId() != null && locationMode == 2) {
			locationManager.setSelectedId(Location.ID_HOME);
		}

		// Three paths follow. A launch-settings location id is first looked up on the server.
		// Otherwise an existing selection loads directly. With no selection, auto-detection runs,
		// and if no detector can be built, onLocationInfoKnown(null) continues at once.
		String locationId = locationManager.getSelectedId();
		if (locationId != null) {
            if (settings.locationId != null) {
                ServerLocationInfoRequest request = new ServerLocationInfoRequest(settings.locationId);
                Task task = new ServerLocationInfoLoadTask(request);
                task.onFinishSignal.addListener(locationInfoLoadListener);
                preloadTask.add(task, true);
            }
            else {
                loadLocation(locationId);
            }
        } else {
			Task task = createLocationDetectTask();
            if (task == null) {
                onLocationInfoKnown(null);
            }
            else {
                preloadTask.add(task, true);
            }
        }

        // The host init task joins the composite only if it has not already finished.
        Task initTask = Host.getInstance().getInitTask();
        if (!initTask.isFinished()) {
            preloadTask.add(initTask);
		}

        // The callback is attached before start so that completion cannot be missed.
        preloadTask.onFinishCallback = preloadCallback;
        preloadTask.start();
	}

	/**
	 * Runs on the GL thread once every startup task has finished. It disposes the composite,
	 * builds the stage, checks required assets, hooks purchase updates, hands the landscape to the
	 * stage loader, shows the screen and starts the app.
	 */
	private void onPreloadFinished() {
		Log2.trace("AppPhoneScreen.afterPreload(), myIsDisposing=" + disposing + ", isPreloadCancelled=" + preloadTask.isCancelled());
		if (disposing) {
			return;
		}
		preloading = false;
		boolean preloadCancelled = preloadTask.isCancelled();
		preloadTask.onFinishCallback = null;
		preloadTask.dispose();
        preloadTask = null;

		if (preloadCancelled) {
			return;
		}

		// onStop skipped pausing while preloading, so a stop that arrived during the preload is
		// applied now.
		if (stopped) pauseRendering();

		appView.initStage();
		appView.stageView.yoStage = stageLoader.getStage();
		TextureTask overcastTextureTask = stageLoader.getStage().getTextures().overcastTextureTask;
		// Startup fails immediately if the overcast texture or the UI atlas did not load.
		if (overcastTextureTask.getTexture() == null) {
			throw new RuntimeException("Overcast texture missing, error=" + overcastTextureTask.getError());
		}
		if (YoLibrary.getInstance().uiAtlas == null) {
			throw new RuntimeException("YoLibrary.uiAtlas is null");
		}
		AppConfig appConfig = Host.getInstance().getHostManager();

        updateWeatherLimit();
        appConfig.getPurchases().updateSignal.addListener(weatherUpdateListener);

		// The startup landscape task goes to the stage loader and is then disposed and cleared, so
		// the first selectLandscape call creates a fresh task.
		stageLoader.start(landscapeLoadTask);

        landscapeLoadTask.dispose();
        landscapeLoadTask = null;

        screenManager.showScreen();

		startApp();
	}

    /**
     * Runs on the main thread. The UI preload joins the composite only while unfinished, and only
     * then is rendererReadyCallback attached. The tutorial assets load when any intro screen is
     * still unseen or a debug flag is set, unless debugScale is on.
     */
    private void initRendering() {
		PixiRenderer renderer = getAppView().getPixiRenderer();
		if (renderer == null) {
			throw new RuntimeException("PixiRenderer is null");
		}

        uiPreloadTask = new UiPreloadTask(renderer);
        if (!uiPreloadTask.isFinished()) {
            uiPreloadTask.onFinishCallback = rendererReadyCallback;
			preloadTask.add(uiPreloadTask);
        }
        if (!Screen.debugScale && (!AppSettings.isWelcomeShown() || !AppSettings.isPromoShown() || !AppSettings.isTutorialShown() || !AppSettings.isLocationTutorialShown() || Log2.debugFlagOne || Log2.debugFlagTwo || Log2.debug)) {
            Tutorial screen = new Tutorial(renderer, "tutorial");
            screen.priority = 1;
            tutorialScreen = screen;
            preloadTask.add(screen);
        }
    }

	/**
	 * Returns a geo task when Play Services, the network and a geo monitor are all available.
	 * Otherwise it returns the server "auto" lookup when locationMode is 3, and null in all
	 * remaining cases.
	 */
	private Task createLocationDetectTask() {
        Bundle event = new Bundle();
        Host.getInstance().firebaseAnalytics.logEvent("create_location_autodetect_task", event);
        GeoLocationMonitor geoLocationMonitor = Host.getInstance().getHostManager().getLocationManager().getGeoLocationMonitor();
		Task task = null;
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS && NetworkUtils.isOnline(getContext()) && geoLocationMonitor != null) {
            Bundle event1 = new Bundle();
            Host.getInstance().firebaseAnalytics.logEvent("location_detection_available", event1);
            task = createGeoLocationTask();
		}
		else if (locationMode == 3) {
			task = createServerLocationTask();
		}
		else {
            Bundle event1 = new Bundle();
            Host.getInstance().firebaseAnalytics.logEvent("location_detection_unavailable", event1);
		}

        return task;
	}

	/**
	 * Builds a composite in which, on API 23 and above, the permission gate comes before the geo
	 * request. The request's finish listener then calls onLocationInfoKnown.
	 */
	private Task createGeoLocationTask() {
		CompositeTask tree = new CompositeTask();
        tree.setName("GeoLocation auto-detect composite");
		if (Build.VERSION.SDK_INT >= 23) { // Android M
			permissionTask = new ManualTask();
			tree.add(permissionTask);
		}
		LocationManager locationManager = Host.getInstance().getHostManager().getLocationManager();
		GeoLocationMonitor geoLocationMonitor = locationManager.getGeoLocationMonitor();
		if (geoLocationMonitor == null) throw new RuntimeException("locationMonitor is null");
		GeoLocationRequestTask geoTask = new GeoLocationRequestTask(geoLocationMonitor);
		geoTask.onFinishSignal.addListener(geoLocationListener);
		geoTask.timeoutMs = 10000L; // 10 seconds
		tree.add(geoTask, false, "successive");
        // Start permission check and ask permission if needed
        if (Build.VERSION.SDK_INT >= 23) { // Android M
            // The gate is started before the permission listener is registered, and done() is
            // called on any result, granted or not.
            permissionTask.start();
            addPermissionListener(new PermissionCallback() {
                @Override
                public void onResult(boolean permissionGranted) {
                    permissionTask.done();
                }
            });
        }
        return tree;
	}

	/**
	 * Asks the server to resolve the location itself ("auto"); serverLocationListener receives the
	 * result.
	 */
	private Task createServerLocationTask() {
		ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto");
		ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request);
		task.onFinishSignal.addListener(serverLocationListener);
		return task;
	}

	/**
	 * it may be auto-detected location info or/and default location info
	 */
    @UiThread
	private void onLocationInfoKnown(LocationInfo info) {
		// Receives a detected info or null. The location manager records it as the first
		// auto-detected location, and the resulting home id picks the analytics labels. Home is
		// then loaded.
		LocationManager lm = Host.getInstance().getHostManager().getLocationManager();
		lm.addFirstAutoDetectedLocation(info);
		lm.apply();

		Bundle launchEvent = new Bundle();
        Host.getInstance().firebaseAnalytics.logEvent("on_first_location_known", launchEvent);
        Bundle geoLocEvent = new Bundle();
        Host.getInstance().firebaseAnalytics.logEvent(lm.getHomeId() != null ? "geo_location_found" : "geo_location_not_found", geoLocEvent);

		Tracker tracker = Host.getInstance().getTracker();
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
				.setCategory(TRACKER_CATEGORY_FIRST_LAUNCH)
				.setAction("autoDetection")
				.setLabel(lm.getHomeId() != null ? "yes" : "no");
		tracker.send(eventBuilder.build());

        boolean geoAvailable = false;
        // Geo counts as available only with Play Services and a network, and on API 23 and above
        // also with fine location permission.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS && NetworkUtils.isOnline(getContext())) {
            geoAvailable = true;
            if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
                int hasPermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                geoAvailable = hasPermission == PackageManager.PERMISSION_GRANTED;
            }
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TRACKER_CATEGORY_FIRST_LAUNCH)
                .setAction("geoLocation")
                .setLabel(geoAvailable ? "yes" : "no").build());

		AppOptions.getMainThreadInstance().invalidate();
		loadLocation(Location.ID_HOME);
	}

	/**
	 * Adds a manual landscapeTask to the composite so the preload cannot finish before the
	 * landscape has loaded. If the GL thread is already known, loadLandscape is posted to it;
	 * otherwise the surface listener starts it.
	 */
	private void loadLocation(String locationId) {
		this.locationId = locationId;
		landscapeTask = new ManualTask();
		landscapeTask.setName("Load Landscape");
		preloadTask.add(landscapeTask);
		landscapeTask.start();

		if (threadController != null) {
			threadController.post(new Runnable() {
				@Override
				public void run() {
					if (disposing) {
						return;
					}
					loadLandscape();
				}
			});
		}
	}

	/**
	 * Runs on the GL thread. It binds the model's location to locationId and requires that a
	 * LocationInfo resolves for it, then creates the stage loader and starts the landscape load.
	 */
	private void loadLandscape() {
		if (locationResolved) {
			Log2.severe("glOnLocationKnown() is already called");
			return;
		}
		locationResolved = true;
		appModel.getLocation().setLocationId(locationId);
		if (appModel.getLocation().getInfo() == null) {
            throw new RuntimeException("LocationInfo is null, locationId=" + appModel.getLocation().getLocationId() + ", resolvedLocationId=" + appModel.getLocation().getResolvedId());
		}

		stageLoader = new AppStageLoader(this);

		// The stage's texture load is added to preloadTask from the main thread, the thread where
		// the composite is built.
		Platform.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (disposing) {
					return;
				}
				preloadTask.add(stageLoader.getStage().getTextures().requestLoadTask());
			}
		});

		startLandscapeLoad();
	}

	/**
	 * Runs on the GL thread after the UI preload. It installs the UI atlas, attaches the UI layer,
	 * creates font styles for the wait screen, and switches it to the progress page.
	 */
	private void onRendererReady() {
		if (disposing) {
			return;
		}

        WaitScreen waitScreen = getAppView().waitScreen;
        if (uiPreloadTask.isCancelled()) {
			return;
		}

		YoLibrary.getInstance().uiAtlas = uiPreloadTask.getUiTask();
		UiLoadTask uiAtlas = uiPreloadTask.getUiTask();
		appView.getStage().getUiManager().attach(getAppView().getPixiRenderer().getUiLayer(), uiAtlas);
        uiPreloadTask.releaseUiLoadTask();
        uiPreloadTask = null;
        RenderContext renderer = appView.getStage().getRenderContext();
        FontStyles fontStyles = new FontStyles(renderer);
		renderer.fontStyles = fontStyles;
        waitScreen.mediumFontStyle = fontStyles.getMediumFontStyle();
        waitScreen.smallFontStyle = fontStyles.getSmallFontStyle();
        waitScreen.temperatureFontStyle = fontStyles.getTemperatureFontStyle();
		waitScreen.setPage(waitScreen.requestProgressPage());

        getAppView().getStage().setBackgroundColor(0);
		// onReady waits for the renderer's next pass, so listeners hear it only after the progress
		// page can have been drawn.
		getAppView().getPixiRenderer().afterRender.add(new Runnable() {
			@Override
			public void run() {
				Platform.getInstance().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						if (disposing) {
							return;
						}
                        onReady.dispatch(null);
                    }
				});
			}
		});

	}

    /**
     * The landscape comes from the host's mapping for the location unless settings.landscapeString
     * overrides it. The override is also written to the resolved LocationInfo, so it sticks to
     * that location.
     */
    private void startLandscapeLoad() {
        String landscapeString = Host.getInstance().getHostManager().getLandscapeForLocation(locationId);
        if (settings.landscapeString != null) {
            landscapeString = settings.landscapeString;
            LocationManager manager = Host.getInstance().getHostManager().getLocationManager();
            String locationId = manager.resolveId(this.locationId);
            LocationInfo info = LocationInfoCollection.geti().get(locationId);
            if (info != null) {
                info.setLandscapeString(settings.landscapeString);
                manager.invalidate();
                Platform.getInstance().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        AppOptions.getMainThreadInstance().invalidate();
                    }
                });
            }
        }
        YoStage stage = stageLoader.getStage();
        LandscapeLoadTask landscapeLoadTask = Host.getInstance().createLandscapeLoadTask(stage, landscapeString);
        // Whatever the outcome, the finish callback completes landscapeTask on the main thread,
        // which releases the preload.
        landscapeLoadTask.onFinishCallback = new OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                Platform.getInstance().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disposing) {
                            return;
                        }
                        landscapeTask.done();
                        landscapeTask = null;
                    }
                });
            }
        };
        this.landscapeLoadTask = landscapeLoadTask;
        landscapeLoadTask.start();
        // The progress page may not exist yet; in that case it is not given the location id.
        ProgressWaitPage progressWaitPage = getAppView().waitScreen.getProgressPage();
        if (progressWaitPage != null) {
            progressWaitPage.setLocationId(this.locationId);
        }
    }

    /**
     * Runs on the GL thread at the end of onPreloadFinished. It applies the launch date and time
     * to the moment, listens for home changes, and on the main thread enables the sensor and
     * settings listeners before fading out the wait screen.
     */
    private void startApp() {
		ThreadHub.getInstance().getQueue().flush();

		Log2.log("AppController.start(), ms=" + (System.currentTimeMillis() - startTime));

		Moment moment = appModel.getModel().moment;
		Date localDay = settings.localDate;
		Date time = settings.localTime;
		// Launch settings may override the local day, the time, or both; a single apply() follows.
		if (localDay != null) {
			moment.setLocalDay(localDay);
		}
		if (time != null) {
			moment.setLocalTime(time);
		}
		moment.apply();
        getModel().getLocation().onChange.addListener(homeChangedListener);

		Platform.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                sensorManager.setEnabled(true);
                sensorManager.shakeSignal.addListener(shakeListener);
                sensorManager.setSensorsAllowed(AppSettings.isOrientationEnabled());
                onTutorialFinish.dispatch(null);
                refreshSetting();
                AppOptions.getMainThreadInstance().onChange.addListener(settingsListener);
                // The fade-out is registered from inside an after-render callback, so it runs only
                // after the renderer has called the outer callback and then the inner one.
                getAppView().getPixiRenderer().afterRender.add(
                        new Runnable() {
                            @Override
                            public void run() {
                                getAppView().getPixiRenderer().afterRender.add(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (disposing) {
                                                    return;
                                                }
                                                WaitScreen waitScreen = getAppView().waitScreen;
                                                if (disposing) {
                                                    return;
                                                }
                                                waitScreen.fadeOut(waitFinishCallback);
                                            }
                                        }
                                );
                            }
                        }
                );
            }
        });

    }

    private void refreshSetting() {
        sensorManager.setSensorsAllowed(AppSettings.isOrientationEnabled());
    }

    /**
     * Posted to the main thread. The promo appears only for the free edition outside debug and
     * test modes, and only when a fragment is set; onWeatherReady follows in every non-disposing
     * case.
     */
    private void onWaitFinished() {
        Platform.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (disposing) {
                    return;
                }
                if (AppConfig.isFreeEdition() && !Log2.debugFlagOne && !Log2.debugFlagTwo && !AppConfig.testMode) {
                    if (getFragment() != null) {
                        screenManager.showPromo();
                    }
                }
                onWeatherReady.dispatch(null);
            }
        });
    }
    public boolean isStopped() {
        return stopped;
    }

	/**
	 * A repeated start only logs a warning and still proceeds. Rendering resumes only after the
	 * preload and only while not disposing.
	 */
	public void onStart() {
		if (debugEnabled) {
            Log2.log("App.onStart()");
        }
        if (!stopped) {
            Log2.warn("App.onStart(), already started");
        }
		stopped = false;

        onStarted.dispatch(null);
        if (!preloading && !disposing) {
			resumeRendering();
		}
	}

    /**
     * Mirrors onStart: it sets stopped, dispatches onStopped and pauses rendering outside the
     * preload.
     */
    public void onStop() {
        if (debugEnabled) {
            Log2.log("App.onStop()");
        }
        if (stopped) {
            Log2.warn("App.onStop(), already stopped");
        }
        stopped = true;

        onStopped.dispatch(null);
        if (!preloading && !disposing) {
            pauseRendering();
        }
    }

    /**
     * onResume and onPause only toggle the paused flag and dispatch events; rendering follows
     * onStart and onStop.
     */
    public void onResume() {
        if (debugEnabled) {
            Log2.log("App.resume()");
        }
        if (!paused) {
			Log2.warn("App.resume(), already resumed");
		}
		paused = false;

        onResumed.dispatch(null);
    }

	public void onPause() {
        if (debugEnabled) {
            Log2.log("App.pause()");
        }
        if (paused) {
			Log2.warn("App.pause(), already paused");
		}
        paused = true;

        onPaused.dispatch(null);
    }

	/**
	 * Any running reload and location timers are stopped, the ticker and player resume at once,
	 * and the screen manager and model play flag are updated on the GL thread.
	 */
	private void resumeRendering() {
        sensorManager.setEnabled(true);

        stopReloadTimer();
		stopLocationTimer();
		getAppView().stageView.yoStage.ticker.setPaused(false);
		getAppView().playerState.onResume();
		threadController.post(new Runnable() {
			@Override
			public void run() {
				if (disposing) {
					return;
				}
				screenManager.onVisible();
				appModel.setPlay(true);
			}
		});
	}

	/**
	 * The sensor stops on the calling thread. The screen manager and model stop on the GL thread,
	 * and then the main thread pauses the player and ticker.
	 */
	private void pauseRendering() {
        sensorManager.setEnabled(false);
        threadController.post(
				new Runnable() {
					@Override
					public void run() {
						if (disposing) {
							return;
						}
						screenManager.onHidden();
						appModel.setPlay(false);

						Platform.getInstance().mainThreadController.post(new Runnable() {
							@Override
							public void run() {
								// Pausing the player and ticker is skipped if the app has been
								// started again since the pause was requested. In that case the
								// ticker keeps running.
								if (disposing || !stopped) {
									return;
								}
								getAppView().playerState.onPause();
								getAppView().stageView.yoStage.ticker.setPaused(true);
							}
						});
					}
				});
	}

	/**
	 * Refreshes the landscape editor if one is open.
	 */
	public void dismissHud() {
		LandscapeEditor landscapeEditor = screenManager.getLandscapeEditor();
		if (landscapeEditor != null) {
			landscapeEditor.refresh();
		}
	}

	/**
	 * Caps the weather controller to the number of days allowed by the current purchases.
	 */
	private void updateWeatherLimit() {
		LocationModels models = getModel();
		AppConfig appConfig = Host.getInstance().getHostManager();
		models.getModel().weatherController.setLimitedDaysCount(appConfig.getPurchases().getDaysLimit());
	}

	/**
	 * Runs on the thread that dispatches the purchases signal. The day limit, editor and screen
	 * controller are refreshed there, and the stage redraw is posted to the GL thread.
	 */
	private void onWeatherUpdate() {
		updateWeatherLimit();
		LandscapeEditor landscapeEditor = screenManager.getLandscapeEditor();
		if (landscapeEditor != null) {
			landscapeEditor.refresh();
		}
        ScreenController controller = screenManager.getScreenController();
        if (controller != null) {
            controller.refresh();
        }
		threadController.post(new Runnable() {
			@Override
			public void run() {
				if (disposing) {
					return;
				}
				getAppView().stageView.invalidate();
			}
		});
	}

	/**
	 * Checks the selected location and its landscape, chooses new location/landscape to launch
	 */
	public void resolveCurrentLocation(boolean forceDefaultLandscape) {
		AppConfig appConfig = Host.getInstance().getHostManager();
		LocationManager locationManager = appConfig.getLocationManager();
		String selectedLocationId = locationManager.getSelectedId();
		if (selectedLocationId == null) {
			Log2.warn("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
			return;
		}

		String currentLocationId = getModel().getLocation().getLocationId();

		// A pending switch takes precedence over the model's current location. While a switch to
		// the selected id is under way, the ids match and no second switch is queued.
		String locationId = selectLocationTask != null ? locationManager.resolveId(selectLocationTask.getLocationId()) : currentLocationId;
		if (!StringUtil.equals(locationId, selectedLocationId)) {
			selectLocation(selectedLocationId, forceDefaultLandscape);
			return;
		}

		// Landscapes are compared only once the location agrees, using normalized URLs. A mismatch
		// selects the landscape mapped to the selected location.
		LandscapeInfo stageLandscapeInfo = getAppView().stageView.yoStage.getLandscape().info;
		String stageLandscapeId = stageLandscapeInfo.getLandscapeString();
		String autoDetectedLandscapeId = appConfig.getLandscapeForLocation(selectedLocationId);
		if (!StringUtil.equals(LandscapeInfo.normalizeUrl(stageLandscapeId), LandscapeInfo.normalizeUrl(autoDetectedLandscapeId))) {
			selectLandscape(autoDetectedLandscapeId, forceDefaultLandscape);
		}

	}

	/**
	 * Queues a LocationSelectTask on the screen manager's queue and cancels any previous one. It
	 * does nothing for a null id or for the model's current id, even when a switch to another
	 * location is pending.
	 */
	public void selectLocation(String locationId, boolean ignorePendingLandscape) {
        Host.getInstance().getTracker()
                .send(new HitBuilders.EventBuilder().setCategory("app").setAction("atomicSelectLocation").build());
		if (locationId == null) {
			Log2.warn("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		if (StringUtil.equals(locationId, getModel().getLocation().getLocationId())) {
			return;
		}
		AppView appView = getAppView();
		YoStage stage = appView.stageView.yoStage;
		LocationSelectTask newTask = new LocationSelectTask(stage, locationId);
		// The new task is queued before the previous one is cancelled. Its finish callback is set
		// first, as the queue may run it at once.
		newTask.onFinishCallback = selectLocationCallback;
		LocationSelectTask oldTask = selectLocationTask;
		selectLocationTask = newTask;
		screenManager.getTaskQueue().add(newTask, ignorePendingLandscape);
		if (oldTask != null) {
			oldTask.cancel();
		}

		// init waitscreen
		String resolvedLocationId = Host.getInstance().getHostManager().getLocationManager().resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedLocationId);
		String stringId = info == null ? null : locationId;
		ProgressWaitPage page = appView.waitScreen.requestProgressPage();
		page.setLocationId(stringId);
	}

	/**
	 * Must be called on the GL thread. The queued runnable reads the resolved location when it
	 * runs, not when it is queued, and rewrites its landscape only if the landscape differs or
	 * forceUpdate is set.
	 */
	public void updateLandscape(final String landscapeString, final boolean ignoreTaskQueue, final boolean forceUpdate) {
		if (Thread.currentThread() != threadController.getThread()) {
			throw new RuntimeException("not GL thread");
		}
		if (landscapeString == null) {
			return;
		}
		screenManager.getTaskQueue().add(new RunnableTask(new Runnable() {
			@Override
			public void run() {
                String locationId = appModel.getLocation().getResolvedId();
                LocationInfo info = LocationInfoCollection.geti().get(locationId);
				if (!StringUtil.equals(info.getLandscapeString(), landscapeString) || forceUpdate) {
					info.setLandscapeString(landscapeString);
					info.apply();
					selectLandscape(landscapeString, ignoreTaskQueue);
					Platform.getInstance().mainThreadController.post(new Runnable() {
						@Override
						public void run() {
							AppOptions.getMainThreadInstance().invalidate();
						}
					});
				}
			}
		}), ignoreTaskQueue);
    }

	/**
	 * Delegates to updateLandscape with forceUpdate false, so an unchanged landscape string is
	 * ignored.
	 */
	public void selectLocationQuiet(String landscapeString, boolean ignoreQueue) {
		updateLandscape(landscapeString, ignoreQueue, false);
	}

	/**
	 * Returns the new load task, or null when the string is null or matches the pending task.
	 * Either way the analytics event is sent first.
	 */
	public Task selectLandscape(final String landscapeString, boolean ignorePendingLandscape) {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("atomicSelectLandscape").build());
		if (landscapeString == null) {
			Log2.severe("AppController.atomicSelectLandscape(), landscapeString=null, skipped");
			return null;
		}
        Platform.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                AppSettings.resetCache();
                // Only strings that start with the prefix checked here are also stored through
                // AppSettings.applyLandscapeUrl.
                if (landscapeString.indexOf("com.yowindow.") == 0) {
                    AppSettings.applyLandscapeUrl(landscapeString);
                }
            }
        });

		AppView appView = getAppView();
		YoStage stage = appView.stageView.yoStage;
		LandscapeLoadTask task;
		// Example: with a pending load whose URL normalizes like the request, no task is created
		// and null is returned. With a different URL, the old task is cancelled, and its callback
		// then sees the cancellation and leaves the stage alone.
		if (landscapeLoadTask == null || !StringUtil.equals(LandscapeInfo.normalizeUrl(landscapeLoadTask.landscapeString), LandscapeInfo.normalizeUrl(landscapeString))) {
			if (landscapeLoadTask != null) {
				landscapeLoadTask.cancel();
				landscapeLoadTask = null;
			}
			task = Host.getInstance().createLandscapeLoadTask(stage, landscapeString);
			landscapeLoadTask = task;
			task.onFinishCallback = landscapeSelectCallback;
			screenManager.getTaskQueue().add(task, ignorePendingLandscape);
		}
		else {
			task = null;
		}
		return task;
	}

	/**
	 * Throws if the location has no id yet. It forces a reload of both current weather and
	 * forecast, and with debugReload it also starts the five-second reload loop on the GL thread.
	 */
	@UiThread
	public void reloadWeather() {
		Location location = getModel().getLocation();
		if (location.getLocationId() == null) {
			throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing);
		}
		final LocationWeather weather = location.weather;
		weather.current.reload(true);
		weather.forecast.reload(true);
		if (debugReload && reloadRunnable == null) {
			reloadRunnable = new Runnable() {
				@Override
				public void run() {
					weather.current.reload(true);
					threadController.postDelayed(this, 5000L);
				}
			};
			reloadRunnable.run();
		}
	}

	/**
	 * Restarts the reload timer from a reset state; each tick triggers controllerHelper.update.
	 */
	public void startReloadTimer() {
		reloadTimer.reset();
		reloadTimer.start();
	}

	public void stopReloadTimer() {
		reloadTimer.stop();
	}

	/**
	 * Restarts the location timer from a reset state; each tick switches back to the home
	 * location.
	 */
	public void startLocationTimer() {
		locationTimer.reset();
		locationTimer.start();
	}

	public void stopLocationTimer() {
		locationTimer.stop();
	}


	/**
	 * Opens the market URL and falls back to the store's web page when no activity can handle it.
	 * NEW_TASK is set because the context need not be an activity.
	 */
	public void openPlayStore() {
		String marketUrl = AppConfig.getMarketUrl();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		browserIntent.setData(Uri.parse(marketUrl));
		try {
			context.startActivity(browserIntent);
		} catch (ActivityNotFoundException anfe) {
			// URI couldn't be resolved just open Play Store in browser
			Intent browserIntent2 = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			browserIntent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
			context.startActivity(browserIntent2);
		}
	}

    public boolean isClosed() {
		return closed;
    }

	/**
	 * Main thread only. It marks the app closed, dispatches onClosed and hides the screens on the
	 * GL thread.
	 */
	public void close() {
		if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("not main thread");
		}
		closed = true;

        onClosed.dispatch(null);
        threadController.post(new Runnable() {
            @Override
            public void run() {
                getScreenManager().onHidden();
            }
        });
    }

	/**
	 * Main thread only. It reverses close(); calling it while not closed only logs and still
	 * proceeds.
	 */
	public void open() {
		if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("not main thread");
		}
		if (!closed) {
            Log2.severe("already closed");
        }
        closed = false;

        onOpened.dispatch(null);
        threadController.post(new Runnable() {
            @Override
            public void run() {
                getScreenManager().onVisible();
            }
        });
	}

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * The listener's onResult must be called once the location permission request is answered, or
     * the geo-detection composite never finishes.
     */
    public abstract void addPermissionListener(PermissionCallback listener);

    public abstract void removePermissionListener(PermissionCallback listener);

    /**
     * Returns null by default; subclasses may override it to supply an overlay container.
     */
    public ViewGroup getOverlayView() {
        return null;
    }

    public TextView getTitleView() {
        return null;
    }

    public ScreenManager getScreenManager() {
        return screenManager;
    }

    public ControllerHelper getControllerHelper() {
        return controllerHelper;
    }

    public OrientationSensor getSensorManager() {
        return sensorManager;
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public LocationModels getModel() {
        return appModel;
    }

    public AppView getAppView() {
        return appView;
    }

    public Context getContext() {
        return context;
    }

    public boolean isPreloading() {
        return preloading;
    }

	public void setLocationMode(int locationMode) {
		this.locationMode = locationMode;
	}

	public int getLocationMode() {
		return locationMode;
	}

    /**
     * Created lazily on first access and kept for the controller's lifetime.
     */
    public StateHolder getStateHolder() {
        if (stateHolder == null) {
            stateHolder = new StateHolder(this);
        }
        return stateHolder;
    }

    public LocationSelectTask getSelectLocationTask() {
        return selectLocationTask;
    }

    /**
     * Created lazily on first access and kept for the controller's lifetime.
     */
    public ScenarioManager getScenarioManager() {
        if (scenarioManager == null) {
            scenarioManager = new ScenarioManager(this);
        }
        return scenarioManager;
    }

    public boolean isDisposing() {
        return disposing;
    }

    public HostSession getLandscapeLoader() {
        return stageLoader;
    }
}
