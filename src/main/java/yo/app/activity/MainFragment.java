/*
 * Hosts the app's main screen. onCreateView builds an AppViewController, adds its view to the
 * content layout and then passes lifecycle calls to it; scene work is posted to the controller's
 * threadController. Startup has two phases. Until the controller's tutorial-finish event calls
 * startApp, alarm intents, activity results and storage permission answers are parked in pending
 * fields, and startApp replays them. Other screens are opened with pushPause plus
 * startActivityForResult, and handleActivityResult routes their results by request code. The
 * fragment also rings, snoozes and dismisses alarms under a screen wake lock, and keeps system UI
 * flags and volume in step with settings and pause state.
 */
package yo.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmKlaxon;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.AlarmInstance;
import com.b.a.m;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.Platform;
import rs.lib.Screen;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.DataEvent;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.json.JsonUtils;
import rs.lib.locale.Localizer;
import rs.lib.time.DateFormatter;
import rs.lib.time.Moment;
import rs.lib.time.MomentDates;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.FileUtils;
import rs.lib.util.PackageUtil;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

import yo.app.AppController;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.activity.guide.GalleryGuide;
import yo.app.activity.guide.Guide;
import yo.app.activity.guide.GuideManager;
import yo.app.alarm.AlarmPlayer;
import yo.app.alarm.RingtoneAlarmProgram;
import yo.app.model.LocationModels;
import yo.app.view.PlayerState;
import yo.app.view.ResumeTask;
import yo.app.overlay.AlarmActionModel;
import yo.app.view.controls.Hud;
import yo.app.view.landscape.LandscapeEditor;
import yo.host.Host;
import yo.host.settings.AppConfig;
import yo.host.settings.BuildInfo;
import yo.host.settings.HostGeoLocationMonitor;
import yo.host.settings.PurchaseManager;
import yo.host.settings.storage.AppOptions;
import yo.host.settings.storage.AppSettings;
import yo.host.settings.storage.EggHuntSettings;
import yo.host.settings.storage.FeatureFlags;
import yo.host.settings.storage.LocationContext;
import yo.host.settings.storage.SkyEraserParams;
import yo.host.settings.storage.VolumeSettings;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.RateDialog;
import yo.host.ui.UninstallDialog;
import yo.host.ui.alarm.RingtonePickerActivity;
import yo.host.ui.location.GlobalLocationContext;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.AppConstants;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.landscapes.BuiltInLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.radar.RadarActivity;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class MainFragment extends BaseFragment {
	/**
	 * When true, lifecycle and intent handling write trace lines through Log2; nothing else in
	 * this class reads it.
	 */
	public static boolean debugEnabled = false;
	/**
	 * Shared landscape offer; handleNotificationIntent passes it to openAmericanaOffer when a
	 * notification names the same landscape id, and showRichLandscapeOffer displays its
	 * landscapeId and previewResId.
	 */
	public static LandscapeOffer americanaOffer = new LandscapeOffer("com.yowindow.americana", 356, R.drawable.americana_preview_640);
	/**
	 * Notification id that handleNotificationIntent answers with the egg-hunt welcome dialog.
	 */
	private static String eggHuntId = "easterEggHunt";
	/**
	 * Launch parameters parked by onNewIntent. applyPendingInput consumes them and sets the field
	 * back to null. That happens at once if the app has started, otherwise in the first onResume
	 * after startup.
	 */
	private LaunchSettings pendingInput;
    /**
     * Alarm intent that arrived before startApp; startApp hands it to handleAlarmIntent when
     * hasPendingAlarm is set.
     */
    private Intent pendingIntent;
    /**
     * At most one activity result that arrived before startApp; a second early result replaces the
     * first, with a warning.
     */
    private PendingActivityResult pendingActivityResult;
	private GoogleApiClient googleApiClient;
	/**
	 * Location id of the app-index action now registered; updateAppIndex compares against it to
	 * avoid restarting the same action, and endAppIndex clears it.
	 */
	private String indexedLocationId;
    private Action appIndexAction;
    /**
     * Non-null only while a location permission request is outstanding; requestLocationPermission
     * treats non-null as a request already running.
     */
    private PermissionCallback locationPermissionCallback;
    /**
     * Callback of the storage permission request in progress, called once and cleared by
     * finishStoragePermission.
     */
    private PermissionCallback storagePermissionCallback;
    private GuideManager guideManager;
    private StartupController startupController;
    private ShareController shareController;
    /**
     * Set when sharing is requested while paused, sharing is started on resume.
     */
    private boolean pendingShare;
    private RateDialog rateDialog;
    private OnboardingController onboardingController;
    private AccountController accountController;
    private ResumeTask resumeTask;
    private AlarmInstance alarmInstance;
	/**
	 * Created by the first acquireAlarmWakeLock and set back to null when released. Non-null
	 * therefore also means the alarm screen wake is still in effect, which dismissAlarm and
	 * onAlarmTimerListener test.
	 */
	private PowerManager.WakeLock alarmWakeLock;
	/**
	 * Set only when the alarm uses the default ringtone. Other ringtones play through AlarmKlaxon
	 * and leave this null, and that is how stopAlarmSound picks which player to stop.
	 */
	private AlarmPlayer alarmProgram;
	/**
	 * Restarted on every player state change; its tick reapplies the system UI flags through
	 * onDelayTimerListener.
	 */
	private Timer delayTimer;

	/**
	 * Info of the model's current location, set in initLocationListeners and refreshed by
	 * onLocationDeltaListener. It is null before that, so openRadar then sends no coordinates.
	 */
	private LocationInfo currentLocationInfo;
	/**
	 * System screen-off timeout in ms, read once in onCreateView; the alarm timer keeps the screen
	 * on for this long after a dismissal.
	 */
	private long screenOffTimeout;

	/**
	 * Timer that checks when to release the alarm wake lock after a dismissal; each
	 * startAlarmTimer replaces it.
	 */
	private Timer alarmTimer;

	/**
	 * Time when the delay timer was last restarted, in ms according to System.currentTimeMillis().
	 */
	private long lastResetTime = 0;
	protected AppViewController appViewController;
	/**
	 * Main layout that contains the app view
	 */
	private RelativeLayout contentLayout;
	private boolean isFirstLaunch;
	private EventListener onHideSplashListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			hideSplash();
		}
	};
	/**
	 * The controller's tutorial-finish event leads here, and the app is then started through
	 * startApp.
	 */
	private EventListener onAppStartedListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			isAppStarted = true;
			startApp();
		}
	};
	private EventListener noopListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// placeholder
		}
	};
	/**
	 * Resumes the controller each time MainActivity's appEvents fires; added in onCreateView and
	 * removed in onDestroy.
	 */
	private EventListener onControllerReadyListener = new EventListener() {
		@Override public void onEvent(Event e) {
			appViewController.onResumed();
		}
	};
	/**
	 * Tracks user activity. Each player state change restarts the delay timer and stamps
	 * lastResetTime, and the alarm timer measures screen idle time from that stamp.
	 */
	private EventListener onTimerResetListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			delayTimer.stop();
			delayTimer.start();
			lastResetTime = System.currentTimeMillis();
		}
	};

	private EventListener onSettingsChangeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			refreshUi();
		}
	};
	private EventListener onLocationChangeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateAppIndex();
		}
	};

	/**
	 * Reacts once to the alarm action model's choice. It detaches itself first and reads the
	 * action on the calling thread, then acts on the UI thread. Action 1 snoozes and finishes the
	 * activity, action 2 dismisses, and any other value does nothing.
	 */
	private EventListener onAlarmDismissListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			AlarmActionModel model = appViewController.getAppView().mainScreen.getAlarmActionModel();
			model.changeEvent.removeListener(onAlarmDismissListener);
			final int action = model.action;
			getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyRequested) return;
                    if (action == 1) {
						snoozeAlarm();
						getActivity().finish();
                    }
                    else if (action == 2) {
						dismissAlarm();
                    }
                }
            });
		}
	};

    /**
     * Callback object registered in onStart for the free edition; its methods are defined in the
     * RedeemListener class below.
     */
    private RedeemListener redeemListener = new RedeemListener();

    /**
     * Given to the geolocation monitor in onCreateView so Play services connection failures reach
     * this fragment.
     */
    private PlayServicesErrorHandler playServicesListener = new PlayServicesErrorHandler();

	/**
	 * Set at the end of onCreateView. While it is false, as after the launch error path returns no
	 * view, onStart, onStop, onPause, onResume and onDestroy skip the controller work.
	 */
	private boolean isInitialized = false;
	
	private boolean hasWindowFocus = false;
	
	private boolean isAppStarted = false;

    /**
     * True when an alarm intent came before startApp; startApp then rings it instead of running
     * the edition check.
     */
    private boolean hasPendingAlarm = false;

	/**
	 * Set in startApp; before that, onActivityResult and the storage permission answer are parked
	 * instead of handled.
	 */
	private boolean isActivityReady = false;

	/**
	 * Tells onDestroy whether initLocationListeners ran, so only listeners that were added get
	 * removed.
	 */
	private boolean isLocationListening = false;
	
	/**
	 * True from onResumeUi until onPause; onSettingsResult defers its action while this is false.
	 */
	private boolean isForeground = false;
    /**
     * Settings result code waiting for onResumeUi; -1 marks none.
     */
    private int pendingResultCode = -1;
    /**
     * Raw storage grant result parked until startApp. -2 marks none because PackageManager uses 0
     * for granted and -1 for denied, so neither real answer can be mistaken for the empty state.
     */
    private int pendingPermissionResult = -2;
	/**
	 * Play services error code waiting for PlayServicesErrorHandler.show; -1 marks none.
	 */
	private int connectionErrorCode = -1;

	/**
	 * On an out-of-memory error from the weather cache, asks for storage permission. When it is
	 * granted, sendCrashReport copies the cache file out and e-mails it; on a denial a toast asks
	 * the user for it.
	 */
	private EventListener onOutOfMemoryListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			requestStoragePermission(new PermissionCallback() {
				@Override
				public void onResult(boolean isGranted) {
					if (!isGranted) {
						Toast.makeText(getActivity(), "Please give the permission to help us find the problem.", Toast.LENGTH_SHORT).show();
					}
					else {
						sendCrashReport();
					}
				}
			});
			
		}

	};

    /**
     * Number of onPause calls to absorb without pausing the application. pushPause adds one before
     * opening another screen of the app, and each onPause uses one up. Example: openOptions raises
     * it to 1, and the next onPause lowers it to 0 and skips pauseApplication, so the reload and
     * location timers do not start.
     */
    private int pausedCount = 0;
    /**
     * Counted only to warn when the view is created more than once.
     */
    private int createCount = 0;

    /**
     * True from startAlarm until stopAlarmSound; it keeps stopAlarmSound from stopping twice and
     * lets onDestroy stop a program that is still ringing.
     */
    private boolean isAlarmRinging = false;

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null saved state means a fresh launch rather than a recreation. Only then is the
		// launch intent handled in onCreateView, so a recreated fragment does not ring the same
		// alarm again.
		isFirstLaunch = savedInstanceState == null;
	}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (debugEnabled) Log2.info("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());
		rootView = inflater.inflate(R.layout.mobile_root_fragment, container, false);
		
		Screen.isWallpaper = false;

		Intent intent = getActivity().getIntent();

        googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
        getActivity().getWindow().setBackgroundDrawable(null);

		// Added before the early return below and removed first in onDestroy, so it is balanced
		// even when the launch error is shown.
		WeatherManager.geti().getCache().onOutOfMemoryError.addListener(onOutOfMemoryListener);

		// Runs before the launch count is incremented further down, so trackStartup sees the count
		// of the previous launch.
		trackStartup();

        // A stored startup exception stops construction here. The error dialog is shown, no view
        // is returned and isInitialized stays false, so the lifecycle methods skip their work.
        if (Host.getInstance().nanTestException != null) {
            showLaunchError(Host.getInstance().nanTestException);
            return null;
        }

        createCount++;
		if (createCount > 1) {
			Log2.warn("MainFragment.onCreate() called more than 1 time, count=" + createCount);
		}

		// Crash reporting is initialized for builds whose store is BETA.
		if (BuildInfo.store == AppConfig.Store.BETA && !"beta".equals("development")) {
        	initCrashReporting();
		}
		startupController = new StartupController(this);
		shareController = new ShareController(this);
		rateDialog = new RateDialog(this);

		contentLayout = rootView.findViewById(R.id.main_content);
		
		LaunchSettings input = new LaunchSettings();
		input.parse(intent);

        LocationManager locationManager = Host.getInstance().getHostManager().getLocationManager();
        HostGeoLocationMonitor gm = (HostGeoLocationMonitor)locationManager.getGeoLocationMonitor();
        // The monitor can be null, and then no failure listener is set.
        if (gm != null) {
			gm.setListener(playServicesListener);
		}

		// A location id in the launch intent wins. Otherwise, if more than two minutes (2 * 60 *
		// 1000 = 120000 ms) have passed since the exit time stored by onDestroy, home is selected
		// again. Example: coming back after three minutes gives 180000 > 120000 and home is
		// reselected; after one minute the previous selection stays.
		if (input.locationId != null) {
			locationManager.setSelectedId(input.locationId);
			locationManager.apply();
            // Every location manager change in this class is followed by apply and then an
            // invalidate of the main-thread options, as here.
            AppOptions.getMainThreadInstance().invalidate();
		} else {
			// after a long break the home location is selected again
			Date d = AppSettings.getLastExitTime();
			if (d != null && (new Date()).getTime() - d.getTime() > 2 * 60 * 1000) {
				locationManager.setSelectedId(Location.ID_HOME);
				locationManager.apply();
				AppOptions.getMainThreadInstance().invalidate();
			}
		}

		if (isFirstLaunch) {
			handleIntent(intent);
		}

		appViewController = new AppViewController(this);
		// The parsed launch input must be on the controller before init runs.
		appViewController.settings = input;
		appViewController.init();
        ((MainActivity)appViewController.getFragment().getActivity()).appEvents.addListener(onControllerReadyListener);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		updateVolume();
		// Sound is played on the music stream, so the hardware volume keys adjust it.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Waits 5000 ms. It is started in startApp and restarted by onTimerResetListener, so the
		// system UI is reapplied 5 s after the latest player state change.
		delayTimer = new Timer(5000, 1);
		delayTimer.onTick.addListener(onDelayTimerListener);
		
		isInitialized = true;

        // The count saved here is what trackStartup reads on the next launch; its "30+ launches"
        // event depends on it.
        int launchCount = AppSettings.getLaunchCount();
        launchCount++;
        AppSettings.setLaunchCount(launchCount);
        refreshUi();
		AppOptions.getMainThreadInstance().onChange.addListener(onSettingsChangeListener);

		// onReady hides the splash view; onTutorialFinish starts the app through
		// onAppStartedListener.
		appViewController.onReady.addListener(onHideSplashListener);
		appViewController.onWeatherReady.addListener(noopListener);
		appViewController.onTutorialFinish.addListener(onAppStartedListener);
		
		appViewController.addToView(contentLayout);
		
		Host.getInstance().getRemoteConfig().start(getActivity());
		
		// When the system setting is missing, the default -1 comes back and one minute (60000 ms)
		// is used instead.
		screenOffTimeout = Settings.System.getLong(getActivity().getContentResolver(), "screen_off_timeout", -1);
		if (screenOffTimeout == -1) {
			screenOffTimeout = TimeUnit.MINUTES.toMillis(1);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Set first so runnables already posted to the controller thread see it and return early.
		isDestroyRequested = true;
		if (debugEnabled) Log2.info("MainFragment.onDestroy()");

		WeatherManager.geti().getCache().onOutOfMemoryError.removeListener(onOutOfMemoryListener);

		if (AppConfig.isFreeEdition()) com.b.a.b_2.c(getActivity());
		// An uninitialized fragment never added the listeners below, so only the base class is
		// called.
		if (!isInitialized) {
			super.onDestroy();
			return;
		}
        appViewController.onReady.removeListener(onHideSplashListener);
		appViewController.onTutorialFinish.removeListener(onAppStartedListener);
		HostGeoLocationMonitor gm = (HostGeoLocationMonitor)Host.getInstance().getHostManager().getLocationManager().getGeoLocationMonitor();
        gm.setListener(null);

		AppOptions.getMainThreadInstance().onChange.removeListener(onSettingsChangeListener);

		// A program that is still ringing is stopped here; AlarmKlaxon playback is not touched on
		// this path.
		if (alarmInstance != null && alarmProgram != null && isAlarmRinging) {
			alarmProgram.stop();
            alarmProgram = null;
        }
		
		cleanPictureFiles();

        // This exit time drives the two-minute home reselection in the next onCreateView.
        AppSettings.setLastExitTime(new Date());
        AppOptions.getMainThreadInstance().apply();

        if (guideManager != null) {
			guideManager.dispose();
			guideManager = null;
        }

		delayTimer.onTick.removeListener(onDelayTimerListener);
		delayTimer = null;
		
		startupController.dispose();
		startupController = null;
		
		shareController.dispose();
		shareController = null;
		
		rateDialog.release();
		rateDialog = null;
		
		if (resumeTask != null) {
			resumeTask.dispose();
			resumeTask = null;
		}
		
		// The player state listener is removed first, then its view is taken out of the main
		// content layout.
		PlayerState ps = appViewController.getAppView().playerState;
		ps.changeEvent.removeListener(onTimerResetListener);
		RelativeLayout main = rootView.findViewById(R.id.main_content);
		main.removeView(ps);
		
		// Takes a final snapshot of the location info and detaches only what initLocationListeners
		// attached.
		if (isLocationListening) {
            Location loc = appViewController.getModel().getLocation();
            currentLocationInfo = loc.getInfo();
            loc.onChange.removeListener(onLocationDeltaListener);

			appViewController.getAppView().mainScreen.getLocationController().getHomeMonitor().onHomeMissing.removeListener(onHomeMissingListener);
		}

        ((MainActivity)appViewController.getFragment().getActivity()).appEvents.removeListener(onControllerReadyListener);

        // Disposed last because the steps above still read from the controller.
        appViewController.dispose();
		appViewController = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent (Intent intent) {
		if (debugEnabled) Log2.info("MainFragment.onNewIntent(), action=" + intent.getAction());
		if (AppConfig.edition == AppConfig.Edition.FREE) {
			com.b.a.b_2.a(getActivity(), intent);
		}
		// Replacing the activity intent means startApp, which reads getActivity().getIntent(),
		// sees this intent instead of the launch one.
		getActivity().setIntent(intent);
		LaunchSettings input = new LaunchSettings();
		input.parse(intent);
		// The parsed input is always parked. It is applied here only after startup; before that,
		// onResume applies it.
		pendingInput = input;
		handleIntent(intent);
		if (!isAppStarted) return;
		applyPendingInput();
		
		// For the launch intent startApp does this check; this branch covers notifications opened
		// while the app is already running.
		if (Intent.ACTION_MAIN.equalsIgnoreCase(intent.getAction())) {
			String origin = intent.getStringExtra("origin");
			if (StringUtil.equals(origin, "firebase-notification")) {
				handleNotificationIntent(intent);
			}
		}

	}
	
	private void handleIntent(Intent intent) {
		// An alarm intent is handled right away if the app has started, otherwise after the start.
		if (debugEnabled) Log2.info("MainFragment.handleIntent(), intent: " + intent);
		// A null intent only re-initializes the stored alarms.
		if (intent == null) {
            AlarmInitReceiver.initAlarms(getActivity());
        }
		else if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())) {
            Log2.info("ACTION_ALARM_TRIGGERED, myAppStarted=" + isAppStarted);
            acquireAlarmWakeLock();
            if (!isAppStarted) {
                hasPendingAlarm = true;
                pendingIntent = intent;
            }
			else {
                handleAlarmIntent(intent);
            }
        }
		else {
            // Any other intent re-initializes the alarms, then checks for an image to open and for
            // a referrer to report.
            AlarmInitReceiver.initAlarms(getActivity());
            // handle open file

            String action = intent.getAction();
            String dataString = intent.getDataString();
            // An image opened with the app (its type or uri accepted by FileUtils as an image)
            // goes to the photo editor, and the method returns, so no referrer is counted for it.
            if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
                String type = intent.getType();
                Uri uri = intent.getData();
                if (FileUtils.isImageType(type) || FileUtils.isImageUri(uri)) {
                    openSkyEraser(uri);
                    return;
                }
            }

            // Web referrers, and the one search app package matched below, are sent as
            // external-link events; other schemes and packages send nothing.
            Uri referrer = getReferrerUri(intent);
            if (referrer != null) {
                Tracker tracker = Host.getInstance().getTracker();
                if ("http".equals(referrer.getScheme()) || "https".equals(referrer.getScheme())) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("External links").setAction("web").build());
                }
                else if ("android-app".equals(referrer.getScheme())) {
                    AndroidAppUri appUri = AndroidAppUri.newAndroidAppUri(referrer);
                    String name = appUri.getPackageName();
                    if ("com.google.android.googlequicksearchbox".equals(name)) {
                        tracker.send(new HitBuilders.EventBuilder().setCategory("External links").setAction("Google app").build());
                    }
                    else if ("com.google.appcrawler".equals(name)) {
                    }
                }
            }
        }
	}

    private void openSkyEraser(Uri uri) {
        SkyEraserParams storedParams = new SkyEraserParams();
        // The stored editor parameters travel as a bundle and come back in onSkyEraserResult;
        // request code 8 routes the result there.
        Bundle extra = storedParams.toBundle();
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(uri);
        if (extra != null) intent.putExtra("extra_params", extra);
        intent.putExtra("param_remove_source", false);
        startActivityForResult(intent, 8);
    }

    private void hideSplash() {
		rootView.findViewById(R.id.splash_view).setVisibility(View.GONE);

        // setFlags(FULLSCREEN, FORCE_NOT_FULLSCREEN) keeps only the bits of FULLSCREEN that lie
        // inside the mask. The two flags are distinct bits, so this clears FORCE_NOT_FULLSCREEN.
        // With the clear above, both window flags end up off and fullscreen is left to the view
        // flags set by updateSystemUi.
        if (AppSettings.isImmersiveMode() && (Build.VERSION.SDK_INT >= 19 || AppSettings.isFullscreen() == false)) {
            // reset flags
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        } else {

            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		updateSystemUi();
	}
	
	public void startApp() {
        // A destroy that happened before the tutorial-finish event turns this into a no-op.
        if (isDestroyRequested) return;
		resumeTask = new ResumeTask(this);
		resumeTask.start();
        // Both flags are set before the replays below, so handlers they reach treat the app as
        // started.
        isAppStarted = true;
		isActivityReady = true;
		delayTimer.start();
		
		if (pendingActivityResult != null) {
			// Replays the early result with isFirstTake false, which skips the render-resume step.
			handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
		}

        if (pendingPermissionResult != -2) {
            // Replays an early storage answer; the stored raw grant result is turned into a
            // boolean here.
            finishStoragePermission(pendingPermissionResult == PackageManager.PERMISSION_GRANTED);
        }

		// From here on, player state changes restart the delay timer.
		appViewController.getAppView().playerState.changeEvent.addListener(onTimerResetListener);
		
		Intent intent = getActivity().getIntent();
		if (Intent.ACTION_MAIN.equalsIgnoreCase(intent.getAction())) {
			String origin = intent.getStringExtra("origin");
			if (StringUtil.equals(origin, "firebase-notification")) {
				handleNotificationIntent(intent);
			}
		}

		// guideManager exists only from this point; openLandscapeOrganizer,
		// onLandscapeOrganizerResult and toggleGuide read it.
		guideManager = new GuideManager(this);
		guideManager.start();
		
		// Posted to the controller thread, so it runs after work already queued there.
		appViewController.threadController.post(new Runnable() {

			@Override
			public void run() {
				initLocationListeners();
			}
		});

        // A parked alarm takes priority. Otherwise the unlimited edition, with logging off, shows
        // the uninstall dialog when the free edition package is installed.
        if (hasPendingAlarm) {
            handleAlarmIntent(pendingIntent);
        }
        else if (AppConfig.edition == AppConfig.Edition.UNLIMITED && Log2.enabled == false) {
            // check for free version
            if (PackageUtil.isInstalled(getActivity(), "yo.app.free")) {
                UninstallDialog.show(getActivity());
            }
        }
	}

	private void initLocationListeners() {
        // This runs later on the controller thread, so a destroy may already have happened.
        if (isDestroyRequested) return;
        isLocationListening = true;
        Location loc = appViewController.getModel().getLocation();
        currentLocationInfo = appViewController.getModel().getLocation().getInfo();
        loc.onChange.addListener(onLocationDeltaListener);
		
		appViewController.getAppView().mainScreen.getLocationController().getHomeMonitor().onHomeMissing.addListener(onHomeMissingListener);
		
		// After rendering, opens the HUD when Log2.showHud is set and the HUD is still closed.
		appViewController.getScreenManager().renderCallback = new Runnable() {
            @Override
            public void run() {
                Hud hud = appViewController.getAppView().mainScreen.getHud();
                if (Log2.showHud && !hud.isOpen()) {
                    hud.open();
                }
            }
        };
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (debugEnabled) Log2.info("MainFragment.onStart()");
		if (!isInitialized) return;
		appViewController.onStart();

		if (AppConfig.isFreeEdition()) {
			com.b.a.b_2.a_2.a((com.b.a.f)redeemListener);
			com.b.a.b_2.a_2.a((com.b.a.e)redeemListener);

			com.b.a.b_2.a(getActivity());
		}
		// The client is connected before updateAppIndex uses it; onStop ends the index action
		// before disconnecting.
		googleApiClient.connect();
		updateAppIndex();
		// Selection changes while started re-run updateAppIndex; the listener is removed in
		// onStop.
		Host.getInstance().getHostManager().getLocationManager().onChange.addListener(onLocationChangeListener);
	}

	@Override
	public void onStop() {
		if (debugEnabled) Log2.info("MainFragment.onStop()");
		if (!isInitialized) {
			super.onStop();
			return;
		}
		appViewController.onStop();

		if (AppConfig.isFreeEdition()) {
			com.b.a.b_2.b(getActivity());
		}
		
		Host.getInstance().getHostManager().getLocationManager().onChange.removeListener(onLocationChangeListener);

        if (appIndexAction != null) {
            endAppIndex();
        }

        googleApiClient.disconnect();

		// Stopping cancels any wake-lock release check still pending.
		cancelAlarmTimer();

		super.onStop();
	}

    @Override public void onPause() {
		if (debugEnabled) Log2.info("MainFragment.onPause()");
        super.onPause();
		
		if (!isInitialized) return;

		if (isDestroyRequested) {
			return;
		}

        isForeground = false;
        net.hockeyapp.android.h.b(getActivity());

		updateVolume();
		
		// paused is read by updateVolume, showTips, requestShareOnResume and the Play services
		// handler.
		paused = true;
		appViewController.onPause();

        // While the controller is preloading, the wake lock, alarm and pause-application steps
        // below are skipped.
        if (appViewController.isPreloading()) return;

        // Leaving the screen drops the screen-on window flags and the alarm wake lock.
        releaseAlarmWakeLock();

		// An alarm still active when the screen is left is snoozed, and its action model is
		// stopped on the controller thread.
		if (alarmInstance != null) {
			snoozeAlarm();
            appViewController.threadController.post(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyRequested) return;
                    AlarmActionModel model = appViewController.getAppView().mainScreen.getAlarmActionModel();
                    if (model.isActive()) {
                        model.stop();
                    }
                }
            });
		}
		
		// A pause caused by the app's own screens (pushPause) is absorbed; any other pause starts
		// the background timers.
		if (pausedCount == 0)
			pauseApplication();
		else
			pausedCount--;

		flushHttpCache();
	}

	private void pauseApplication() {
		if (debugEnabled) Log2.info("onApplicationPause()");
		appViewController.startReloadTimer();
		appViewController.startLocationTimer();
	}

	@Override
	public void onResume() {
		if (debugEnabled) Log2.info("MainFragment.onResume()");
		super.onResume();

		if (!isInitialized) return;

		if (isDestroyRequested) {
			return;
		}
		
		net.hockeyapp.android.h.a(getActivity());
		if (BuildInfo.hockeyEnabled) checkForUpdates();
		
		// This block runs only after onPause has set paused.
		if (paused) {
			paused = false;
			appViewController.onResume();
			updateVolume();
			if (isAppStarted && pendingInput != null) applyPendingInput();
			// A share requested while paused runs now, calling the share controller directly
			// rather than through requestSharePermission.
			if (pendingShare) {
				pendingShare = false;
				getShareController().run();
			}
			updateSystemUi();
		}
	}

    private void refreshUi() {
        updateVolume();
        updateSystemUi();
    }

    private void acquireAlarmWakeLock() {
        Log2.info("acquireAlarmWakeLock()");
        // Window flags will be cleared in releaseAlarmWakeLock().
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        PowerManager pm = (PowerManager) getActivity().getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        // The lock is built once and reused. SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP
        // turns the screen on when acquired, and the isHeld test avoids acquiring twice.
        if (alarmWakeLock == null) {
            Log2.info("acquireWakeLock(): creating wake lock ...");
            alarmWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP, getActivity().getClass().getSimpleName());
        }
        if (!alarmWakeLock.isHeld()) {
            alarmWakeLock.acquire();
        }
    }

    private void releaseAlarmWakeLock() {
		Log2.info("MobileFragment", "releaseAlarmWakeLock");
        // Clears exactly the five flags set in acquireAlarmWakeLock.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Releasing also nulls the field, so the next acquire builds a new lock and other code can
        // read null as the end of the alarm wake.
        if (alarmWakeLock != null && alarmWakeLock.isHeld()) {
            alarmWakeLock.release();              
            alarmWakeLock = null;
        }
    }

    private void applyPendingInput() {
		// Callers check pendingInput first; onNewIntent and onResume both do.
		if (pendingInput == null) throw new RuntimeException("myPendingInput is null");
		
		// copy input to finals
		final Date date = pendingInput.localDate;
		final Date time = pendingInput.localTime;
		final String locationId = pendingInput.locationId;
		final String landscapeId = pendingInput.landscapeString;

        // Cleared before posting, so a later intent can park new input while this one waits on the
        // controller thread.
        pendingInput = null;

		appViewController.threadController.post(new Runnable() {
            @Override
            public void run() {
				if (isDestroyRequested) return;
                Moment moment = appViewController.getModel().getModel().moment;
                // Order of precedence: a date sets the local day; without one, a time sets the
                // local time; with neither the moment goes live.
                if (date != null) {
					moment.setLocalDay(date);
				}
				else if (time != null) {
					moment.setLocalTime(time);
				}
				else {
					moment.setLive();
				}
				moment.apply();
				if (locationId != null) {
					Location loc = appViewController.getModel().getLocation();
					// If that location is already shown the runnable returns here, and landscapeId
					// is then not applied either.
					if (StringUtil.equals(loc.getResolvedId(), locationId)) return;
					appViewController.selectLocation(locationId, true);
				}
				if (landscapeId != null) {
					appViewController.selectLandscape(landscapeId, true);
				}
            }
        });

    }


	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if (debugEnabled) Log2.info("onWindowFocusChanged(), hasFocus=" + hasFocus);
    	hasWindowFocus = hasFocus;
    	updateVolume();
    }

    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that come before startApp are parked; startApp replays them.
        if (isActivityReady) {
        	handleActivityResult(requestCode, resultCode, data, true);
        }else{
        	if(pendingActivityResult != null){
        		Log2.warn("onActivityResult(), myPendingActivityResult is not null, overwritten");
        	}
        	pendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onResumeUi() {
		isForeground = true;
    	// Runs a settings action deferred by onSettingsResult while the fragment was not in the
    	// foreground.
    	if (pendingResultCode != -1) {
			applyRequestAction(pendingResultCode);
    		pendingResultCode = -1;
    	}

    	// Shows a Play services error that was stored while paused.
    	playServicesListener.show();

	}

    /**
     * Handles results of the activities started from this fragment
     * @param requestCode
     * @param resultCode
     * @param data
     */
	private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean isFirstTake) {
		Log2.info(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		// Without a controller thread the result is dropped with a warning.
		if (appViewController.threadController == null) {
			Log2.warn("glThreadController is null, skipped");
			return;
		}
		
    	// Codes match the startActivityForResult calls in this class: 1 location organizer, 2
    	// search, 3 landscape organizer, 4 settings, 8 photo editor, 9 location properties, 10
    	// radar, 11 share. Code 7 only logs; unknown codes, such as 6 from the Play services
    	// resolution, fall to default.
    	switch(requestCode) {
	    	case 1: {
				onLocationOrganizerResult(resultCode, data);
				// For codes 1 to 4 the result is applied, rendering resumes, then checkErrors
				// runs; for codes 8 to 11 rendering resumes first.
				if(isFirstTake) renderAfterResult();
				checkErrors();
				break;
			}
	    	case 2: {
				onLocationSearchResult(resultCode, data);
				if(isFirstTake) renderAfterResult();
				checkErrors();
				break;
			}
	    	case 3: {
				onLandscapeOrganizerResult(resultCode, data);
				if(isFirstTake) renderAfterResult();
				checkErrors();
				break;
			}
	    	case 4:
	    	{
				onSettingsResult(resultCode, data);
	    		if(isFirstTake) renderAfterResult();
				checkErrors();
	    		break;
	    	}
        	case 7:
				Log2.info("onLiveWallpaperPickerFinish(), resultCode=" + resultCode);
				break;
			case 8: {
				if (isFirstTake) renderAfterResult();
				onSkyEraserResult(resultCode, data);
				break;
			}
            case 9:
                if (isFirstTake) renderAfterResult();
                onLocationPropertiesResult(data);
                break;
			case 10: {
				if (isFirstTake) renderAfterResult();
				break;
			}
			case 11: {
				if (isFirstTake) renderAfterResult();
				shareController.onResult();
				break;
			}
			default:
				break;
    	}
	}
	
    private void checkErrors() {
		// Turns a recorded host error or date parse error into a crash at this point.
		if (Host.getInstance().error != null) throw new RuntimeException(Host.getInstance().error);
		if (MomentDates.parseError != null) throw MomentDates.parseError;
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// An empty answer, as from an interrupted request, is ignored.
		if (grantResults.length == 0) return;
        boolean isGranted;
		// Permission codes form their own set apart from activity request codes: 1 location, 2
		// storage, 3 accounts.
		switch (requestCode) {
			case 1: {
				PermissionCallback callback = locationPermissionCallback;
				if (callback != null) {
					// Cleared before calling, so the callback can start a new request itself.
					locationPermissionCallback = null;
					callback.onResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
				}
				break;
			}
            case 2: {
                isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isActivityReady) {
                    finishStoragePermission(isGranted);
                }
                else {
                    // Before startApp the raw grant value is kept in pendingPermissionResult for
                    // startApp.
                    pendingPermissionResult = grantResults[0];
                }
                break;
            }
			case 3: {
				// A granted account permission re-enters openAccountHelper, which now passes its
				// check.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) openAccountHelper();
				break;
			}
			default:
				break;
		}
	}

    @Override
    public boolean handleBackKey() {
        // With forceFullscreen, back is handed to the state holder; with lowProfile, it toggles
        // the scenario. Both run on the controller thread and consume the key. Otherwise returning
        // false leaves the key to the activity.
        if (Log2.forceFullscreen) {
            appViewController.threadController.post(new Runnable() {
                @Override
                public void run() {
                    appViewController.getStateHolder().handleBack();
                }
            });
            return true;
        }
        if (Log2.lowProfile) {
            appViewController.threadController.post(new Runnable() {
                @Override
                public void run() {
                    appViewController.getScenarioManager().toggle();
                }
            });
            return true;
        }
        return false;
    }

	@TargetApi(Build.VERSION_CODES.M)
	public void requestLocationPermission(PermissionCallback callback) {
		// One request at a time; a concurrent caller gets false at once.
		if (locationPermissionCallback != null) {
			Log2.error("atomicRequestLocationPermission() is already running, skipped");
			callback.onResult(false);
			return;
		}

		// Already granted: the callback is answered synchronously and no dialog appears.
		if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
			return;
		}

		locationPermissionCallback = callback;
		requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
	}

    private void onSettingsResult(int resultCode, Intent data) {
		LandscapeEditor e = appViewController.getScreenManager().getLandscapeEditor();
		if (e != null) e.close();
    	// When not in the foreground, onResumeUi applies the code later.
    	if(!isForeground){
    		pendingResultCode = resultCode;
    	}else{
    		applyRequestAction(resultCode);
    	}
	
	}

    private void applyRequestAction(int resultCode) {
    	// Codes from the settings screen: 1 store page, 3 onboarding, 4 account helper, 5 detailed
    	// report, 6 dream settings when something resolves that intent. Other codes are ignored.
    	if(resultCode == 1)
        {
            appViewController.openPlayStore();
        }
		else if (resultCode == 3) {
			openOnboarding();
		}
		else if (resultCode == 4) {
			openAccountHelper();
		}
		else if (resultCode == 5) {
			sendReport();
		}
        else if (resultCode == 6) {
            Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
            if (PackageUtil.canResolve(getActivity(), intent)) {
                openDreamSettings();
            }
        }
	}
	
    private void renderAfterResult() {
    	resumeRendering();
	}

	private void flushHttpCache() {
        // HttpResponseCache      
        try {
            // HttpResponseCache is looked up by name. getInstalled returns null when no cache is
            // installed. Any exception, such as the class being absent, just skips the flush.
            Class abstractClass = Class.forName("android.net.http.HttpResponseCache");
            Method m = abstractClass.getMethod("getInstalled");
			Object cache = m.invoke(null);
			if (cache != null) {
				Method m2 = abstractClass.getMethod("flush");
				m2.invoke(cache);
			}
       }
       catch (Exception e) {
            // do nothing
       }

	}
	
	private void showLaunchError (Exception e) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(e.getMessage() + "\nProbably your Android software was modified");
		builder.setTitle("YoWindow cannot be launched");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
				
			}
		});
		AlertDialog d = builder.create();
		d.show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void openDreamSettings() {
		Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
		PackageUtil.canResolve(getActivity(), intent);
		startActivity(intent);
	}
	
    private void initCrashReporting() {
        net.hockeyapp.android.k.a(getActivity(), AppConfig.getLicenseKey());
	}

	private void checkForUpdates() {
		net.hockeyapp.android.b_2.a(getActivity(), AppConfig.getLicenseKey());
	}

    public void pushPause() {
        // Closes the app view and lets the next onPause skip pauseApplication; call it before
        // opening another screen of the app.
        pausedCount++;
        appViewController.close();
    }

    public void resumeRendering(){
    	// Reopens the view that pushPause closed; with no controller thread it throws.
    	if(appViewController.threadController == null) throw new RuntimeException("glThreadController is null");
        appViewController.open();
    }

    public LocationInfo getLocationInfo() {
    	return currentLocationInfo; 
    }
    
	private EventListener onLocationDeltaListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta d = (LocationDelta)((DataEvent)event).data;
			// Only a full change or an info change refreshes the cached info.
			if (d.all || d.info) {
                currentLocationInfo = appViewController.getModel().getLocation().getInfo();
			}
		}
	};

    private void handleNotificationIntent(Intent intent) {
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String id = intent.getStringExtra("id");
		
		Tracker tracker = Host.getInstance().getTracker();
		
		tracker.send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("id=" + id).build());
		
		int versionCode = -1;
		boolean outdated = false;
		try {
			// A missing extra gives null, which parseInt also rejects with NumberFormatException,
			// so versionCode stays -1 and no update check happens.
			versionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
		} catch (NumberFormatException e) {
			Log2.info(e);
		}
		if (versionCode != -1) {
			try {
				int version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
				// Example: installed versionCode 300 with extra "305" marks the app outdated, and
				// only the update dialog is shown.
				if(version < versionCode) outdated = true;
			}
			catch (PackageManager.NameNotFoundException e) {
				Log2.info(e);
			}
		}
		
		// check update
		if(outdated){
			showUpdateDialog(title);
			
		}
		else {
			// check landscape offer
			String landscape = intent.getStringExtra("landscape");
			// The landscape extra is checked before the id. The shared offer's landscape gets the
			// rich dialog with a preview; any other landscape gets a plain dialog.
			if (landscape != null) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("openLandscapeOffer, landscape=" + landscape).build());
				if (StringUtil.equals(landscape, "com.yowindow.americana")) {
					openAmericanaOffer(americanaOffer, null);
				}
				else {
					showLandscapeOfferDialog(title, message, landscape);
				}
			}
			else if (id != null) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("id=" + id).build());
				// Among ids, only the egg-hunt id opens a dialog.
				if (StringUtil.equals(id, eggHuntId)) {
					showEasterEggWelcome(null);
				}
			}
		}
		
	}

	public void openAmericanaOffer(LandscapeOffer americanaOffer, Runnable onDismiss) {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("offers").setAction("new landscape id=" + americanaOffer.landscapeId).build());
		showRichLandscapeOffer(Localizer.get("New landscape") + " - " + Localizer.get("Americana"), americanaOffer.landscapeId, americanaOffer.previewResId, onDismiss);
	}
	
	private Dialog showRichLandscapeOffer(String title, final String landscape, int previewResId, final Runnable onDismiss) {
		AlertDialog.Builder builder;
		try {
			// A NullPointerException from the builder is rethrown with the destroy flag and stack
			// trace in the message.
			builder = new AlertDialog.Builder(getActivity());
		}
		catch (NullPointerException e) {
			throw new RuntimeException("openRichLandscapeOffer(), myIsDestroyRequested=" + isDestroyRequested+ ", caused by...\n" + ExceptionUtil.getStackTrace(e));
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		View layout = inflater.inflate(R.layout.new_feature_dialog_layout, null);

		builder
		.setView(layout)
		.setTitle(title)
		.setCancelable(true)
		.setPositiveButton(Localizer.get("Open"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick (final DialogInterface dialog, int which) {
				// The Open button and a tap on the preview both open the landscape on the
				// controller thread. The tap also dismisses the dialog, and onDismiss runs on any
				// dismissal.
				appViewController.threadController.post(new Runnable() {
					@Override
					public void run() {
						appViewController.openLandscape(landscape, false);
					}
				});
			}
		});

		final Dialog dialog = builder.create();
		
		ImageView image = layout.findViewById(R.id.image);
		image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), previewResId, null));
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				appViewController.threadController.post(new Runnable() {
					@Override
					public void run() {
						appViewController.openLandscape(landscape, false);
					}
				});
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onDismiss != null) onDismiss.run();
			}
		});
		dialog.show();
		return dialog;
	}

	private void showLandscapeOfferDialog (String title, String message, final String landscape) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton(Localizer.get("Open"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick (DialogInterface dialog, int which) {
				appViewController.threadController.post(new Runnable() {
					@Override
					public void run() {
						appViewController.openLandscape(landscape, false);
					}
				});
			}
		});
		AlertDialog d = builder.create();
		d.show();
	}

	private void showUpdateDialog (String title) {
		final String text = Localizer.get("You need to update YoWindow");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setMessage(text)
            .setCancelable(true)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(title)
            .setPositiveButton(Localizer.get("Update"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openPlayStore();
                }

            });
        AlertDialog alert = builder.create();
        alert.show();

	}


    /**
	 * Starts the alarm for the alarm instance id passed in the intent
	 * @param alarmIntent
	 */
	private void handleAlarmIntent(Intent alarmIntent) {
        // An intent without "_id" is ignored, so the -1 default below is not read on this path.
        if (!alarmIntent.hasExtra("_id")) {
			Log2.info("handleAlarmIntent(), alarm intent has NO alarm instance id!!!");
			return;
		}
		final long alarmInstanceId = alarmIntent.getLongExtra("_id", -1);
		Log2.info("handleAlarmIntentAfterAppStart(), myAlarmInstance=" +alarmInstance +", alarmInstanceId=" +alarmInstanceId);
		alarmInstance = AlarmInstance.getInstance(getActivity().getContentResolver(), alarmInstanceId);
		// No stored instance for the id: nothing rings.
		if (alarmInstance == null) return;
		
		// The sound starts on the UI thread, while the action model runs on the controller thread.
		getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                startAlarm(alarmInstance);
            }
        });
		
		appViewController.threadController.post(new Runnable() {
			@Override
			public void run() {
				if (isDestroyRequested) return;
				AlarmActionModel model = appViewController.getAppView().mainScreen.getAlarmActionModel();
				// The dismiss listener is attached before start, so no change of the model is
				// missed.
				model.changeEvent.addListener(onAlarmDismissListener);
				model.start();
			}
		});
		
	}
	
	private void dismissAlarm () {
		Log2.info("dismissAlarm()");

		stopAlarmSound();

		Activity activity = getActivity();

        Context ctx = activity.getApplicationContext();
        // The state change intent is built from alarmInstance, so it has to come before the field
        // is cleared.
        Intent intent = AlarmStateManager.createStateChangeIntent(ctx, "DISMISS_TAG", alarmInstance, AlarmInstance.DISMISSED_STATE);

		alarmInstance = null;

		activity.sendBroadcast(intent);

		// If the screen wake is still held, it is kept for one screen-off period, counted from the
		// last user activity.
		if (alarmWakeLock != null) {
			startAlarmTimer(screenOffTimeout);
		}
	}
	
	private void cancelAlarmTimer() {
		if (alarmTimer != null) {
            alarmTimer.stop();
            alarmTimer.onTick.removeListener(onAlarmTimerListener);
            alarmTimer = null;
        }
	}


    private EventListener onAlarmTimerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {

			// A tick that comes after cancellation finds alarmTimer null and is ignored.
			if (alarmTimer == null) return;
			cancelAlarmTimer();

			if (alarmWakeLock == null) return;

			// Idle time is measured from the last player state change. Example: with
			// screenOffTimeout 60000 and the last reset 20000 ms ago, a new 40000 ms timer starts;
			// with the last reset 70000 ms ago, the wake lock is released.
			long inactiveDuration = System.currentTimeMillis() - lastResetTime;
			
			if (inactiveDuration >= screenOffTimeout) {
				releaseAlarmWakeLock();
			}
			else {
				long nextTimeout = screenOffTimeout - inactiveDuration;
				startAlarmTimer(nextTimeout);
			}
		}
	};
	/**
	 * 
	 * @param timeout time to wait before the alarm wake lock release is checked
	 */
	private void startAlarmTimer(long timeout) {
		// Cancelling first removes the old listener, so only one timer is ever live.
		cancelAlarmTimer();
		alarmTimer = new Timer(timeout, 1);
		alarmTimer.onTick.addListener(onAlarmTimerListener);
		alarmTimer.start();
	}


	private void snoozeAlarm () {
		Log2.info("snoozeAlarm()");

		// Snoozing releases the screen wake at once, unlike dismissAlarm, which keeps it for a
		// grace period.
		releaseAlarmWakeLock();

		stopAlarmSound();

		Activity activity = getActivity();

		Context context = activity.getApplicationContext();
		Intent intent = AlarmStateManager.createStateChangeIntent(context, "SNOOZE_TAG", alarmInstance, AlarmInstance.SNOOZE_STATE);

		alarmInstance = null;

		activity.sendBroadcast(intent);
	}

	private void startAlarm (AlarmInstance instance) {

        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("alarmClock").setAction("ring").build());

        // A non-zero call state plays the alarm in quiet mode.
        boolean isQuiet = AlarmService.getCallState() != 0;

        // The default ringtone plays through the app's own sound player with the alarm's vibrate
        // setting; any other ringtone is played by AlarmKlaxon.
        if (RingtonePickerActivity.DEFAULT_RINGTONE.equals(instance.ringtone)) {
			if (alarmProgram != null) alarmProgram.stop();
            alarmProgram = new RingtoneAlarmProgram(appViewController.getSoundPlayer());
            alarmProgram.quietMode = isQuiet;
            alarmProgram.vibrate = instance.vibrate;
            alarmProgram.start();
        }
        else {
            Activity activity = getActivity();
            AlarmKlaxon.start(activity.getApplicationContext(), instance, isQuiet);
        }

		isAlarmRinging = true;
	}

    private void stopAlarmSound () {

    	Log2.info("stopAlarmSound(), myIsAlarmRinging=" + isAlarmRinging +", myAlarmProgram=" +alarmProgram);
    	// A second stop, or a stop with nothing ringing, returns here.
    	if (isAlarmRinging == false) return;
    	
		isAlarmRinging = false;

        if(alarmProgram != null){
            alarmProgram.stop();
            alarmProgram = null;
        }
        else {
            // Stop audio playing
            AlarmKlaxon.stop(getActivity().getApplicationContext());
        }
    }

	public void openOptions() {

		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("openOptionsActivity").build());
		pushPause();
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 4);
	}

	public void openRadar() {
		// NaN marks an unknown position; coordinates are added only when both are known.
		double lat = Double.NaN;
		double lon = Double.NaN;
		pushPause();
		if (currentLocationInfo != null) {
			EarthPosition ep = currentLocationInfo.getEarthPosition();
			lat = ep.getLatitude();
			lon = ep.getLongitude();
		}
		Intent intent = new Intent(getActivity(), RadarActivity.class);
		if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
			intent.putExtra("extra_lat", lat);
			intent.putExtra("extra_long", lon);
		}
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 10);
	}

	/**
	 * Open 'Location organizer' activity
	 */
	@MainThread
	public void openLocationOrganizer() {
		if (YoServer.geti().getServerScriptUrl() == null) throw new RuntimeException("openLocationOrganizer(), serverScriptUrl is null");
		Intent intent = new Intent();
		LocationManager man = Host.getInstance().getHostManager().getLocationManager();
		intent.putExtra("serverScriptUrl", YoServer.geti().getServerScriptUrl());
		intent.putExtra("globalLocationContext", createGlobalLocationContext());
		// Geolocation info is read under the manager's lock, as in every other access to it in
		// this class.
		synchronized (man) {
			intent.putExtra("geoLocationInfo", man.getGeoLocationInfo());
		}
		intent.putExtra("selectOnChoice", true);
		intent.putExtra("selectedId", man.getSelectedId());		
		intent.putStringArrayListExtra("yo.app.ids", man.getIds());
		String homeId = man.getHomeId();
		if (homeId != null) {
			intent.putExtra("homeId", homeId);
		}
		intent.putExtra("geoLocationEnabled", man.isGeoLocationEnabled());
		String geoLocationId = man.getLastGeoLocationId();
		if (geoLocationId != null) {
			intent.putExtra("geoLocationId", geoLocationId);
		}

		intent.setClass(getActivity(), LocationOrganizerActivity.class);
		pushPause();
		startActivityForResult(intent, 1);
	}

    private GlobalLocationContext createGlobalLocationContext() {
        GlobalLocationContext out = new GlobalLocationContext();
        out.locations = LocationContext.getLocations();
        out.landscapes = LocationContext.getLandscapes();
        out.settings = LocationContext.getSettings();
        return out;
    }

    /**
	 * Applies the result of the location organizer and reloads the current location.
	 * @param resultCode
	 * @param data
	 */
	@UiThread
	public void onLocationOrganizerResult(int resultCode, Intent data) {
		// An empty result changes nothing.
		if (data == null) return;
		String selectedId = data.getStringExtra("selectedId");
		LocationManager man = Host.getInstance().getHostManager().getLocationManager();
		if (selectedId == null) selectedId = man.getSelectedId();
		String homeId = data.getStringExtra("homeId");
		
		boolean isGeoLocationEnabled = data.getBooleanExtra("geoLocationEnabled", false);
		man.setGeoLocationEnabled(isGeoLocationEnabled);
		ArrayList<String> ids = data.getStringArrayListExtra("ids");
		// Only a returned id list rebuilds the locations; without it, only the geolocation switch
		// is set. Every returned id must already have a LocationInfo, or this throws.
		if (ids != null) {
			man.clear();
			for(String id: ids) {
				if (LocationInfoCollection.geti().get(id) == null) {
					throw new RuntimeException("LocationInfo not found, id=" + id);
				}
				man.add(id);
			}
			// The home id is always kept; another id is kept if it is still listed; otherwise the
			// first listed id is used. Example: selected "x" removed, list ["a","b"] gives "a"; an
			// empty list only logs a warning.
			boolean hasSelectedId = Location.ID_HOME.equals(selectedId);
			if (hasSelectedId == false) {
				hasSelectedId = man.have(selectedId);
			}
			if (hasSelectedId) {
				man.setSelectedId(selectedId);
			}
			else {
				if (man.getIds().size() != 0) {
					man.setSelectedId(man.getIds().get(0));
				}
				else {
					Log2.warn("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
				}
			}
			man.setHomeId(homeId);
			GeoLocationInfo geoLocationInfo = (GeoLocationInfo) data.getSerializableExtra("geoLocationInfo");
			synchronized (man) {
				man.getGeoLocationInfo().read(geoLocationInfo);
			}

			man.apply();
            AppOptions.getMainThreadInstance().invalidate();
			updateSystemUi();
			
			LandscapeEditor e = appViewController.getScreenManager().getLandscapeEditor();
			if (e != null) e.close();
			
			// The location is re-resolved on the controller thread after the manager is applied.
			appViewController.threadController.post(new Runnable() {
				@Override
				public void run() {
					appViewController.resolveCurrentLocation(true);
				}
			});
		}
	}
	
	
	/**
	 * Opens a location search. The chosen location comes back in onLocationSearchResult().
	 * @param query
     * @param isFirstLaunch
	 */
	public void openLocationSearch(String query, boolean isFirstLaunch) {
		
		
		if (isFirstLaunch) {
			Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("firstLaunch").setAction("searchLocationTap").build());
		}
		
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra("query", query);
		String serverUrl = YoServer.geti().locationServerUrl;
		// A missing server url returns before pushPause, so no pause is absorbed for a screen that
		// never opens.
		if (serverUrl == null) {
			Log2.error("locationServerUrl is null, skipped");
			return;
		}
		intent.putExtra("extraServerUrl", serverUrl);
		intent.putExtra("extraLanguage", Localizer.normalizeLanguage(Localizer.getLanguage()));
        intent.putExtra("initialHomeSearch", isFirstLaunch);
		pushPause();
		
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Set newly found location as current selection
	 * @param resultCode
	 * @param data
	 */
	@UiThread
	public void onLocationSearchResult(int resultCode, Intent data) {
		String id = null;
        boolean isInitialHomeSearch = false;
		if (data != null) {
			id = data.getStringExtra("extraLocationId");
			data.getStringExtra("extraName");
            isInitialHomeSearch = data.getBooleanExtra("initialHomeSearch", false);
		}

		// select new location
		if (isInitialHomeSearch) {
			Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("firstLaunch").
                    setAction("manualLocationSearchResult").setLabel(id != null ? "yes" : "no").build());

			if (id != null) {
				final LocationManager man = Host.getInstance().getHostManager().getLocationManager();
				man.setSelectedId(Location.ID_HOME);
				man.setHomeId(id);
				man.apply();
                AppOptions.getMainThreadInstance().invalidate();
			}
		}
		updateSystemUi();
		appViewController.threadController.post(new Runnable() {
			@Override
			public void run() {
				appViewController.resolveCurrentLocation(true);
			}
		});
	}

    /**
	 * Open gallery activity. After user selects landscape we will receive an activity result in {@link #onLandscapeOrganizerResult(int, Intent)}.
	 */
	@MainThread
	public void openLandscapeOrganizer() {
		final Intent intent = new Intent();
		intent.putStringArrayListExtra("ids", Host.getInstance().getHostManager().getLandscapeManager().getIds());
		intent.putExtra("selectedLandscapeString", appViewController.getModel().getLocation().getInfo().getLandscapeString());
        // Editing is offered only when the current landscape is editable.
        if (appViewController.getAppView().mainScreen.stage.getLandscape().info.isEditable()) intent.putExtra("extra_edit_enabled", true);

		Guide guide = guideManager.getCurrentGuide();
		if (guide instanceof GalleryGuide && ((GalleryGuide)guide).isActive()) {
			intent.putExtra("extra_gallery_and_camera_buttons_discovery", true);
		}

		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		// pushPause and the activity start are posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pushPause();
				startActivityForResult(intent, 3);
			}
		});
	}

	/**
	 * Updates the current landscape from the landscape organizer result.
	 * @param resultCode
	 * @param data
	 */
	@MainThread
	public void onLandscapeOrganizerResult(int resultCode, Intent data) {
		if (data == null) return;

        // Result code 10 asks to edit the current landscape in the photo editor; that result comes
        // back under request code 8.
        if (resultCode == 10) {
            String url = appViewController.getAppView().mainScreen.stage.getLandscape().info.getUrl();
            Intent intent = SkyEraserActivity.createLandscapeIntent(getActivity(), url);
            startActivityForResult(intent, 8);
        }
        else {
            Guide guide = guideManager.getCurrentGuide();
            if (guide instanceof GalleryGuide) {
                GalleryGuide galleryGuide = (GalleryGuide)guide;
                if (galleryGuide.isActive()) {
                    // When the extra is missing, buttons discovery defaults to true.
                    galleryGuide.setButtonsDiscovery(data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true));
                }
            }

            final String landscapeString = data.getStringExtra("selectedLandscapeString");

            appViewController.threadController.post(new Runnable() {
                @Override
                public void run() {
                    // keepLandscapeSettings is read when the controller thread runs, not when the
                    // result arrived.
                    boolean keepSettings = Screen.keepLandscapeSettings;
                    appViewController.loadLandscape(landscapeString, keepSettings, true);
                }
            });

            LandscapeEditor e = appViewController.getScreenManager().getLandscapeEditor();
            if (e != null) e.close();
        }
	}

	public void openLocationProperties() {
		LocationManager man = Host.getInstance().getHostManager().getLocationManager();
		Location loc =  appViewController.getModel().getLocation();
		String locationId = loc.getResolvedId();
		

		Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("id", locationId);	
		
		intent.putExtra("isGeoLocation", loc.isGeoLocation());
		synchronized (man) {
			// A geolocation can never be deleted, and home only when it is also in the list.
			// Example: a home location not in the list gives false; any other listed location
			// gives true.
			intent.putExtra("canDelete", !loc.isGeoLocation() && (!loc.isHome() || man.have(locationId)));	
			intent.putExtra("geoLocationInfo", man.getGeoLocationInfo());
		}
		intent.putExtra("globalLocationContext", createGlobalLocationContext());
		pushPause();
		startActivityForResult(intent, 9);
		
	}
	
	private void onLocationPropertiesResult(Intent data) {
		// The editor is closed even when the result is empty.
		final LandscapeEditor e = appViewController.getScreenManager().getLandscapeEditor();
		if (e != null) e.close();
		
		if (data == null) return;
		
		LocationManager man = Host.getInstance().getHostManager().getLocationManager();
		
		String locationId = data.getStringExtra("id");
		boolean isDeleted = data.getBooleanExtra("isDeleted", false);
		// A deletion removes the id; either way the change is applied and re-resolved.
		if (isDeleted) {
			man.remove(locationId);
		}
		else {
			boolean isGeoLocation = data.getBooleanExtra("isGeoLocation", false);
			if (isGeoLocation) {
				GeoLocationInfo geoLocationInfo = (GeoLocationInfo) data.getSerializableExtra("geoLocationInfo");
				synchronized (man) {
					man.getGeoLocationInfo().read(geoLocationInfo);
				}
			}
		}
			// Both branches end here: the manager is invalidated and applied, and the location is
			// re-resolved on the controller thread.
			man.invalidate();
			man.apply();
            AppOptions.getMainThreadInstance().invalidate();
			appViewController.threadController.post(new Runnable() {
				@Override
				public void run() {
					appViewController.resolveCurrentLocation(true);
				}
			});
	}
	
	private void onSkyEraserResult(int resultCode, Intent resultIntent) {
	    if (resultIntent == null) return;
		// Only a RESULT_OK with data is applied.
		if (resultCode != Activity.RESULT_OK) return;

        // force enable photo landscapes if feature not enabled
        if (AppSettings.isPhotoLandscapeEnabled() == false) {
            AppSettings.enablePhotoLandscape();
        }

        if (resultIntent.hasExtra("extra_params")) {
            Bundle bundle = resultIntent.getBundleExtra("extra_params");
            SkyEraserParams out = new SkyEraserParams();
            // Restores the returned editor parameters.
            out.restore(bundle);
        }

        final String url = resultIntent.getDataString();
        Log2.info("onSkyEraserFinish(), url=" + url);

        // The landscape is reloaded, keeping its settings, only when the editor reports an update.
        if (resultIntent.getBooleanExtra("param_landscape_updated", false)) {
            appViewController.threadController.post(new Runnable() {
                @Override
                public void run() {
                    appViewController.loadLandscape(url, true, true);
                }
            });
        }

	}
	
	@UiThread
    private void trackStartup () {
		Tracker tracker = Host.getInstance().getTracker();
		tracker.setScreenName("App");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		
		LocationManager man= Host.getInstance().getHostManager().getLocationManager();

		boolean isGeoLocation = man.isGeoLocationEnabled();
		tracker.send(new HitBuilders.EventBuilder().setCategory("geoLocation").setAction(isGeoLocation ? "on": "off").build());

		// Reports provider, station and landscape choice only when home info exists.
		String locationId = man.getSafeHomeId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null) {
			
			tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("currentProvider").setLabel(info.getCurrentProviderId()).build());
			tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("forecastProvider").setLabel(info.getForecastProviderId()).build());

            if (info.getStationInfo() != null) tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("station").build());

			tracker.send(new HitBuilders.EventBuilder().setCategory("state").setAction("landscapeSelected").setLabel(AppSettings.hasSelectedLandscape() ? "on" : "off").build());
		}
		
		String landscapeId = Host.getInstance().getHostManager().getLandscapeForLocation(Location.ID_HOME);
		if (landscapeId != null) {
			// A landscape that is not in BuiltInLandscapes.names and is not empty is reported as
			// "picture", so individual picture ids are not sent. Example: "picture.abc" is sent as
			// "picture"; "" is sent as is.
			int i = Arrays.asList(BuiltInLandscapes.names).indexOf(landscapeId);
			if (i == -1 && landscapeId != null && !StringUtil.equals(landscapeId, ""))
				landscapeId = "picture";
			tracker.send(new HitBuilders.EventBuilder().setCategory("Landscapes").setAction(landscapeId).build());
			int launchCount = AppSettings.getLaunchCount();
			// Launch counts above 30 also send a second event.
			if (launchCount > 30) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Landscapes 30+ launches").setAction(landscapeId).build());
			}
			Host.getInstance().firebaseAnalytics.setUserProperty("landscape", landscapeId);
		}
		
		boolean sound = VolumeSettings.getVolume() > 0;
		tracker.send(new HitBuilders.EventBuilder().setCategory("Sound").setAction(sound ? "on" : "off").build());

		// check for active alarm
        boolean isAlarm = false;

        AppOptions opts = AppOptions.getMainThreadInstance();
        // Scans every alarm under "alarmClock/alarms"; one entry with enabled equal to 1 is enough
        // to report an active alarm.
        JSONObject opt = JsonUtil.getNode(opts.getJson(), "alarmClock/alarms");
        if (opt != null && opt.names() != null) {
            JSONArray nameList = opt.names();
            int n = nameList.length();
            for(int i = 0; i < n; i++) {
                String name = (String)JsonUtil.getArrayItem(nameList, i);
                JSONObject alarm = JsonUtil.getNode(opt, name);
                if (JsonUtils.getInt(alarm, "enabled", 0) == 1) isAlarm = true;
            }
        }
        if (isAlarm) tracker.send(new HitBuilders.EventBuilder().setCategory("alarmClock").setAction("enabled").build());
		
	}

	public void toggleGuide() {
        Guide old = guideManager.getCurrentGuide();
        // An active guide is cancelled; otherwise a new gallery guide is installed.
        if (old != null && old.isActive()) {
            Log2.info("guide cancelled");
            old.cancel();
        }
        else {
            GalleryGuide guide = new GalleryGuide(guideManager);
            guideManager.setGuide(guide);
            appViewController.threadController.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
	}

	public void sendReport () {
		String version;
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			version = "?";
			Log2.info(e);
		}
		String locationId = getAppViewController().getModel().getLocation().getResolvedId();
		
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String locationName = info.getName();
		
		
		// Subject: version plus "f" for full access or "u", then device, OS release, location id
		// and name.
		String subject = Localizer.get("Android detailed report") + " " + version + (Host.getInstance().getHostManager().getPurchases().isFullAccess() ? "f" : "u") + 
                " " + android.os.Build.MANUFACTURER + "," + android.os.Build.MODEL + " A" + android.os.Build.VERSION.RELEASE +
				" " + locationId +
				" " + locationName;
		// " SD" marks installation on external storage; " !t" marks notification or status bar
		// icon turned off.
		if (isInstalledOnSdCard()) subject += " SD";
		if (!(FeatureFlags.isNotificationEnabled() && FeatureFlags.isStatusBarIconEnabled())) {
			subject += " !t";
		}
		String landscape = info.getLandscapeString();
		// The default village landscape is left out; an id with no LandscapeInfo is named "picture
		// landscape".
		if (landscape != null && !StringUtil.equals(landscape, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscape);
			subject += " " + (landscapeInfo != null ? landscapeInfo.getName() : "picture landscape");
		}
		LocationManager man = Host.getInstance().getHostManager().getLocationManager();
		if (man.isGeoLocationEnabled()) {
			GeoLocationInfo geoLocationInfo = man.getGeoLocationInfo();
			// Locale.US forces a dot as the decimal separator; four decimals.
			subject += " " + String.format(Locale.US, "%.4f", geoLocationInfo.getLatitude()) + "," + String.format(Locale.US, "%.4f", geoLocationInfo.getLongitude()); 
		}
		subject += " " + YoServer.geti().getServerName();

		// local vs gmt time report
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		// Offsets are in minutes with the sign inverted, matching Date.getTimezoneOffset. Example:
		// UTC+3 without DST gives 10800000 ms, -(10800000 / 60000) = -180.
		long localTimeZoneOffset = -(long)((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000.0f);
		long localDstOffset = -(long)((cal.get(Calendar.DST_OFFSET))/60000.0f);

		DateFormatter formatter = Platform.getInstance().getDateFormatter();

        Date d = MomentDates.now();
        MomentDates.applyTimeZone(d, info.getTimeZone());
        String dateText = formatter.format(d);

		// Converts d to local ms, floors to whole minutes and takes the minute of the hour.
		// Example: a local time of 12:34 gives 34.
		String minuteText = "" + (int) Math.floor((d.getTime() - d.getTimezoneOffset() * 60000L) / 60000L) % 60;
		String logText = "\n";
		logText +="store=" + BuildInfo.store + "\n";
		logText +="serverUrl=" + YoServer.geti().getServerUrl() + "\n";
		logText +="TimeUtil.timezoneOffset=" + MomentDates.timezoneOffset + "\n";
		logText +="TimeUtil.parsedTimezoneOffset=" + MomentDates.parsedTimezoneOffset + "\n";
		logText +="(new Date()).getTimeZoneOffset()=" + (new Date()).getTimezoneOffset() + "\n";
		logText +="calendarTimezoneOffset=" + localTimeZoneOffset + "\n";
		logText +="calendarDstOffset=" + localDstOffset + "\n";
		logText +="gmtCorrection=" + MomentDates.getGmtCorrection() + "\n";
		logText +="new Date()=" + new Date() + "\n";
		logText +="toGMTString()=" + new Date().toGMTString() + "\n";
		logText +="toLocalString()=" + new Date().toLocaleString() + "\n";
		logText +="time label=" + dateText + ":"+minuteText;
		logText +="\n\n";

        // When logging is on, the whole log buffer is appended.
        if (Log2.logEnabled) {
            logText += "\nlog...\n" + Log2.logBuffer;
        }
		//print settings
		logText += JsonUtils.stringify(AppOptions.getMainThreadInstance().getJson());
		

		Intent email = new Intent(android.content.Intent.ACTION_SEND);  
		email.setType("message/rfc822");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"android@app-maker.example"});
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_TEXT, logText );

		// With no e-mail handler, a toast is shown instead.
		try {
			startActivity(Intent.createChooser(email, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();

		}
	}
	
	/**
	 * Copies the weather cache file to external storage and e-mails it to the developers
	 */
	private void sendCrashReport() {
		Toast.makeText(getActivity(), "YoWindow crashed with Out of memory! Please send the report.", Toast.LENGTH_SHORT).show();
		File weatherCacheFile = new File(WeatherManager.geti().getCache().path);
		String weatherCachePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "weatherCache.json";
		File weatherCacheBackupFile = new File(weatherCachePath);
		try {
			// Copies the cache to the storage root as weatherCache.json; any IOException crashes
			// with a RuntimeException.
			weatherCacheBackupFile.createNewFile();
			FileUtils.copy(weatherCacheFile, weatherCacheBackupFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	
		Uri uri = Uri.parse("file://" + weatherCachePath);
		String subject = "Report: YoWindow Weather Crash";
		String reportText = "We have attached internal YoWindow file (" + "weatherCache.json" + ") for the investigation of the crash.";
		// Values in MB. Example: a maxMemory of 268435456 bytes / 1048576 gives 256.
		reportText += "\ntotal memory: " + Runtime.getRuntime().maxMemory()/(1024*1024) + "MB, memory consumed: " + Runtime.getRuntime().totalMemory()/(1024*1024) + "MB";
		reportText += "\nYoWindow support team.";
		Intent email = new Intent(android.content.Intent.ACTION_SEND);  
		email.setType("message/rfc822");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"android@app-maker.example"});
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		email.putExtra(android.content.Intent.EXTRA_TEXT, reportText );

		// Started directly, without a chooser.
		startActivity(email);
		
	}
	
	public void openOnboarding() {
		// Created on first use, then reused.
		if (onboardingController == null) {
			onboardingController = new OnboardingController(this);
		}
		onboardingController.start();
	}

	@SuppressLint("NewApi")
	public void openAccountHelper() {
		// From API 23, GET_ACCOUNTS needs a runtime grant. Request code 3 comes back to this
		// method only when it is granted.
		if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 3);
			return;
		}
		// Created on first use, then reused.
		if (accountController == null) {
			accountController = new AccountController(this);
		}
		accountController.start();
	}

	public StartupController getStartupController() {
		return startupController;
	}
	
	public ShareController getShareController() {
		return shareController;
	}
	
	public RateDialog getRateDialog() {
		return rateDialog;
	}
	
	public void updateVolume() {
		float v = VolumeSettings.getVolume();
		// While paused the player is silenced; otherwise the stored volume applies.
		float volume = paused ? 0 : v;
		appViewController.getSoundPlayer().setVolume(volume);
	}

    /**
     * Must be called on the main thread.
     */
    private void updateAppIndex() {
        // Called from the main thread only; any other thread throws.
        if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not a main thread");
        LocationManager locationManager = Host.getInstance().getHostManager().getLocationManager();
        String locationId = locationManager.getSelectedId();
        // A selected id that resolves to null gives nothing to index.
        locationId = locationManager.resolveId(locationId);
        if (locationId == null) return;
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info == null) {
            Log2.warn("info missing for locationId="+ locationId +", skipped");
            return;
        }
        boolean isSameLocation = StringUtil.equals(indexedLocationId, locationId);
        // The same location already indexed: nothing to restart.
        if (isSameLocation) return;

        // The previous action is ended before a new one starts.
        if (appIndexAction != null) {
            AppIndex.AppIndexApi.end(googleApiClient, appIndexAction);
            appIndexAction = null;
        }
        indexedLocationId = locationId;

        String title = Localizer.get("Weather") + " " + info.getName();
        Uri appUri = Uri.parse("android-app://" + appViewController.getContext().getPackageName() + "/http/weather-site.example/weather?location_id=" + locationId);
        appIndexAction = Action.newAction("http://schema.org/ViewAction", title, Uri.parse("http://weather-site.example/weather.php?location_id=" + locationId), appUri);
        AppIndex.AppIndexApi.start(googleApiClient, appIndexAction);
    }

    private void endAppIndex() {
        if (appIndexAction == null) {
            Log2.error("myAppIndexAction is null");
            return;
        }

        AppIndex.AppIndexApi.end(googleApiClient, appIndexAction);
        appIndexAction = null;
        // Clearing the id lets onStart index the same location again after a stop.
        indexedLocationId = null;
	}

    private Uri getReferrerUri(Intent intent) {
        // These are the extra keys of Intent.EXTRA_REFERRER and Intent.EXTRA_REFERRER_NAME; the
        // name is parsed only when the uri is absent.
        Uri referrer = intent.getParcelableExtra("android.intent.extra.REFERRER");
        if (referrer == null) {
            String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
            if (referrerName != null) {
                try {
                    referrer = Uri.parse(referrerName);
                } catch (ParseException e) {
                    // invalid referrer name
                }
            }
        }
        return referrer;
    }

    /**
     *
     * @param callback - run method gets the callback param which tells if we got WRITE_EXTERNAL_STORAGE permission or not.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestStoragePermission(final PermissionCallback callback) {
        // Below API 23 the permission is granted at install, so the answer is true at once.
        if (Build.VERSION.SDK_INT < 23) {
            callback.onResult(true);
            return;
        }

        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        // The answer comes back through request code 2 and may be parked until startApp.
        storagePermissionCallback = callback;

        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    private void finishStoragePermission(boolean isGranted) {
        // The callback is called, then cleared.
        storagePermissionCallback.onResult(isGranted);
        storagePermissionCallback = null;
    }

    public void showStorageRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = Localizer.get(Localizer.get("Share"));
        builder
                .setMessage(Localizer.get("YoWindow requires a permission to store an image file before sharing it."))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(Localizer.get("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(Localizer.get("Retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Retry goes through requestShareOnResume, so a retry made while paused
                        // waits for onResume.
                        requestShareOnResume();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void requestShareOnResume() {
        // While paused, the share is deferred to onResume; otherwise permission is requested now.
        if (paused) pendingShare = true;
        else requestSharePermission();
    }

    private void requestSharePermission() {
        requestStoragePermission(new PermissionCallback() {
            @Override
            public void onResult(boolean isGranted) {
                // A denial shows the rationale dialog, whose Retry loops back here.
                if (!isGranted) {
                    showStorageRationale();
                    return;
                }
                getShareController().run();
            }
        });
    }

	public void openPlayStore() {
		String url = AppConfig.getMarketUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			// When nothing handles the market url, the web store page is opened instead.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
			startActivity(intent);
		}
	}

	public void sendSupportEmail() {
		String version;
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			version = "?";
			Log2.info(e);
		}
		String locationId = getAppViewController().getModel().getLocation().getResolvedId();

		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		String locationName = info.getName();


		String subject = Localizer.get("YoWindow Report") + " " + version + (Host.getInstance().getHostManager().getPurchases().isFullAccess() ? "f" : "u") +
				" " + android.os.Build.MANUFACTURER + "," + android.os.Build.MODEL + " A" + android.os.Build.VERSION.RELEASE +
				" " + locationId +
				" " + locationName;
		// Unlike sendReport, the support subject adds provider and station ids and puts the server
		// name before the suffixes.
		if (info.getCurrentProviderId() != null) {
			subject += " current=" + info.getCurrentProviderId();
		}
		if (info.getStationInfo() != null) {
			subject += " station=" + info.getStationInfo().getId();
		}
		subject += " " + YoServer.geti().getServerName();
		if (isInstalledOnSdCard()) subject += " SD";
		if (!(FeatureFlags.isNotificationEnabled() && FeatureFlags.isStatusBarIconEnabled())) {
			subject += " !t";
		}
		String landscape = info.getLandscapeString();
		if (landscape != null && !StringUtil.equals(landscape, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscape);
			subject += " " + (landscapeInfo != null ? landscapeInfo.getName() : "picture landscape");
		}
		LocationManager man = Host.getInstance().getHostManager().getLocationManager();
		if (man.isGeoLocationEnabled()) {
			GeoLocationInfo geoLocationInfo = man.getGeoLocationInfo();
			subject += " " + String.format(Locale.US, "%.4f", geoLocationInfo.getLatitude()) + "," + String.format(Locale.US, "%.4f", geoLocationInfo.getLongitude());
		}

        String reportText = Localizer.get("YoWindow Weather") + "\n";
        reportText += Localizer.get("What exactly went wrong?") + " " + Localizer.get("We need a maximum of details.") + "\n";
        String language = Localizer.getLanguage();
        language = Localizer.normalizeLanguage(language);
        // Example: a normalized language of "de" adds the line naming the supported languages;
        // "en" and "ru" do not.
        if (!StringUtil.equals(language, "en") && !StringUtil.equals(language, "ru")) reportText += "We speak English and Russian.\n";
        reportText += "\n";

		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app-maker.example"});
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_TEXT, reportText );

		try {
			startActivity(Intent.createChooser(email, Localizer.get("Send mail") + "..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();

		}
	}

	private void cleanPictureFiles() {
		LocationManager man = Host.getInstance().getHostManager().getLocationManager();
		// Collects every landscape id beginning with "picture." still referenced by the
		// geolocation, its location or any listed location, then deletes stored pictures that
		// match none.
		HashSet<String> pictureIds = new HashSet<String>();

		GeoLocationInfo geoLocationInfo;
        synchronized (man) {
            geoLocationInfo = man.getGeoLocationInfo();
        }

        String landscape = geoLocationInfo.getLandscape();
        // indexOf equal to 0 means the id starts with the prefix.
        if (landscape != null && landscape.indexOf("picture.") == 0) {
            pictureIds.add(landscape);
        }
        String locationId = geoLocationInfo.getLocationId();
        if (locationId != null) {
            LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
            if (locationInfo != null) {
                // Without a LocationInfo, the geolocation's own landscape is checked again.
                landscape = locationInfo.getLandscapeString();
            }
            if (landscape != null && landscape.indexOf("picture.") == 0) {
                pictureIds.add(landscape);
            }
        }

		ArrayList<String> ids = man.getIds();
		int n = ids.size();
		for (int i = 0; i < n; i++) {
			String id = ids.get(i);
			// Each id in the manager's list is expected to have a LocationInfo.
			landscape = LocationInfoCollection.geti().get(id).getLandscapeString();
			if (landscape != null && landscape.indexOf("picture.") == 0) {
				pictureIds.add(landscape);
			}
		}

		String path = Environment.getExternalStorageDirectory() + "/" + AppConstants.storageDirName;
		File folder = new File(path);
		File[] files = folder.listFiles();
		if (files != null) {
			for(File f: files) {
				String fileName = f.getName();
                // File names map back to landscape ids. Example: "abc.jpg" becomes
                // "picture.abc.jpg" and is deleted unless some location uses it.
                String id = "picture." + fileName;
				boolean isSeen  = pictureIds.contains(id);
				Log2.info("picture file: " + fileName+ ", seen=" + isSeen);
				if (!isSeen) {
					AppConfig.deletePicture(id);
				}
			}
		}
	}

	public void updateSystemUi() {
        // Main thread only; any other thread throws.
        if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        boolean full = AppSettings.isFullscreen() || Log2.forceFullscreen;
        applySystemUi (full);

		// Low-profile mode overwrites the flags set just above with SYSTEM_UI_FLAG_FULLSCREEN
		// alone.
		if (Log2.lowProfile) {
			contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	private void applySystemUi(boolean isFullscreen) {
		// From API 19 fullscreen is done with view visibility flags; below it, only the window
		// flags are toggled.
		if (Build.VERSION.SDK_INT >= 19) {
            applySystemUiKitKat(isFullscreen);
		} else {
            if (isFullscreen) {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // As in hideSplash, this setFlags call clears FORCE_NOT_FULLSCREEN, since the mask
                // and the flag are different bits.
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
	}

    @TargetApi(19)
    private void applySystemUiKitKat(boolean isFullscreen) {
        final int flagNavigationLock = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        int flag = 0;
        // Example: immersive off and fullscreen on gives all five flags; immersive on and
        // fullscreen off gives 0, so the bars show.
        if (AppSettings.isImmersiveMode() == false) {
            flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (isFullscreen) {
            flag |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flag |= flagNavigationLock;
        }
		contentLayout.setSystemUiVisibility(flag);
	}
	
	private EventListener onDelayTimerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateSystemUi();
		}
		
	}; 
	
	private EventListener onHomeMissingListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
            // Posted to the main thread because both branches start activities. A null home id is
            // treated as a first launch and opens the home search; otherwise the organizer opens.
            Platform.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    String homeId = Host.getInstance().getHostManager().getLocationManager().getHomeId();
                    boolean isFirstLaunch = homeId == null;
                    if (isFirstLaunch) {
                        openLocationSearch(null, true);
                        return;
                    }
                    openLocationOrganizer();
                }
            });
		}
	};

    public void showTips() {
        getAppViewController().threadController.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the controller thread, so a pause that arrives before this runs
                // suppresses the tips.
                if (isPaused()) return;
                getAppViewController().getScreenManager().getTipsController().show();
            }
        });
    }

    public void showEasterEggWelcome(final Runnable onDismiss) {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("eggHunt").setAction("welcome").build());
		EggHuntModel model = getAppViewController().getAppView().mainScreen.stage.getStageModel().eggHuntModel;
        // The welcome is marked seen and saved before the dialog appears.
        model.welcomeSeen = true;
		EggHuntSettings.save(model);

        String title = Localizer.get("Easter egg hunt");
        String message = Localizer.format("Try to find {0} eggs we have hidden in YoWindow", new String[]{"10"});
        LayoutInflater inflater = LayoutInflater.from(getMainActivity());

        View layout = inflater.inflate(R.layout.new_feature_dialog_layout, null);
        // Builds the support-library dialog with the controller's context; a tap on the image also
        // dismisses it.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getAppViewController().getContext());
        builder
                .setView(layout)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        final Dialog dialog = builder.create();

        ImageView image = layout.findViewById(R.id.image);
        image.setImageDrawable(ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.easter_egg_preview_640, null));
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Only the button, the image or back close it; a touch outside does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismiss != null) onDismiss.run();
            }
        });
        dialog.show();
    }

    /**
     * Tells if the app is installed on external storage
     */
    public boolean isInstalledOnSdCard() {
        boolean out = false;
        try {
            int flags = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).applicationInfo.flags;
            // Tests the FLAG_EXTERNAL_STORAGE bit of the installed application; a lookup failure
            // gives false.
            out = (flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.info(e);
        }
        return out;
    }

    private void showFullVersionDialog(boolean full) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String text = full ? Localizer.get("Full Version privilege granted.") + "\n" + Localizer.get("Advertising removed, no limitations.") : Localizer.get("Unexpected code");
        builder.setMessage(text);
		builder.setTitle("YoWindow");
		AlertDialog d = builder.create();
		// Dismissal reapplies the system UI flags, which the dialog may have disturbed.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface paramDialogInterface) {
				updateSystemUi();
			}
		});
        d.show();
	}

    @Override
    public MainActivity getMainActivity() {
        return ((MainActivity)getActivity());
    }

    public AppController getAppViewController() {
        return appViewController;
    }

	public LocationModels getLocationModel() {
		return getAppViewController().getModel();
	}

	private class RedeemListener implements com.b.a.e, com.b.a.f {

		@Override
		public void a(m offer) {
            Log2.info("onRedeemAutomaticOffer()");
			boolean full = false;
			// Any feature whose reference is "UNLIMITED" counts as full access.
			for (com.b.a.k feature: offer.c()) {
				String featureRef = feature.b();
				Log2.info("onRedeemAutomaticOffer(), featureRef=" + featureRef + ", value=" + feature.a());
				if ("UNLIMITED".equals(featureRef)){
					full = true;
				}
			}
			PurchaseManager pm = Host.getInstance().getHostManager().getPurchases();
			// Only the first grant sets the purchase and shows the reward; an offer that arrives
			// after the purchase is already set shows nothing.
			if (!pm.isUnlimitedPurchased() && full) {
				pm.setUnlimitedPurchased(true);

				String rewardText = (String)offer.b().get("reward_message");
				showRewardDialog(rewardText);
			}
		}

        private void showRewardDialog(String rewardText) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String message = Localizer.get("Full Version privilege granted.") + "\n";
            // A reward message, when present, goes above the standard text.
            if (rewardText != null) message = rewardText + "\n" + message;
			builder.setMessage(message);
			builder.setTitle("YoWindow");
			AlertDialog d = builder.create();
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface paramDialogInterface) {
					updateSystemUi();
				}
			});
            d.show();
        }

        @Override
		public void a(String code) {
			Log2.info("onURLWithCodeFound(), code=" + code);
		}

		@Override
		public void a(String code, m offer) {
			Log2.info("onURLCodeSuccess(), code=" + code + ", offer=" + offer);
			boolean full = false;
			for (com.b.a.k feature: offer.c()) {
				String featureRef = feature.b();
				Log2.info("featureRef=" +featureRef +", value=" +feature.a());
				if ("UNLIMITED".equals(featureRef)) full = true;
			}
			// Unlike the automatic offer, this sets the purchase even if it was already set, and
			// always shows a dialog: granted text when full, otherwise the unexpected-code text.
			if (full) Host.getInstance().getHostManager().getPurchases().setUnlimitedPurchased(true);

			showFullVersionDialog(full);
		}

		@Override
		public void a(String code, com.b.a.j reason, com.b.a.g error) {
			Log2.info("onURLCodeUnlockFailed(), code=" + code + ", reason=" + reason);
			// A failed code shows the same dialog as a code without the unlimited feature.
			showFullVersionDialog(false);
		}
	}

    /**
     * Immutable holder for one activity result delayed until startApp.
     */
    public class PendingActivityResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent data) {
            super();
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }

    }


    /**
     * Handles Play services connection failures reported by the geolocation monitor.
     */
    private class PlayServicesErrorHandler implements HostGeoLocationMonitor.GeoLocationListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // This store build ignores Play services failures.
            if (BuildInfo.store == AppConfig.Store.AMAZON) {
                return;
            }

            if (result.hasResolution()) {
                try {
                    // The resolution runs under request code 6, which handleActivityResult passes
                    // to its default case.
                    result.startResolutionForResult(getActivity(), 6);
                }
                catch (IntentSender.SendIntentException e) {
                    Log2.info(e);
                }
            }
            else {
                connectionErrorCode = result.getErrorCode();
                // An error with no resolution is stored; it is shown now if the fragment is
                // running, otherwise by onResumeUi.
                if (paused == false) {
                    show();
                }
            }
        }

        public void show() {
            // Shown once, then cleared (existing comment). Below Honeycomb the code is only
            // logged.
            if (connectionErrorCode != -1) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    showErrorDialog (connectionErrorCode);
                }
                else {
                    Log2.warn("error code=" + connectionErrorCode);
                }
                // Shown once; a later resume shows only a new error.
                connectionErrorCode = -1;
            }
        }

        private void showErrorDialog(int code) {
            // getErrorDialog can return null, and then nothing is shown; otherwise the dialog is
            // wrapped in a fragment held by the activity's fragment manager.
            Dialog d = GooglePlayServicesUtil.getErrorDialog(code, getActivity(), 6);
            if (d == null) return;
            SupportErrorDialogFragment errorDialog = SupportErrorDialogFragment.newInstance(d);

            errorDialog.show(getMainActivity().getSupportFragmentManager(), "tag");
        }
    }

}
