/*
 * Runs the sky-erasing editor: a DrawingView is wired to a ColorKiller through an
 * EditorController, and the bottom bar is swapped between three scenes (raw photo, yellow marker
 * selection, selection completed). onCreateView inflates the layout, onViewCreated builds the
 * view, the killer and their callbacks, and onPhotoLoaded hands the bitmaps to the drawing view
 * and enters the selection scene. Every scene change goes through showScene, which re-inflates the
 * bar, rebuilds mButtonHolder and installs a fresh BottomBarListener subclass. Before moving to
 * another step, commitEdits writes the drawing view's mask and photo back into the source photo,
 * and onDestroyView releases everything and resets sceneId.
 */
package yo.lib.skyeraser.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.NumberPicker;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.LibContext;
import rs.lib.Log2;
import rs.lib.locale.Localizer;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.cv.ColorKiller;
import yo.lib.skyeraser.ui.dialog.ErrorDialog;
import yo.lib.skyeraser.ui.editor.EditorController;
import yo.lib.skyeraser.ui.view.BottomBarButton;
import yo.lib.skyeraser.ui.view.ThresholdSeekBar;
import yo.lib.skyeraser.util.FullscreenHelper;
import yo.lib.skyeraser.util.GalleryUtils;
import yo.lib.skyeraser.util.Logger;

/**
 * Registers itself for several events: action button clicks, system UI changes on the decor view,
 * hue/saturation/value picker changes, drawing edit events and seek bar threshold changes.
 */
