/*
 * A live wallpaper service whose engine draws a Pixi stage through a GL renderer. onCreate builds
 * the renderer and StageHolder, and the first surface creation runs setUpStage, which builds the
 * models, wait screen, stage view and host session and then posts startLoading. startLoading fills
 * a CompositeTask with UI preload, landscape (directly or after geolocation), textures and host
 * init. When that finishes, loadFinishListener attaches the UI and fonts on the GL queue and
 * starts updates. The flags paused, destroyed and surfaceReady gate the lifecycle, offset and
 * command callbacks, and onDestroy disposes everything in a fixed order.
 */
package yo.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.LibContext;
import rs.lib.Log2;
import rs.lib.Screen;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GlWallpaperService;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;
import rs.lib.pixi.UiLayer;
import rs.lib.render.RenderContext;
import rs.lib.sound.SoundPlayer;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.callback.OnFinishCallback;
import rs.lib.thread.GlThreadController;
import rs.lib.thread.ThreadSupport;
import rs.lib.ui.UiLoadTask;

import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.settings.storage.AppOptions;
import yo.host.ui.FontStyles;
import yo.host.ui.HostSession;
import yo.host.ui.HostSessionSetup;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.wallpaper.model.SettingsModel;
import yo.wallpaper.model.prefs.WallpaperPrefs;
import yo.wallpaper.view.GlStageView;
import yo.wallpaper.view.SimpleStageView;
import yo.wallpaper.view.StageHolder;
import yo.wallpaper.view.StageView;
import yo.wallpaper.view.WallpaperHostSession;

