/*
 * Pan-and-crop screen that loads a photo and lets the user place it separately for portrait and
 * landscape layouts. The pivot and undisclosed size from the CropImageView are saved as an
 * OrientationInfo under the current orientation on back, forward, accept, stop and configuration
 * change. When a photo loads, both orientation infos are snapshotted into SavedOrientations, and
 * getHasChanges compares the live LandscapeInfo against that snapshot to decide whether back
 * should save. The rotate buttons reload the photo with a rotation angle argument.
 */
package yo.lib.skyeraser.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.MenuRes;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.LibContext;
import rs.lib.geom.Point;
import rs.lib.geom.Size;
import rs.lib.locale.Localizer;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.loader.LoadListener;
import yo.lib.skyeraser.ui.helper.OrientationAnimator;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfo.OrientationInfo;

public class CropFragment extends BaseFragment implements View.OnClickListener, LoadListener, CropImageView.CropEventListener {
    /**
     * Static, so the guide hint appears once across fragment instances until onStop clears it.
     */
    private static boolean hintShown = false;
    private Handler handler;
    private CropImageView cropView;
    /**
     * Stays null until onPhotoLoaded, so getHasChanges reports no changes before a photo has
     * loaded.
     */
    private SavedOrientations orientations;
    private View guideSection;
    private View rotateLeftButton;
    private View rotateRightButton;
    @MenuRes
    private int menuResId = -1;
    /**
     * Counts every rotate tap, including taps refused by the memory check, and is reported in
     * onDestroyView.
     */
    private int rotateCount = 0;
    /**
     * Set by the accept item so that onLandscapeUpdated finishes with state 1 instead of
     * navigating to it.
     */
    private boolean accepted;
    /**
     * Configuration orientation constant that selects which OrientationInfo is stored and applied.
     */
    private int orientation;
    private ViewGroup previewContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cropView = view.findViewById(R.id.editor_view);
        handler = new Handler();
        // Must run after cropView is found, because setCurrentOrientation forwards the value to
        // it.
        setCurrentOrientation(getResources().getConfiguration().orientation);
        previewContainer = view.findViewById(R.id.preview_container);
        cropView.setCropEventListener(this);
        guideSection = view.findViewById(R.id.guide_section);
        rotateLeftButton = view.findViewById(R.id.rotate_left);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton = view.findViewById(R.id.rotate_right);
        rotateRightButton.setOnClickListener(this);
    }

    private void setCurrentOrientation(int orientation) {
        Logger.log("CropFragment", "setCurrentOrientation: orientation=%d", orientation);
        this.orientation = orientation;
        cropView.setCurrentOrientation(this.orientation);
    }

    @Override
    public boolean handleBack() {
        LibContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sky_eraser")
                .setAction("crop_fragment_result")
                .setLabel("back")
                .build());

        // When not saving on exit, returning false leaves back handling to the caller without
        // storing anything.
        if (!isSaveOnExit()) {
            return false;
        }
        // Storing before getHasChanges makes the comparison include the crop the user sees now.
        storeOrientation();
        if (getHasChanges()) {
            checkStoragePermissionAndSave(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean getHasChanges() {
        // True only when a snapshot exists and either the portrait or the landscape info differs
        // from it.
        return orientations != null && !orientations.matches(getPhotoData().landscapeInfo);
    }

    @Override
    protected void onLandscapeUpdated() {
        super.onLandscapeUpdated();
        // Navigates to state 1 in place unless the fragment finishes on exit or the user accepted,
        // in which case the screen finishes with state 1.
        if (!isFinishOnExit() && !accepted) {
            getNavigator().goToState(1);
        } else {
            getNavigator().finishWithState(1);
        }
    }

    @Override
    protected String getTitle() {
        return Localizer.get("Pan and Crop");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (menuResId > 0) {
            menuInflater.inflate(menuResId, menu);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PhotoData photoData = getPhotoData();
        // The orientation is stored on stop only for photos without a source uri; the hint flag is
        // reset so the next start shows the hint again.
        if (photoData != null && !photoData.hasSourceUri()) {
            storeOrientation();
        }
        CropFragment.hintShown = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            storeOrientation();
            getActionListener().onStepSelected(1);
            LibContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("sky_eraser")
                    .setAction("crop_fragment_result")
                    .setLabel("forward_button")
                    .build());
            return true;
        }
        if (item.getItemId() == R.id.accept) {
            storeOrientation();
            storeOrientation();
            // Sets accepted after requesting the save, so onLandscapeUpdated finishes rather than
            // navigating.
            checkStoragePermissionAndSave(true);
            accepted = true;
            return true;
        }
        return false;
    }

    /**
     * Direction 0 rotates by -90 and direction 1 by +90; any other value reloads with angle 0. If
     * the memory check fails, nothing is reset or reloaded and only an error toast is shown.
     */
    private void rotatePage(int direction) {
        rotateCount++;
        int rotateAngle;
        boolean isError = !PhotoIO.isEnoughMemoryForRotation(getPhotoData());
        if (!isError) {
            if (direction == 0) {
                rotateAngle = -90;
                OrientationAnimator.rotateLeft(getDataHolder());
            } else if (direction == 1) {
                rotateAngle = 90;
                OrientationAnimator.rotateRight(getDataHolder());
            } else {
                rotateAngle = 0;
            }
            // Clears the stored display params and the view's orientation info before the photo is
            // reloaded with the arg_rotate angle.
            resetPivotAndScale();
            Bundle bundle = new Bundle();
            bundle.putInt("arg_rotate", rotateAngle);
            startPhotoLoading(bundle);
        }
        if (isError) {
            Toast.makeText(getActivity(), Localizer.get("Error"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a fresh OrientationInfo from the view's pivot and undisclosed size. It is stored
     * under the current orientation; any orientation other than portrait or landscape stores
     * nothing.
     */
    private void storeOrientation() {
        Logger.log("CropFragment", "storeOrientationParams: orientation=%d", orientation);
        LandscapeInfo landscapeInfo = getDataHolder().getSourcePhoto().landscapeInfo;
        PointF pivot = cropView.getPhotoPivot();
        Size undisclosedSize = cropView.getUndisclosedSize();
        LandscapeInfo.OrientationInfo orientationInfo = new LandscapeInfo.OrientationInfo();
        orientationInfo.setPivot(new Point(pivot.x, pivot.y));
        orientationInfo.setUndisclosedSize(undisclosedSize);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                landscapeInfo.setPortraitInfo(orientationInfo);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                landscapeInfo.setLandscapeInfo(orientationInfo);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so that onPhotoLoaded skips posting view setup after the view is gone.
        this.cropView = null;

        LibContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sky_eraser")
                .setAction("crop_page_rotated_count")
                .setLabel("" + rotateCount)
                .build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cut_frame_fragment, container, false);
    }

    @Override
    public void onCropChanged() {
        hideToast();
    }

    @Override
    public void onSetupComplete() {
        // Runs only when photo data exists and has a source uri. Each button is shifted by
        // rect.left plus the margin, the left one rightward and the right one leftward, and both
        // are moved down by rect.top plus the margin. For example, with rect.left 40, rect.top 10
        // and margin 16, the X shifts are +56 and -56 and the Y shift is 26.
        if (!(getPhotoData() == null || !getPhotoData().hasSourceUri())) {
            Rect rect = cropView.getPreviewFrameRect();
            final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            ViewCompat.setTranslationX(rotateLeftButton, rect.left + margin);
            ViewCompat.setTranslationY(rotateLeftButton, rect.top + margin);
            rotateLeftButton.setVisibility(View.VISIBLE);
            ViewCompat.setTranslationX(rotateRightButton, -(rect.left + margin));
            ViewCompat.setTranslationY(rotateRightButton, rect.top + margin);
            rotateRightButton.setVisibility(View.VISIBLE);
        }
    }

    private void resetPivotAndScale() {
        Logger.log("CropFragment", "resetPivotAndScale");
        getPhotoData().landscapeInfo.resetDisplayModeParams();
        // Passing null clears the view's per-orientation placement.
        cropView.setLandscapeOrientationInfo(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rotate_left) {
            rotatePage(0);
        } else if (v.getId() == R.id.rotate_right) {
            rotatePage(1);
        }
    }

    private OrientationInfo getLandscapeOrientationInfo() {
        if (getPhotoData() == null) {
            Logger.log("CropFragment", "getLandscapeOrientationInfo: NO photo data available yet!");
            return null;
        }
        LandscapeInfo landscapeInfo = getPhotoData().landscapeInfo;
        // Any orientation other than portrait reads the landscape info.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? landscapeInfo.getPortraitInfo() : landscapeInfo.getLandscapeInfo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("CropFragment", "onConfigurationChanged: orientation=%d", newConfig.orientation);
        // The old orientation's placement is stored before the switch, then the saved placement
        // for the new orientation is applied.
        storeOrientation();
        setCurrentOrientation(newConfig.orientation);
        applyLandscapeOrientationInfo();
    }

    private void applyLandscapeOrientationInfo() {
        Logger.log("CropFragment", "applyLandscapeOrientationInfo");
        OrientationInfo orientationInfo = getLandscapeOrientationInfo();
        if (orientationInfo == null) {
            Logger.log("CropFragment", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
        } else {
            cropView.setLandscapeOrientationInfo(orientationInfo);
        }
    }

    @Override
    public void onPhotoLoaded(final PhotoData photoData) {
        Logger.log("CropFragment", "onPhotoDataLoaded");
        // Snapshot made with copy() of each info, where a null info stays null; this is the
        // baseline getHasChanges compares against.
        OrientationInfo portraitInfo = photoData.landscapeInfo.getPortraitInfo() == null ? null : photoData.landscapeInfo.getPortraitInfo().copy();
        OrientationInfo landscapeInfo = photoData.landscapeInfo.getLandscapeInfo() == null ? null : photoData.landscapeInfo.getLandscapeInfo().copy();
        orientations = new SavedOrientations(portraitInfo, landscapeInfo);
        if (getPhotoData() != null) {
            // Photos with a source uri get the forward menu and the others get the accept menu;
            // invalidateOptionsMenu makes onCreateOptionsMenu inflate it.
            if (getPhotoData().hasSourceUri()) {
                menuResId = R.menu.sky_eraser_forward;
            } else {
                menuResId = R.menu.sky_eraser_accept;
            }
        }
        getActivity().invalidateOptionsMenu();
        if (cropView != null) {
            // Deferred through the handler created in onViewCreated. The saved placement is
            // applied, then the sample size is set, then setup runs with the preview bitmap, and
            // finally the hint is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyLandscapeOrientationInfo();
                    cropView.setRealPhotoSampleSize(photoData.sampleSize);
                    cropView.setup(photoData.previewBitmap, orientation);
                    showGuideHint();
                }
            });
        }
        // The superclass is called last, after the snapshot and the menu choice are in place.
        super.onPhotoLoaded(photoData);
    }

    private void showGuideHint() {
        if (!CropFragment.hintShown) {
            showToast((ViewGroup) guideSection, Localizer.get("Arrange the landscape on the screen") + '\n' + Localizer.get("Zoom with your fingers"));
            CropFragment.hintShown = true;
        }
    }

    /**
     * Pair of orientation infos captured at load time for change detection.
     */
    private class SavedOrientations {
        private OrientationInfo landscapeInfo;
        private OrientationInfo portraitInfo;

        public SavedOrientations(OrientationInfo portraitInfo, OrientationInfo landscapeInfo) {
            this.portraitInfo = portraitInfo;
            this.landscapeInfo = landscapeInfo;
        }

        public boolean matches(LandscapeInfo landscapeInfo) {
            OrientationInfo portraitInfo = landscapeInfo.getPortraitInfo();
            OrientationInfo currentLandscapeInfo = landscapeInfo.getLandscapeInfo();
            return sameInfo(portraitInfo, this.portraitInfo) && sameInfo(currentLandscapeInfo, this.landscapeInfo);
        }

        private boolean sameInfo(OrientationInfo info, OrientationInfo info2) {
            // Two nulls match; a null never matches a non-null value; otherwise equals decides.
            return info == null ? info2 == null : info.equals(info2);
        }
    }
}