public class SkyEraserFragment extends BaseFragment implements View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener,
        NumberPicker.OnValueChangeListener,
        DrawingView.OnEditEventListener,
        ThresholdSeekBar.ThresholdChangeListener {
    private static final String TAG = SkyEraserFragment.class.getCanonicalName();

    private View mRootView;
    private DrawingView mDrawingView;
    private ColorKiller mColorKiller;
    /**
     * Starts as a no-op and is replaced by the current scene's BottomBarListener in each build
     * method, which then passes it to the pen, eraser and select buttons.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * Shared by the undo and preview buttons in every scene, so those two buttons never go through
     * BottomBarListener's selection handling.
     */
    private View.OnClickListener undoPreviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.undoButton) {
                mDrawingView.undo();
            } else if (id == R.id.previewButton) {
                ErrorDialog.showPreview(getFragmentManager(), 1, mDrawingView.getReleasePhoto());
            }
        }
    };
    private ViewGroup mBottomBar;
    private ViewGroup mAdditionalBottomBar;
    /**
     * Rebuilt by inflateBottomBar every time the bar's children are replaced, so it always refers
     * to the views currently in the bar.
     */
    private ButtonHolder mButtonHolder;
    private ViewGroup mToastContainer;

    private BottomBarListener mBarListener;
    private Button mActionButton;
    private EditorController mColorKillerCallback;
    private WeakReference<Bitmap> mCachedBitmapRef = new WeakReference<>(null);
    /**
     * Receives colour-kill progress from the drawing view. exitEditMode detaches it and
     * attachCallbacks sets it again, so events reach the fragment only between those two calls.
     */
    private DrawingView.ColorKillerUiCallback mColorKillUiCallback = new DrawingView.ColorKillerUiCallback() {
        @Override
        public void onMaskLoaded() {
            Logger.log("SkyEraserFragment", "onSelectAreaModeEnabled");
            // Marking the photo processed makes updateMenu pick the forward menu outside the
            // yellow marker scenes, and makes onLandscapeUpdated skip its step change.
            getPhotoData().setProcessed(true);
            showEraseHint();
            switchScene(SCENE_YELLOW_MARKER_SELECTION_COMPLETED);
        }

        @Override
        public void onColorKillCleared() {
            Logger.log("SkyEraserFragment", "onSelectAreaModeDisabled");
            switchScene(SCENE_YELLOW_MARKER_SELECTION_MODE);
        }

        @Override
        public void onColorKillStarted() {
            Logger.log("SkyEraserFragment", "onColorKillStarted");
            // While the progress view is visible, handleBack returns true, so back presses are
            // swallowed during a colour kill.
            showProgressView();
        }

        @Override
        public void onColorKillFinished() {
            Logger.log("SkyEraserFragment", "onColorKillFinished");
            hideProgressView();
        }

        @Override
        public void onPathCommitted() {
            // Praise once the red stroke is longer than 15 mm
            if (sceneId == SCENE_YELLOW_MARKER_SELECTION_COMPLETED) {
                // The cast truncates the result to whole pixels. For example, at an xdpi of 320,
                // 15 mm is 15 × 320 / 25.4 ≈ 189 px. The toast fires on every path change past
                // that length.
                if (mDrawingView.getColorKillRedPathLength() > (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15, getContext().getResources().getDisplayMetrics())) {
                    showGoodJobToast();
                }
            }
        }

        @Override
        public void onPathRejected() {
            showToast(mToastContainer, Localizer.get("First select this area with Yellow marker, then erase with Red one"));
        }
    };

    /**
     * -1 means no scene has been built yet. showScene compares against this value to skip
     * rebuilding the same scene.
     */
    private int sceneId = -1;
    private static final int SCENE_RAW_PHOTO = 1;
    private static final int SCENE_YELLOW_MARKER_SELECTION_MODE = 2;
    private static final int SCENE_YELLOW_MARKER_SELECTION_COMPLETED = 3;

    /**
     * Stays -1 until updateMenu runs, and onCreateOptionsMenu inflates only a positive resource,
     * so no items appear before the first photo load.
     */
    @MenuRes
    private int menuRes = -1;

    @Override
    public void onPhotoLoaded(PhotoData photoData) {
        // This runs before switchScene below, so sceneId is still the old scene. On the first load
        // it is -1, and the menu depends on getProcessed rather than on the yellow marker scene.
        updateMenu(photoData);
        mDrawingView.setPhoto(photoData.previewBitmap);
        mDrawingView.setDefaultMask(photoData.bitmap);
        mDrawingView.setHorizonLevel(photoData.landscapeInfo.getHorizonLevel());
        // Touch is enabled only after the photo and mask have been handed over.
        mDrawingView.setTouchEnabled(true);
        // On the first load sceneId is -1, so this builds the yellow marker bar, which commits any
        // open session and starts a fresh pixel selection.
        switchScene(SCENE_YELLOW_MARKER_SELECTION_MODE);
        super.onPhotoLoaded(photoData);
    }

    /**
     * Chooses the menu from the scene first and the processed flag second. For example, scene 2 or
     * 3 gives the yellow marker menu even for a processed photo. invalidateOptionsMenu makes the
     * framework call onCreateOptionsMenu again with the new resource.
     */
    private void updateMenu(PhotoData photoData) {
        if (sceneId == SCENE_YELLOW_MARKER_SELECTION_MODE || sceneId == SCENE_YELLOW_MARKER_SELECTION_COMPLETED) {
            menuRes = R.menu.sky_eraser_yellow_marker_menu;
        } else if (photoData.getProcessed()) {
            menuRes = R.menu.sky_eraser_forward;
        } else {
            menuRes = R.menu.sky_eraser_main_menu;
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The screen view hit is sent only when sPending is false.
        if (!sPending) {
            Tracker tracker = LibContext.getInstance().tracker;
            tracker.setScreenName("SkyEraser");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
        mRootView = rootView;
        // Cleared again in onDestroyView.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        mDrawingView = rootView.findViewById(R.id.drawing);

        // The killer must exist before the EditorController on the next line, which is built from
        // it and the drawing view.
        mColorKiller = new ColorKiller(mDrawingView.getMaskColor());
        mColorKillerCallback = new EditorController(mColorKiller, mDrawingView);
        mActionButton = rootView.findViewById(R.id.action_button);
        mActionButton.setOnClickListener(this);
        mDrawingView.setContext(getActivity());
        mDrawingView.setScreenHeight(getActivity().getWindowManager().getDefaultDisplay().getHeight());
        mDrawingView.setScreenWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
        mDrawingView.setColorsView(rootView.findViewById(R.id.colorsView));
        mDrawingView.setBrushType(DrawingView.BrushType.PEN);
        mBottomBar = rootView.findViewById(R.id.sky_eraser_bottom_bar);
        // Relies on mColorKillerCallback, created a few lines above.
        attachCallbacks();


        mAdditionalBottomBar = rootView.findViewById(R.id.additional_bottom_bar_section);
        // Measuring with zero specs (unspecified mode) gives the bar's natural height before
        // layout. That height reflects whatever the bar contains at this moment.
        mBottomBar.measure(0, 0);
        mDrawingView.setBottomBarHeight(mBottomBar.getMeasuredHeight());

        ThresholdSeekBar seekBar = rootView.findViewById(R.id.magic_threshold_seek_bar);
        // Seeds the seek bar from the killer so both start at the same value. Later changes come
        // back through onThresholdChanged.
        seekBar.setValue(mColorKiller.getCompositeThreshold());
        seekBar.setThresholdChangeListener(this);
        // Fullscreen is turned on here and turned off again in onStop. onWindowFocusChanged turns
        // it back on whenever the window gains focus.
        FullscreenHelper.setFullscreen(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), true, isImmersive());
        // Nothing in this class makes it visible again, though onClick still acts on it according
        // to the scene.
        mActionButton.setVisibility(View.GONE);
    }

    private boolean isImmersive() {
        return false;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Logger.log("SkyEraserFragment", "onSystemUiVisibilityChange");
    }

    @Override
    public void onStop() {
        // Leaves fullscreen with both flags false.
        FullscreenHelper.setFullscreen(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), false, false);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus changes nothing. Fullscreen is only left in onStop.
        if (!hasFocus) {
            return;
        }
        FullscreenHelper.setFullscreen(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), hasFocus, isImmersive());
    }

    @Override
    public void onThresholdChanged(int value) {
        Logger.log("SkyEraserFragment", "onThresholdChanged: value=%d", value);
        // The new threshold only takes effect on the current selection because restartColorKill
        // runs afterwards.
        mColorKiller.setCompositeThreshold(value);
        mDrawingView.restartColorKill();
    }

    /**
     * Returns without touching sceneId when the fragment is detached or has no view, so a later
     * call retries. sceneId is updated only after building, which means build methods still see
     * the previous scene. An unknown scene builds nothing but is still recorded.
     */
    private void showScene(int scene, boolean force) {
        Logger.log("SkyEraserFragment", "showScene: force=%b, sceneId=%d, currentSceneId=%d", force, scene, sceneId);
        if (!force && sceneId == scene) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        switch (scene) {
            case SCENE_RAW_PHOTO:
                buildMainBar(inflater);
                break;
            case SCENE_YELLOW_MARKER_SELECTION_MODE:
                buildYellowMarkerBar(inflater);
                break;
            case SCENE_YELLOW_MARKER_SELECTION_COMPLETED:
                buildYellowMarkerResultsBar(inflater);
                break;
            default:
                break;
        }
        sceneId = scene;
    }

    private void switchScene(int scene) {
        showScene(scene, false);
    }

    /**
     * Replaces the bar's items with the given layout (attached to the bar) and rebuilds
     * ButtonHolder against the new children.
     */
    private void inflateBottomBar(@LayoutRes int layoutId, LayoutInflater inflater) {
        mBottomBar.removeAllViews();
        inflater.inflate(layoutId, mBottomBar, true);
        mButtonHolder = new ButtonHolder(mBottomBar);
    }

    /**
     * Only direct children that are BottomBarButton are toggled. Nested views are left as they
     * are.
     */
    private void setBottomBarEnabled(boolean enabled) {
        for (int i = 0; i < mBottomBar.getChildCount(); i++) {
            View child = mBottomBar.getChildAt(i);
            if (child instanceof BottomBarButton) {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Ids missing from the current layout are ignored.
     */
    private void setButtonEnabled(int buttonId, boolean enabled) {
        BottomBarButton button = mBottomBar.findViewById(buttonId);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * The id must be present in the current bar layout, because the result is used without a null
     * check.
     */
    private void setupButton(int buttonId, String caption, @DrawableRes int drawableId, View.OnClickListener clickListener) {
        BottomBarButton button = mBottomBar.findViewById(buttonId);
        button.setCaption(caption);
        button.setButtonDrawable(AppCompatResources.getDrawable(getActivity(), drawableId));
        button.setOnClickListener(clickListener);
    }

    /**
     * The pen button is selected only visually. The brush type is not changed here; onViewCreated
     * set it to PEN initially.
     */
    private void buildMainBar(LayoutInflater inflater) {
        hideAdditionalBar();
        inflateBottomBar(R.layout.eraser_main_bottom_bar_items, inflater);
        mBarListener = new MainBarListener();
        mClickListener = mBarListener;
        setupButton(R.id.undoButton, null, R.drawable.undo, undoPreviewListener);
        setupButton(R.id.penButton, Localizer.get("Erase"), R.drawable.ic_red_pencil_with_outline, mClickListener);
        setupButton(R.id.eraserButton, Localizer.get("Recover"), R.drawable.ic_blue_pencil_with_outline, mClickListener);
        setupButton(R.id.smartEraserButton, "Trim", R.drawable.ic_red_eraser_with_outline, mClickListener);
        // The trim button is shown only when Log2.debug is set.
        mBottomBar.findViewById(R.id.smartEraserButton).setVisibility(Log2.debug ? View.VISIBLE : View.GONE);
        setupButton(R.id.yellowPenButton, Localizer.get(Localizer.get("Select")), R.drawable.ic_yellow_pencil_with_outline, mClickListener);
        setupButton(R.id.previewButton, Localizer.get("Preview"), R.drawable.ic_preview, undoPreviewListener);

        mButtonHolder.selectButtons(R.id.penButton);
        updateTitle();
        mActionButton.setVisibility(View.GONE);
    }

    /**
     * exitEditMode must run before resetSelection. It detaches the UI callback, which
     * resetSelection then reattaches; in the reverse order the new selection would start with no
     * UI callback.
     */
    private void buildYellowMarkerBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);
        mBarListener = new YellowMarkerBarListener();
        mClickListener = mBarListener;
        setupButton(R.id.undoButton, null, R.drawable.undo, undoPreviewListener);
        setupButton(R.id.penButton, Localizer.get("Erase"), R.drawable.ic_red_pencil_with_outline, mClickListener);
        setupButton(R.id.eraserButton, Localizer.get("Recover"), R.drawable.ic_blue_pencil_with_outline, mClickListener);
        setupButton(R.id.yellowPenButton, Localizer.get(Localizer.get("Select")), R.drawable.ic_yellow_pencil_with_outline, mClickListener);
        setupButton(R.id.previewButton, Localizer.get("Preview"), R.drawable.ic_preview, undoPreviewListener);

        mButtonHolder.selectButtons(R.id.yellowPenButton);
        exitEditMode();
        resetSelection();

        updateTitle();
        // When the photo is marked processed but has no mask bitmap, every button is disabled
        // except select and undo.
        if (getPhotoData().getProcessed() && getPhotoData().bitmap == null) {
            setBottomBarEnabled(false);
            setButtonEnabled(R.id.yellowPenButton, true);
            setButtonEnabled(R.id.undoButton, true);
        }
    }

    private void showStepOneHint() {
        // Reattaches both callbacks, since exitEditMode clears the UI one.
        attachCallbacks();
        showToast(mToastContainer, Localizer.format("Step {0}.", new String[]{"1"}) + " " + Localizer.get("Tap the sky to select a portion of it"));
    }

    private void resetSelection() {
        showStepOneHint();
        mDrawingView.startColorKillPixel();
    }

    /**
     * Unlike the selection bar, this does not call exitEditMode, so the current colour-kill
     * session continues. It also re-enables every button that selection mode may have disabled.
     */
    private void buildYellowMarkerResultsBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);
        mBarListener = new YellowMarkerBarListener();
        mClickListener = mBarListener;
        setupButton(R.id.undoButton, null, R.drawable.undo, undoPreviewListener);
        setupButton(R.id.penButton, Localizer.get("Erase"), R.drawable.red_pencil_with_outline, mClickListener);
        setupButton(R.id.eraserButton, Localizer.get("Recover"), R.drawable.blue_pencil_with_outline, mClickListener);
        setupButton(R.id.yellowPenButton, Localizer.get(Localizer.get("Select")), R.drawable.ic_yellow_pencil_with_outline, mClickListener);
        setupButton(R.id.previewButton, Localizer.get("Preview"), R.drawable.ic_preview, undoPreviewListener);

        updateTitle();
        setBottomBarEnabled(true);
        mButtonHolder.selectButtons(R.id.yellowPenButton);
    }

    @Override
    public boolean handleBack() {
        if (isProgressViewVisible()) {
            return true;
        }
        if (mDrawingView.canUndo()) {
            showDiscardDialog();
            return true;
        } else {
            if (isFinishOnExit()) {
                getNavigator().onSecondaryAction(3);
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu);
            localizeMenuTitles(menu);
            showOpenItem(menu);
        }
    }

    private void localizeMenuTitles(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            // The titles from the menu XML are used as Localizer keys.
            item.setTitle(Localizer.get(item.getTitle().toString()));
        }
    }

    private void showOpenItem(Menu menu) {
        // Only makes the open item visible; this never hides it.
        if (GalleryUtils.isGalleryAvailable(getActivity())) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.open) {
                    item.setVisible(true);
                }
            }
        }
    }

    @Override
    protected void onLandscapeUpdated() {
        super.onLandscapeUpdated();
        if (!getPhotoData().getProcessed()) {
            // Moves on to step 3 only for a photo that has not been processed.
            getActionListener().onStepSelected(3);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs for every item, including those passed on to super.
        exitEditMode();

        boolean result = true;

        if (item.getItemId() == R.id.forward) {
            commitEdits();
            getActionListener().onStepSelected(3);
        } else if (item.getItemId() == R.id.accept) {
            // Touch is disabled before committing and saving so that no new strokes change the
            // mask being saved.
            mDrawingView.setTouchEnabled(false);
            exitEditMode();
            commitEdits();
            checkStoragePermissionAndSave(true);
        } else if (item.getItemId() == R.id.crop) {
            commitEdits();
            ErrorDialog.showCrop(getFragmentManager(), false, true, true, false);
        } else if (item.getItemId() == R.id.horizon) {
            commitEdits();
            ErrorDialog.showHorizon(getFragmentManager(), true);
        } else if (item.getItemId() == R.id.properties) {
            commitEdits();
            ErrorDialog.showProperties(getFragmentManager(), true);
        } else if (item.getItemId() == R.id.open) {
            Activity activity = getActivity();
            ErrorDialog.close(getActivity().getSupportFragmentManager());
            Intent intent = new Intent(activity, SkyEraserActivity.class);
            intent.setAction("action_open_any");
            // With SINGLE_TOP, an instance already at the top of the stack receives the intent
            // through onNewIntent instead of a new activity starting.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The previous mask bitmap is recycled before the reference is replaced, which frees its pixel
     * memory. The release mask and the photo are then stored, and the drawing view's release mask
     * is set to null.
     */
    private void commitEdits() {
        if (getDataHolder().getSourcePhoto().bitmap != null) {
            getDataHolder().getSourcePhoto().bitmap.recycle();
            getDataHolder().getSourcePhoto().bitmap = null;
        }

        getDataHolder().getSourcePhoto().bitmap = mDrawingView.getReleaseMask();
        getDataHolder().getSourcePhoto().previewBitmap = mDrawingView.getPhoto();

        mDrawingView.setReleaseMask(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    private void attachCallbacks() {
        mDrawingView.setColorKillerCallback(mColorKillerCallback);
        mDrawingView.setColorKillerUiCallback(mColorKillUiCallback);
    }

    /**
     * Resetting sceneId matters when the view is recreated. Otherwise the next switchScene(2)
     * would be skipped as the same scene and the new bar would never be built.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        recycle();
        mDrawingView = null;
        mColorKiller = null;
        sceneId = -1;
    }

    /**
     * Uses mDrawingView and mColorKiller, so it must run before onDestroyView sets them to null.
     */
    public void recycle() {
        Logger.log("SkyEraserFragment", "recycle");
        mDrawingView.release();
        mColorKiller.recycleAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view.
        View rootView = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        findProgressView(rootView);
        mToastContainer = rootView.findViewById(R.id.toast_section);
        return rootView;
    }

    @Override
    protected String getTitle() {
        return Localizer.get("Erase the sky");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing happens until photo data exists. Touch is re-enabled only once the drawing view
        // reports a loaded photo.
        if (getPhotoData() == null) {
            return;
        }
        if (mDrawingView.isPhotoLoaded()) {
            mDrawingView.setTouchEnabled(true);
        }
    }

    @Override
    public void onEditEvent() {
        // Unregisters itself, so it reacts at most once per registration made in
        // hideAdditionalBar.
        mDrawingView.setOnEditEventListener(null);
    }

    /**
     * This only acts while the additional bar is visible, and it becomes GONE when the animation
     * ends. The bar's tag holds the id of the bottom bar item to deselect. This fragment is
     * re-registered as the edit listener, which onEditEvent removes.
     */
    private void hideAdditionalBar() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mAdditionalBottomBar.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_bottom_animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mAdditionalBottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAdditionalBottomBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mAdditionalBottomBar.startAnimation(animation);

            // The additional bar remembers which bottom bar item opened it
            Object tag = mAdditionalBottomBar.getTag(R.id.bottom_bar_item_id);

            if (tag instanceof Integer) {
                View selectedItem = mBottomBar.findViewById((Integer) tag);
                if (selectedItem != null) {
                    selectedItem.setSelected(false);
                }
            }
            mDrawingView.setOnEditEventListener(this);
        }
    }

    private void toggleMagicWandMode() {
        // Flips between modes 1 and 2. Any other current value, for example 0, becomes 1.
        int newMode = mDrawingView.getColorKillerMode() == 1 ? 2 : 1;
        mDrawingView.setColorKillerMode(newMode);
        updateMagicWandIcon();
    }

    private void updateMagicWandIcon() {
        // The wand button is shown as selected only in mode 1. If the current bar has no such
        // button, ButtonHolder skips it.
        if (mDrawingView.getColorKillerMode() == 1) {
            mButtonHolder.selectButtons(R.id.magicWandMode);
        } else {
            mButtonHolder.deselectButtons(R.id.magicWandMode);
        }
    }

    private void applySelection() {
        // Moves the drawing view from selecting the area to erasing within it, then refreshes the
        // title.
        mDrawingView.switchToColorKillArea();
        updateTitle();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Picker ids other than hue, saturation and value are ignored.
        int pickerId = picker.getId();
        if (pickerId == R.id.hue) {
            mColorKiller.setHueThreshold(newVal);
        } else if (pickerId == R.id.saturation) {
            // The saturation picker's integer is scaled to a fraction, e.g. 45 becomes 0.45. Hue
            // and value are passed unscaled.
            mColorKiller.setSaturationThreshold(newVal / 100.0f);
        } else if (pickerId == R.id.value) {
            mColorKiller.setValueThreshold(newVal);
        }
    }

    private void exitEditMode() {
        // The UI callback is detached before committing, so any callbacks the drawing view makes
        // during the commit do not reach the fragment. The edit state is then reset and the toast
        // and additional bar are hidden.
        mDrawingView.setColorKillerUiCallback(null);
        if (mDrawingView.hasColorKillSession()) {
            mDrawingView.commitColorKill();
        }
        mDrawingView.resetEditState();
        hideToast();
        hideAdditionalBar();
    }

    @Override
    public void onClick(View view) {
        // Only the action button is handled. Scene 2 applies the selection and moves to scene 3;
        // scene 3 ends editing and returns to the raw photo. Other scenes do nothing.
        if (view.getId() == R.id.action_button) {
            if (sceneId == SCENE_YELLOW_MARKER_SELECTION_MODE) {
                applySelection();
                switchScene(SCENE_YELLOW_MARKER_SELECTION_COMPLETED);
            } else if (sceneId == SCENE_YELLOW_MARKER_SELECTION_COMPLETED) {
                exitEditMode();
                switchScene(SCENE_RAW_PHOTO);
            }
        }
    }

    /**
     * Looks up the bar's buttons by id. Any of them may be null when the current layout lacks it.
     * selectedViews records what this holder selected so clearSelection can undo exactly that.
     */
    private class ButtonHolder {
        private final View penButton;
        private final View eraserButton;
        private final View undoButton;
        private final View previewButton;
        private final View magicThresholdSeekBar;
        private final View smartEraserButton;
        private final View yellowPenButton;
        private final View magicWandModeButton;
        private List<View> selectedViews;

        ButtonHolder(View bar) {
            penButton = bar.findViewById(R.id.penButton);
            eraserButton = bar.findViewById(R.id.eraserButton);
            undoButton = bar.findViewById(R.id.undoButton);
            previewButton = bar.findViewById(R.id.previewButton);
            magicThresholdSeekBar = bar.findViewById(R.id.magic_threshold_seek_bar);
            smartEraserButton = bar.findViewById(R.id.smartEraserButton);
            yellowPenButton = bar.findViewById(R.id.yellowPenButton);
            magicWandModeButton = bar.findViewById(R.id.magicWandMode);
            selectedViews = new ArrayList<>();
        }

        /**
         * Deselects only the views this holder recorded. Views selected by other code, such as the
         * bar item cleared in hideAdditionalBar, are not tracked here.
         */
        public void clearSelection() {
            for (View selectedView : selectedViews) {
                selectedView.setSelected(false);
            }
            selectedViews.clear();
        }

        /**
         * Selects at most the one field whose id matches. Undo, preview and the seek bar are never
         * selected. Selecting the same id twice adds the view twice, and deselectView removes only
         * one entry.
         */
        public void selectButtons(int id) {
            selectView(penButton, id);
            selectView(eraserButton, id);
            selectView(smartEraserButton, id);
            selectView(yellowPenButton, id);
            selectView(magicWandModeButton, id);
        }

        public void deselectButtons(int id) {
            deselectView(penButton, id);
            deselectView(eraserButton, id);
            deselectView(smartEraserButton, id);
            deselectView(yellowPenButton, id);
            deselectView(magicWandModeButton, id);
        }

        private void selectView(View view, int id) {
            if (view != null && view.getId() == id) {
                view.setSelected(true);
                selectedViews.add(view);
            }
        }

        private void deselectView(View view, int id) {
            if (view != null && view.getId() == id) {
                view.setSelected(false);
                selectedViews.remove(view);
            }
        }
    }

    /**
     * When handleButton returns true, the previous selection is cleared and the clicked button
     * selected. Returning false leaves the selection alone, which lets the wand toggle keep its
     * own state.
     */
    private abstract class BottomBarListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (handleButton(view.getId())) {
                mButtonHolder.clearSelection();
                mButtonHolder.selectButtons(view.getId());
            }
        }

        protected abstract boolean handleButton(int id);
    }

    private class MainBarListener extends BottomBarListener {
        @Override
        protected boolean handleButton(int id) {
            boolean result = true;
            if (id == R.id.penButton) {
                mDrawingView.setBrushType(DrawingView.BrushType.PEN);
            } else if (id == R.id.eraserButton) {
                mDrawingView.setBrushType(DrawingView.BrushType.ERASER);
            } else if (id == R.id.smartEraserButton) {
                mDrawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
            } else if (id == R.id.yellowPenButton) {
                // This rebuilds the bar and mButtonHolder before BottomBarListener.onClick
                // continues, so its clear and select act on the new holder and reselect the yellow
                // pen in the new bar.
                switchScene(SCENE_YELLOW_MARKER_SELECTION_MODE);
            } else if (id == R.id.magicWandMode) {
                toggleMagicWandMode();
                result = false;
            }
            return result;
        }
    }

    private class YellowMarkerBarListener extends BottomBarListener {
        @Override
        protected boolean handleButton(int id) {
            boolean result = true;
            // Erase and recover return true, so the clicked button becomes the only selected one.
            if (id == R.id.penButton) {
                applySelection();
                showEraseHint();
            } else if (id == R.id.eraserButton) {
                mDrawingView.startColorKillEraser();
                showRecoverHint();
            } else if (id == R.id.yellowPenButton) {
                // Forced because the scene may already be 2. For example, in scene 2 tapping Erase
                // deselects the yellow pen, and a later tap on Select must rebuild scene 2, which
                // switchScene would skip.
                if (!mButtonHolder.yellowPenButton.isSelected()) {
                    showScene(SCENE_YELLOW_MARKER_SELECTION_MODE, true);
                }
            } else if (id == R.id.magicWandMode) {
                toggleMagicWandMode();
                result = false;
            } else if (id == R.id.closeSeekBar) {
                // exitToMain commits any open session before the main bar is built.
                exitToMain();
            }
            return result;
        }

        private void exitToMain() {
            exitEditMode();
            switchScene(SCENE_RAW_PHOTO);
        }
    }

    private void showGoodJobToast() {
        // Shown for 3 seconds, that is 3000 ms. The other hints use showToast's default duration.
        showToast(mToastContainer, Localizer.get("Good job."), TimeUnit.SECONDS.toMillis(3));
    }

    private void showEraseHint() {
        showToast(mToastContainer, Localizer.format("Step {0}.", new String[]{"2"}) + " " + Localizer.get("Erase the sky - draw with Red marker over Yellow areas"));
    }

    private void showRecoverHint() {
        showToast(mToastContainer, Localizer.get("Use Blue marker to recover."));
    }
}