public class Wallpaper extends GlWallpaperService {

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return createEngine();
	}

	/**
	 * onCreateEngine delegates here, so overriding this method changes the engine type the service
	 * hands out.
	 */
	public Wallpaper.WallpaperEngine createEngine() {
		return new Wallpaper.WallpaperEngine();
	}

	public class WallpaperEngine extends GlWallpaperService.GlEngine
	{

		/**
		 * The model of the wallpaper
		 */
		private SettingsModel settingsModel;
		/**
		 * Built in onCreate; create() runs later in setUpStage, and it is disposed and nulled in
		 * onDestroy.
		 */
		private HostController hostController;
		private StageHolder stageHolder;
		private SoundPlayer soundPlayer;
		/**
		 * The surface can be created more than once; the null check on settingsModel runs
		 * setUpStage only on the first creation, and a later creation makes the surface ready again.
		 */
		private EventListener renderListener = new EventListener() {

			@Override
			public void onEvent(Event event) {
				if (settingsModel == null) {
					setUpStage();
				}
				else surfaceReady = true;
			}
		};
		/**
		 * Set in startLoading, released and nulled once the UI has been attached.
		 */
		private UiPreloadTask preloadTask;
		/**
		 * Exists from startLoading until loading finishes or the engine is destroyed;
		 * loadLandscape adds to it, so it must be non-null then.
		 */
		private CompositeTask loadQueue;
		/**
		 * Holds loadQueue open until the landscape task's finish callback calls done() and clears
		 * it.
		 */
		private ManualTask loadingTask;
		/**
		 * Handed to hostSession.start in startUpdates.
		 */
		public LandscapeLoadTask landscapeTask;
		private HostSession hostSession;
		private boolean destroyed = false;

		/**
		 * Whether the surface is ready for offset updates (set once loading has started and again when the surface is created anew, cleared when the surface is destroyed)
		 */
		private boolean surfaceReady = false;

		private boolean paused = false;

		/**
		 * Queue for work that must run with the GL renderer; created in onCreate, disposed and
		 * nulled in onDestroy.
		 */
		public GlThreadController runQueue;

		private YoLibrary yoLibrary;


		/**
		 * Used only when no home location exists: stores the detected location, invalidates
		 * options, and then loads the home landscape into the still-running loadQueue.
		 */
		EventListener geoLocationListener = new EventListener() {
			public void onEvent(Event e) {
				GeoLocationRequestTask task = (GeoLocationRequestTask)((TaskEvent)e).getTask();
				Host.getInstance().getHostManager().getLocationManager().addFirstAutoDetectedLocation(task.locationInfo);
				AppOptions.getMainThreadInstance().invalidate();
				loadLandscape(Location.ID_HOME);
			}
		};

		private OnFinishCallback loadFinishListener = new OnFinishCallback() {
			public void onFinish(TaskEvent event) {

				Tracker tracker = Host.getInstance().getTracker();
				// Analytics go out before the cancel check, so they are sent even for a load
				// cancelled by onDestroy.
				tracker.send(new HitBuilders.EventBuilder().setCategory("wallpaper").setAction("full_screen").setLabel(Boolean.toString(!WallpaperPrefs.isFullScreenDisabled())).build());
				tracker.send(new HitBuilders.EventBuilder().setCategory("wallpaper").setAction("dark_glass").setLabel(Boolean.toString(WallpaperPrefs.isDarkGlass())).build());

				if(event.getTask().isCancelled()) return;

				runQueue.queue(new Runnable() {

					public void run() {
						// Runs on the GL queue: hands the preloaded UI atlas to the library and
						// the UI manager, then drops the preload task and the queue.
						yoLibrary.uiAtlas = preloadTask.getUiTask();
						UiLayer ui = stageHolder.renderer.getUiLayer();
						UiLoadTask task = preloadTask.getUiTask();
						Stage.getInstance().getUiManager().attach(ui, task);
						loadQueue.remove(preloadTask);
						preloadTask.releaseUiLoadTask();
						preloadTask = null;
						loadQueue = null;
                        RenderContext renderContext = stageHolder.getStage().getRenderContext();

                        // Fonts are built from the stage's render context and shared with the wait
                        // screen; onDestroy disposes them only if they exist, since a load that
                        // never finishes creates none.
                        FontStyles styles = new FontStyles(renderContext);
                        renderContext.fontStyles = styles;
                        WaitScreen waitScreen = stageHolder.waitScreen;
                        waitScreen.mediumFontStyle = styles.getMediumFontStyle();
                        waitScreen.smallFontStyle = styles.getSmallFontStyle();
                        waitScreen.temperatureFontStyle = styles.getTemperatureFontStyle();

						// Runs last, after the UI and fonts are in place.
						startUpdates();
					}
				});
			}
		};


		public WallpaperEngine()
		{
			super();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			Host host = Host.getInstance();
			// With a host error all setup is skipped, leaving hostController, runQueue and
			// stageHolder null; several callbacks check host.error or null before use.
			if (host.error != null) return;
			host.trackWallpaperLaunch();
			hostController = new HostController(this);
			runQueue = new GlThreadController(this);
			// The GLES 2 context version is set before setRenderer.
			setEglContextClientVersion(2);
			PixiRenderer renderer = new PixiRenderer(runQueue, "wallpaper");
			renderer.setFps(30);
			renderer.debugMode = Log2.rendererDebugMode;
			// This listener drives the one-time setUpStage on the first surface creation.
			renderer.onSurfaceCreated.add(this.renderListener);
			stageHolder = new StageHolder();
			stageHolder.engine = this;
			stageHolder.renderer = renderer;
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (runQueue != null) {
				runQueue.setDisposing(true);
			}
			// destroyed stops the posted startLoading runnable and onPause; paused makes
			// onOffsetsChanged return early.
			destroyed = true;
			paused = true;
			Host host = Host.getInstance();
			if (host.error != null) return;
			if (loadQueue != null) {
				loadQueue.cancel();
			}
			host.resetWallpaperTracking();

			if (stageHolder != null) {
				// Removing the listener keeps a late surface creation from reaching setUpStage or
				// surfaceReady.
				stageHolder.renderer.onSurfaceCreated.remove(this.renderListener);
			}
			if (loadQueue != null && loadQueue.isRunning()) {
				loadQueue.cancel();
			}

			loadQueue = null;

            if (hostSession != null) {
				hostSession.dispose();
				hostSession = null;
			}

			if (hostController != null) {
				hostController.dispose();
				hostController = null;
			}
			if (stageHolder.getStage() != null) {
                RenderContext renderContext = stageHolder.getStage().getRenderContext();
		        if (renderContext.fontStyles != null) {
					renderContext.fontStyles.dispose();
					renderContext.fontStyles = null;
                }
			}
			if (yoLibrary != null) {
				yoLibrary.dispose();
				yoLibrary = null;
			}
			if (stageHolder != null) {
				stageHolder.dispose();
				stageHolder = null;
			}
			if (settingsModel != null) {
				settingsModel.dispose();
				settingsModel = null;
			}
			if (runQueue != null) {
				runQueue.dispose();
				runQueue = null;
			}
		}

		/**
		 * Called once per engine, on the first surface creation while settingsModel is still null.
		 */
		private void setUpStage() {
			// Runs on whichever thread fires onSurfaceCreated, and that thread is passed to
			// YoLibrary.create.
			yoLibrary = YoLibrary.create(Thread.currentThread());
			stageHolder.getStage().getRenderContext().setScreenMetrics(Screen.getMetrics());

			// A non-null settingsModel marks setup as done for renderListener.
			settingsModel = new SettingsModel();
			settingsModel.getMomentModel().day.setDebugSeasonId(Host.getInstance().debugSeasonId);
			settingsModel.getMomentModel().weatherController.setDebugWeather(Host.getInstance().debugWeather);
			// hostController is created before the session setup is processed, and onStageCreated
			// is called only after the stage view and wait screen are attached.
			hostController.create();
			HostSessionSetup setup = new HostSessionSetup(stageHolder.renderer);
			setup.name = "Wallpaper";
			hostController.getSetupProcessor().process(setup);
			WaitScreen waitScreen = setup.getWaitScreen();

			Stage wallpaperStage = stageHolder.getStage();
			wallpaperStage.name = "Wallpaper stage";
			StageView stageView;
			// A GL stage view is used only when Screen.glSupported; otherwise a simple one is
			// used.
			if(Screen.glSupported) {
				stageView = new GlStageView(this);
			} else {
				stageView = new SimpleStageView(this);
			}
			wallpaperStage.addChild(stageView);
			stageHolder.stageView = stageView;

			// Added after the stage view, so it comes later in the stage's child order.
			wallpaperStage.addChild(waitScreen);
			waitScreen.setVisible(true);
			stageHolder.waitScreen = waitScreen;
			soundPlayer = new SoundPlayer(getWallpaperContext(), "sound");
			stageHolder.renderer.setSoundPlayer(soundPlayer);
			hostController.onStageCreated();
			hostSession = new WallpaperHostSession(this);
			YoStage stage = hostSession.getStage();
			// startLoading and loadLandscape read this YoStage through
			// stageHolder.stageView.stage.
			stageHolder.stageView.stage = stage;

			if (Log2.debug)
			{
				setDebugFlags(3);
			}
			wallpaperStage.setBackgroundColor(0);
			// Loading is started on the main thread. The engine may be destroyed before this runs,
			// hence the destroyed check. surfaceReady is first set only after loadQueue exists, so
			// offset changes are ignored until then.
			LibContext.getInstance().threadController.post(new Runnable() {

				public void run()
				{
					if (destroyed) {
						Log2.error("Wallpaper.onSurfaceCreated(), Wallpaper is already destroyed, skipped");
						return;
					}
					startLoading();
					surfaceReady = true;
				}
			});
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Offset updates are ignored until renderListener sees the surface created again.
			surfaceReady = false;
		}

		private void startLoading() {
			PixiRenderer renderer = stageHolder.renderer;
			// Fails fast if the renderer is missing.
			if (renderer == null) throw new RuntimeException("PixiRenderer is null");
			Host host = Host.getInstance();
			this.loadQueue = new CompositeTask();

			this.preloadTask = new UiPreloadTask(renderer);
			// The preload and init tasks join the queue only if they are not already finished, so
			// a finished one does not hold the queue.
			if (!this.preloadTask.isFinished()) {
				this.loadQueue.add(preloadTask);
			}

			// A known home id loads the landscape at once; otherwise a geolocation request runs
			// first and its listener starts the landscape load.
			if (host.getHostManager().getLocationManager().getHomeId() != null) {
				loadLandscape(Location.ID_HOME);
			}
			else {
				GeoLocationMonitor glm = Host.getInstance().getHostManager().getLocationManager().getGeoLocationMonitor();
				GeoLocationRequestTask geoLocationTask = new GeoLocationRequestTask(glm);
				geoLocationTask.onFinishSignal.add(this.geoLocationListener);
				this.loadQueue.add(geoLocationTask, true);
			}

			YoStage stage = stageHolder.stageView.stage;

			this.loadQueue.add(stage.getTextures().requestLoadTask());

			Task initTask = host.getInitTask();
			if (!initTask.isFinished()) {
				this.loadQueue.add(initTask);
			}

			// The callback is set before start() so that a fast finish still reaches it.
			this.loadQueue.onFinishCallback = this.loadFinishListener;
			loadQueue.start();
		}

		/**
		 * The ManualTask is added to loadQueue at once, before the GL-thread work creates the real
		 * landscape task, so the queue cannot finish before the landscape is loaded.
		 */
		private void loadLandscape(final String locationId) {
			loadingTask = new ManualTask();
			loadQueue.add(loadingTask);
			runQueue.queue(new Runnable() {

				public void run() {
					settingsModel.getLocation().setLocationId(locationId);
					ThreadSupport.getInstance().prepare();
					YoStage stage = stageHolder.stageView.stage;
					// Precedence: the saved preference, then the location's landscape string, then
					// "com.yowindow.village"; for example, no preference and no LocationInfo for
					// the resolved id gives the village.
					String landscapeId = WallpaperPrefs.getLandscapeId();
					if (landscapeId == null)
					{
						String resolvedId = settingsModel.getLocation().resolveId(locationId);
						LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
						landscapeId = (info != null) && (info.getLandscapeString() != null) ? info.getLandscapeString() : "com.yowindow.village";
					}
			LandscapeLoadTask task = Host.getInstance().createLandscapeLoadTask(stage, landscapeId);
			task.onFinishCallback = new OnFinishCallback() {

						public void onFinish(TaskEvent event)
						{
							// done() is posted back through the thread controller that started the
							// loading, not run on the landscape task's thread.
							LibContext.getInstance().threadController.post(new Runnable() {

								public void run() {
									loadingTask.done();
									loadingTask = null;
								}
							});

						}
					};
					WaitScreen waitScreen = stageHolder.waitScreen;
					ProgressWaitPage progressPage = waitScreen.getProgressPage();
					if (progressPage != null) {
						progressPage.setLocationId(locationId);
					}
					landscapeTask = task;
					task.start();
				}


			});
		}

		/**
		 * Auto-update of current and forecast weather is switched on unless
		 * Log2.autoUpdateDisabled is set.
		 */
		private void startUpdates() {
			LocationWeather weather = settingsModel.getLocation().weather;
			if (!Log2.autoUpdateDisabled) {
				weather.current.setAutoUpdate(true);
				weather.forecast.setAutoUpdate(true);
			}
			hostSession.start(landscapeTask);
			hostController.onLoaded();
		}

		@Override
		public void onPause() {
			Log2.info("Wallpaper.onPause(), thread=" + Thread.currentThread());
			// Idempotent: a destroyed or already paused engine returns without notifying the host.
			if (this.destroyed) {
				Log2.error("Wallpaper.Engine.onPause(), the engine is already destroyed");
				return;
			}
			if (this.paused) {
				Log2.info("Wallpaper.onPause(), already paused, skipped");
				return;
			}
			this.paused = true;
			if (hostController != null) {
				hostController.onPause();
			}
			Host.getInstance().onPause();
		}

		@Override
		public void onResume() {
			Log2.info("Wallpaper.onResume(), thread=" + Thread.currentThread());

			// paused starts false, so an onResume that comes before any onPause is skipped.
			if (!this.paused) {
				Log2.info("Wallpaper.onResume(), already resumed, skipped");
				return;
			}

			paused = false;

			if (this.hostController != null) {
				this.hostController.onResume();
			}
			Host.getInstance().onResume();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (Host.getInstance().error != null) return;
			if (visible) {
				requestRender();
			}

		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

			// Offsets are dropped while paused, before the surface is ready, and after teardown.
			if (paused) return;

			if (!surfaceReady) return;

			if (stageHolder == null) return;

			runQueue.queue(new Runnable() {

				public void run() {
					 Landscape landscape = stageHolder.stageView.stage.getLandscape();
					 if (landscape == null) return;
					 // A locked scroll pins the landscape at the center (0.5); otherwise the
					 // launcher's xOffset, from 0 to 1, is used, so 0.25 scrolls a quarter of the
					 // way.
					 landscape.setScrollXRatio(WallpaperPrefs.isScrollLocked() ? 0.5F : xOffset);
					 stageHolder.stageView.invalidate();
					 stageHolder.stageView.apply();
					 requestRender();
				}
			});
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}

		@Override
		public Bundle onCommand(String action, final int x, final int y, final int z, Bundle extras, boolean resultRequested) {
			// A tap command is replayed on the GL queue as a down and an up event at the same
			// point and time.
			if (android.app.WallpaperManager.COMMAND_TAP.equals(action) && runQueue != null) {

				runQueue.queue(new Runnable() {

					public void run() {
						if (getStageHolder().getStage() != null) {
							long time = System.currentTimeMillis();
							MotionEvent event = createTouchEvent(MotionEvent.ACTION_DOWN, x, y, time);
							getStageHolder().getStage().handleTouchEvent(event, time);
							event.recycle();
							event = createTouchEvent(MotionEvent.ACTION_UP, x, y, time);
							getStageHolder().getStage().handleTouchEvent(event, time);
							event.recycle();
						}
					}
				});
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		private MotionEvent createTouchEvent(int action, int x, int y, long time) {
			// Uses meta state 0; each obtained event is recycled by the caller after it is
			// handled.
			return MotionEvent.obtain(time, time, action, x, y, 0);
		}

		public SettingsModel getSettingsModel() {
			return this.settingsModel;
		}

		public HostController getHostController() {
			return this.hostController;
		}

		public StageHolder getStageHolder() {
			return this.stageHolder;
		}

		public SoundPlayer getSoundPlayer() {
			return this.soundPlayer;
		}

		public boolean isPaused() {
			return paused;
		}

		public Context getWallpaperContext() {
			return Wallpaper.this;
		}

		public HostSession getHostSession() {
			return hostSession;
		}
	}
}
