/*
 * Shows a landscape photo over a GL-rendered sky stage in one of two modes read from the
 * "preview_mode" argument. Mode 1 turns horizontal drags into an hour of day and tints the photo
 * with the stage's ambient light. Mode 2 shows the photo with its masked area cut out and lets the
 * user set the horizon level. setupViews starts a task queue holding a stage task, finished once
 * the GL view's preload event has built the stage, and a bitmap task, finished by setPreviewPhoto.
 * When that queue finishes, onPreloadFinished attaches the stage on the GL thread and sets
 * stageLoaded, after which refreshSky pushes the horizon row into the landscape.
 */
package yo.lib.skyeraser.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.LibContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.DisplayStage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;
import rs.lib.task.ManualTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskQueue;
import rs.lib.task.callback.OnFinishCallback;

import yo.lib.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.skyeraser.EraserGLView;
import yo.lib.skyeraser.data.loader.PhotoDataLoader;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.view.PreviewPhotoView;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;

public class LandscapePreviewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.ResizeListener {
    private View container;
    private PreviewPhotoView photoView;
    private EraserGLView eraserView;
    private TaskQueue loadQueue;
    private ViewGroup previewContainer;
    private ManualTask stageLoadTask;
    /**
     * Reusable (x, y) buffer that getHorizonY maps through the photo matrix, avoiding an
     * allocation on each call.
     */
    private float[] horizonPoints = new float[2];
    private ManualTask bitmapTask;
    private ViewGroup guideSection;
    /**
     * Stays 0 until onPhotoLoaded picks the forward or accept menu in mode 2; while it is 0,
     * onCreateOptionsMenu inflates the empty menu.
     */
    private int menuRes;
    /**
     * Fired through the eraser view's event dispatcher; it builds the location, moment model and
     * YoStage on the GL renderer that onPreloadFinished later attaches.
     */
    private EventListener preloadListener = new EventListener() {
        public void onEvent(Event e) {
            LandscapePreviewFragment.this.location = new Location(LandscapePreviewFragment.this.locationManager, "dummy");
            LandscapePreviewFragment.this.location.setLocationId("498817");
            LandscapePreviewFragment.this.momentModel = new MomentModel(LandscapePreviewFragment.this.location, "Main moment model");
            LandscapePreviewFragment.this.stage = new YoStage(LandscapePreviewFragment.this.momentModel, LandscapePreviewFragment.this.eraserView.renderer, null);
            LibContext.getInstance().threadController.post(new Runnable() {
                public void run() {
                    // The texture load task is queued before stageLoadTask is marked done, so it
                    // is already in the queue when the stage task completes.
                    LandscapePreviewFragment.this.loadQueue.add(LandscapePreviewFragment.this.stage.getTextures().requestLoadTask());
                    LandscapePreviewFragment.this.stageLoadTask.done();
                }
            });
        }
    };
    private OnFinishCallback loadFinishListener = new OnFinishCallback() {
        public void onFinish(TaskEvent event) {
            // The queue's finish callback may arrive on another thread, and onPreloadFinished
            // works on the renderer's display stage, so it is posted to the eraser view's thread.
            LandscapePreviewFragment.this.eraserView.getThreadController().post(new Runnable() {
                public void run() {
                    LandscapePreviewFragment.this.onPreloadFinished();
                    LandscapePreviewFragment.this.refreshSky();
                }
            });
        }
    };
    private EventListener boundsListener = new EventListener() {
        public void onEvent(Event event) {
            // Registered on the renderer's onResize in onPreloadFinished, so the stage bounds
            // follow GL surface size changes.
            LandscapePreviewFragment.this.updateSkyBounds();
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Attached only in mode 1, which is also the only mode that creates gestureDetector.
            return LandscapePreviewFragment.this.gestureDetector.onTouchEvent(motionEvent);
        }
    };
    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener scrollListener = new GestureDetector.SimpleOnGestureListener() {

        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps GestureDetector receiving the gesture, which it needs
            // in order to report onScroll.
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling across the whole photo width moves the time of day by 24 hours
            float diffXHors = -distanceX / LandscapePreviewFragment.this.pixelsPerHour;
            // distanceX is the previous x minus the new x, so a drag to the right adds hours: with
            // a 960 px photo, pixelsPerHour is 40, and an 80 px drag right gives distanceX -80 and
            // +2 hours.
            LandscapePreviewFragment.this.localHour += diffXHors;
            // Java's % keeps the sign of the dividend, hence the +24 before the second %: 24.5
            // becomes 0.5, and -0.5 becomes ((-0.5 % 24) + 24) % 24 = 23.5.
            LandscapePreviewFragment.this.localHour = ((LandscapePreviewFragment.this.localHour % 24) + 24) % 24;
            // Until the GL preload event has built the stage, the hour is only kept.
            if (LandscapePreviewFragment.this.stage == null) {
                return true;
            }
            // The moment and stage models are changed on the stage's own thread; only the
            // resulting color is handed back to the UI thread.
            LandscapePreviewFragment.this.stage.getThreadController().post(new Runnable() {
                public void run() {
                    MomentModel momentModel = LandscapePreviewFragment.this.stage.getStageModel().momentModel;
                    LandscapePreviewFragment.this.stage.getStageModel().moment.setLocalRealHour(LandscapePreviewFragment.this.localHour);
                    momentModel.apply();
                    LandscapePreviewFragment.this.stage.getStageModel().apply();
                    // Read only after both apply calls, so the color reflects the new hour.
                    final int color = LandscapePreviewFragment.this.stage.getStageModel().light.getAmbientLightColor();
                    Activity activity = LandscapePreviewFragment.this.getActivity();
                    // By the time the stage thread runs, the fragment may be detached and have no
                    // activity to post to.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A LightingColorFilter with add 0 multiplies each RGB channel of the
                            // photo by the ambient color's channel, so darker light darkens the
                            // photo.
                            photoView.setColorFilter(new LightingColorFilter(color, 0));
                        }
                    });
                }
            });
            return true;
        }
    };
    private Bitmap photo;
    private MomentModel momentModel;
    private LocationManager locationManager;
    private Location location;
    private YoStage stage;
    /**
     * 1 is the time-of-day preview and 2 is horizon editing; setupViews overwrites it from the
     * arguments.
     */
    private int previewMode = 1;
    private boolean acceptPending;
    /**
     * -1 means the user never scrolled, because wrapped values always lie in [0, 24); onDestroy
     * reports this as the "preview_scrolled" label.
     */
    private float localHour = -1;
    private Handler handler = new Handler();
    private boolean stageLoaded;
    /**
     * Photo width divided by 24, set in setPreviewPhoto.
     */
    private float pixelsPerHour;

    @Override
    protected String getTitle() {
        return 2 == this.previewMode ? Localizer.get("Horizon Level") : Localizer.get("Preview");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.preview_layout, container, false);
        this.guideSection = root.findViewById(R.id.guide_section);
        this.setupViews(root);

        return root;
    }

    @Override
    public void onDestroy() {
        if (this.photo != null) {
            this.photo.recycle();
            this.photo = null;
        }

        // Reports whether the user ever dragged the hour, based on localHour still being -1.
        LibContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("preview_scrolled").setLabel(this.localHour != -1 ? "yes" : "no").build());
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that items inflated for another screen do not stay next to this one's.
        menu.clear();

        if (2 == this.previewMode && this.menuRes > 0) {
            inflater.inflate(this.menuRes, menu);
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            this.getActionListener().onStepSelected(2);
            return true;
        }
        if (item.getItemId() == R.id.accept) {
            this.checkStoragePermissionAndSave(true);
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    private void setupViews(View container) {
        // Mode falls back to 1 when the argument is absent.
        this.previewMode = this.getArguments().getInt("preview_mode", 1);
        this.stageLoaded = false;
        Logger.log("LandscapePreviewFragment", "init: mode=%d", this.previewMode);
        Context context = this.getContext().getApplicationContext();
        // The library and bitmap manager singletons are created on first use with the application
        // context, so the fragment does not keep its activity alive through them.
        if (LibContext.getInstance() == null) {
            LibContext.init(context);
        }

        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(context);
        }

        // Kept local until every task is added and the finish callback is set, then published to
        // the field and started.
        TaskQueue loadQueue = new TaskQueue();
        this.locationManager = new LocationManager(context);
        this.eraserView = new EraserGLView(context);
        this.eraserView.eventDispatcher.add(this.preloadListener);
        ViewGroup rootGroup = container.findViewById(R.id.main_content);
        if (rootGroup != null) {
            // The GL view is attached only when the layout has a main_content group.
            rootGroup.addView(this.eraserView);
        }

        this.stageLoadTask = new ManualTask();
        loadQueue.add(this.stageLoadTask);
        this.previewContainer = container.findViewById(R.id.preview_container);
        this.container = container.findViewById(R.id.container);
        this.photoView = container.findViewById(R.id.preview_view);
        this.bitmapTask = new ManualTask();
        this.bitmapTask.setName("bitmapLoadTask");
        loadQueue.add(this.bitmapTask);
        // The bitmap task is a manual task: it stays running until setPreviewPhoto calls done.
        this.bitmapTask.start();
        // In mode 1 the photo must already have come in through setPhoto; otherwise nothing
        // finishes bitmapTask here.
        if (1 == this.previewMode && this.photo != null) {
            this.setPreviewPhoto(this.photo);
        }

        if (1 == this.previewMode) {
            this.gestureDetector = new GestureDetector(context, this.scrollListener);
            this.container.setOnTouchListener(this.touchListener);
        }

        this.loadQueue = loadQueue;
        this.loadQueue.onFinishCallback = this.loadFinishListener;
        this.loadQueue.start();
    }

    @Override
    public void onSetupComplete() {
        this.refreshSky();
        this.layoutGuide();
        this.updateMaxHorizon();
    }

    private int getHorizonY() {
        int y = -1;
        // Mode 1 takes the "horizonLevel" argument as a photo row, defaulting to the photo's
        // bottom edge, and maps it to view coordinates. For example, a matrix that scales by 0.5
        // and shifts down by 100 turns row 400 into y 300.
        if (1 == this.previewMode) {
            this.horizonPoints[0] = 0;
            this.horizonPoints[1] = this.getArguments().getInt("horizonLevel", this.photo.getHeight());
            this.photoView.getPhotoMatrix().mapPoints(this.horizonPoints);
            y = (int) this.horizonPoints[1];
        } else if (2 == this.previewMode) {
            // Mode 2 uses the drag thumb's current screen position; any other mode returns -1,
            // which makes applyHorizonLevel do nothing.
            y = (int) this.photoView.getThumbVerticalPosition();
        }

        return y;
    }

    @Override
    public void onPhotoLoaded(PhotoData data) {
        Logger.log("LandscapePreviewFragment", "onPhotoDataLoaded");
        if (2 == this.previewMode && data != null) {
            Bitmap preview = this.createPreviewBitmap(data);
            this.setPreviewPhoto(preview);
            this.showToast(this.guideSection, Localizer.get("Set horizon level"));
            this.layoutGuide();
            this.updateMaxHorizon();
            if (this.getPhotoData().hasSourceUri()) {
                this.menuRes = R.menu.sky_eraser_forward;
            } else {
                this.menuRes = R.menu.sky_eraser_accept;
            }
        }

        // Runs in both modes so the menu is rebuilt from the current menuRes.
        this.getActivity().invalidateOptionsMenu();
    }

    private void layoutGuide() {
        RectF photoRect = this.photoView.getPhotoRect();
        // Zero specs are UNSPECIFIED, so this measures the guide's natural height without a parent
        // constraint.
        this.guideSection.measure(0, 0);
        int height = this.guideSection.getMeasuredHeight();
        // If the guide fits above the photo, it moves up to end two margins above the photo's top:
        // with top 300, height 100 and margin 16, y = 300 - 100 - 32 = 168.
        if (height < photoRect.top) {
            int margin = this.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            float y = photoRect.top - height - margin * 2;
            ViewCompat.setTranslationY(this.guideSection, y);
        } else {
            ViewCompat.setTranslationY(this.guideSection, 0);
        }
    }

    private void updateMaxHorizon() {
        int height = this.guideSection.getMeasuredHeight();
        int margin = this.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        float y = ViewCompat.getTranslationY(this.guideSection);
        // Guide height plus one margin plus its translation, for example 100 + 16 + 168 = 284 px.
        this.photoView.setMaxHorizonThreshold((int) (height + (margin + y)));
    }

    private Bitmap createPreviewBitmap(PhotoData data) {
        // ARGB_8888 cleared to TRANSPARENT starts fully transparent, so DST_OUT can leave
        // see-through pixels. The mask is drawn at the origin against a bitmap the size of the photo.
        Bitmap preview = Bitmap.createBitmap(data.previewBitmap.getWidth(), data.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        preview.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(preview);
        canvas.drawBitmap(data.previewBitmap, 0, 0, null);
        // Cut the masked area out of the photo
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // DST_OUT keeps the destination scaled by one minus the source alpha, so photo pixels
        // under opaque mask pixels become transparent and pixels under transparent ones stay.
        canvas.drawBitmap(data.bitmap, 0, 0, paint);
        return preview;
    }

    @Override
    protected boolean requiresPhotoData() {
        // The mode 1 preview works from the bitmap passed to setPhoto and never needs photo data.
        return 2 == this.previewMode ? super.requiresPhotoData() : false;
    }

    @Override
    public void onHorizonLevelChanged(float level) {
        // The level argument is not used; saveHorizonLevel reads the level from the view.
        this.saveHorizonLevel();
        this.refreshSky();
    }

    private void refreshSky() {
        // Before onPreloadFinished the stage has no landscape yet, so requests are only logged;
        // onPreloadFinished applies the horizon itself, so the current level still reaches the
        // stage.
        if (this.stageLoaded) {
            this.applyHorizonLevel();
        } else {
            Logger.log("LandscapePreviewFragment", "updateSkyHorizon: stage NOT loaded yet");
        }
    }

    private void saveHorizonLevel() {
        if (this.getPhotoData() != null) {
            PhotoData data = this.getPhotoData();
            LandscapeInfo info = data.landscapeInfo;
            float level = this.photoView.getHorizonLevel();
            // The view works on the downsampled preview, so the level is stored in full-resolution
            // rows: view level 250 with sampleSize 4 is saved as 1000.
            info.setHorizonLevel((int) (level * data.sampleSize));
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen in mode 2 persists the current thumb position into the landscape
        // info.
        if (2 == this.previewMode && this.getPhotoData() != null) {
            this.saveHorizonLevel();
            Logger.log("LandscapePreviewFragment", "onStop: level=%d", this.getPhotoData().landscapeInfo.getHorizonLevel());
        }

        super.onStop();
    }

    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The progress shown here is dismissed in onLoadFinished.
        this.showProgress();
        PhotoDataLoader loader = new PhotoDataLoader(this.getActivity());
        loader.setPhotoData(this.getDataHolder().getSourcePhoto());
        return loader;
    }

    public void onLoadFinished(Loader<Object> loader, Object data) {
        Logger.log("LandscapePreviewFragment", "onLoadFinished: ");
        PhotoData photoData = this.getPhotoData();
        // This is the inverse of saveHorizonLevel: a stored 1000 with sampleSize 4 is shown at
        // 250.
        float level = (float) photoData.landscapeInfo.getHorizonLevel() / photoData.sampleSize;
        this.photoView.setHorizonLevel(level);
        this.refreshSky();
        // The loader is destroyed once used, so it does not deliver this result again.
        this.getLoaderManager().destroyLoader(loader.getId());
        this.dismissProgress();
    }

    public void onLoaderReset(Loader<Object> loader) {
    }

    public void setPreviewPhoto(Bitmap preview) {
        Logger.log("LandscapePreviewFragment", "onPreviewReady");
        Bitmap oldPhoto = null;
        // The old bitmap is recycled only in mode 2, where each preview is created here; in mode 1
        // the bitmap comes from setPhoto and is not recycled here.
        if (this.photo != null && 1 != this.previewMode) {
            oldPhoto = this.photo;
        }

        this.photo = preview;
        this.photoView.setPhoto(this.photo);
        this.pixelsPerHour = this.photo.getWidth() / 24F;
        // Completes the bitmap half of loadQueue; the stage half completes in the preload
        // listener.
        this.bitmapTask.done();
        if (oldPhoto != null) {
            // Recycled only after the view has been given the new bitmap.
            oldPhoto.recycle();
        }

        if (2 == this.previewMode) {
            this.photoView.setHorizonLevelListener(this);
            PhotoData data = this.getPhotoData();
            float level = (float) data.landscapeInfo.getHorizonLevel() / data.sampleSize;
            this.photoView.setHorizonLevel(level);
            this.photoView.setResizeListener(this);
            // When no horizon level has been set yet, loader 1 runs, and onLoadFinished then
            // applies the level it produces.
            if (!this.getPhotoData().landscapeInfo.isHorizonLevelSet()) {
                this.getLoaderManager().restartLoader(1, null, this);
            }
        }
    }

    /**
     * Runs on the eraser view's thread once both queue tasks are done. The stage is initialised
     * and given a landscape before the horizon is applied. stageLoaded is set last, so refreshSky
     * proceeds only after all of this is done.
     */
    private void onPreloadFinished() {
        Logger.log("LandscapePreviewFragment", "glOnPreloadFinish");
        DisplayStage stageRenderer = this.eraserView.renderer.stage;
        this.stage.init();
        this.stage.selectLandscape(null);
        this.applyHorizonLevel();
        stageRenderer.addChild(this.stage);
        this.updateSkyBounds();
        stageRenderer.onResize.add(this.boundsListener);
        this.stageLoaded = true;
    }

    private void updateSkyBounds() {
        DisplayStage renderer = this.eraserView.renderer.stage;
        // A width of 0 means the GL surface has no size yet; the onResize listener calls this
        // again when it does.
        if (renderer.getWidth() != 0) {
            this.stage.setBounds(0.0F, 0.0F, renderer.getWidth(), renderer.getHeight());
        }

    }

    private void applyHorizonLevel() {
        Logger.log("LandscapePreviewFragment", "layoutSkyHorizon");
        int y = this.getHorizonY();
        // -1 comes from getHorizonY when the mode is neither 1 nor 2, and leaves the landscape
        // untouched.
        if (y != -1) {
            final Landscape landscape = this.stage.getLandscape();
            landscape.info.setHorizonLevel(y);
            // The landscape must be applied on the stage thread
            if (Thread.currentThread() != this.stage.getThreadController().getThread()) {
                this.stage.getThreadController().post(new Runnable() {
                    public void run() {
                        landscape.apply();
                    }
                });
            } else {
                landscape.apply();
            }
        }
    }

    /**
     * Must be called before the view is created for mode 1 to show the photo, since setupViews
     * reads this field.
     */
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    @Override
    public boolean handleBack() {
        // Saving on back happens only for photo data with no source URI, unsaved edits in the view
        // and save-on-exit turned on; in every other case the default back handling runs.
        if (this.getPhotoData() == null || this.getPhotoData().hasSourceUri() || !this.photoView.hasChanges() || !this.isSaveOnExit()) {
            return super.handleBack();
        }
        // Remembered so that onLandscapeUpdated navigates back after the save instead of
        // finishing.
        this.acceptPending = true;
        this.checkStoragePermissionAndSave(true);
        return true;
    }

    @Override
    protected void onLandscapeUpdated() {
        super.onLandscapeUpdated();
        if (this.acceptPending) {
            this.getNavigator().navigateBack(2);
        } else {
            this.getNavigator().finish(2);
        }
    }
}
