/*
 * Hosts the photo editing flow as a stack of fragments shown through ErrorDialog helpers. On a
 * fresh start, onCreate picks a loader by intent action; the loaders build photoData and usually
 * set pendingResult, and onPostResume then shows the first screen. Fragments drive navigation
 * through onStepSelected and the primary and secondary action callbacks, and popping the last back
 * stack entry finishes the activity. finishWithResult returns the photo URL, a has-changes flag,
 * LoadTracker's finished keys and the booleans from setParam, then frees the photo bitmaps.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import java.util.List;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.PhotoIO.PickResult;
import yo.lib.skyeraser.loader.LoadTracker;
import yo.lib.skyeraser.loader.PhotoSource;
import yo.lib.skyeraser.util.GalleryUtils;
import yo.lib.skyeraser.util.Logger;
import yo.lib.skyeraser.util.ThreadUtils;
import yo.lib.skyeraser.ui.dialog.ErrorDialog;
import yo.lib.skyeraser.ui.fragment.BaseFragment;
import yo.lib.skyeraser.ui.fragment.BooleanSettings;
import yo.lib.skyeraser.ui.fragment.MenuActionListener;
import yo.lib.skyeraser.ui.fragment.NavigationListener;
import yo.lib.skyeraser.ui.fragment.SkyEraserFragment;

public class SkyEraserActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, PhotoSource, MenuActionListener, NavigationListener, BooleanSettings {
    private static final String EXTRA_HAS_CHANGES = "extra_has_changes";
    private static final String EXTRA_SELECT_ACTION = "extra_select_action";
    /**
     * Set only by updateNeedsSave when the photo has no source URI, and cleared by openPhotoData;
     * it gates gallery registration in showInitialScreen.
     */
    private boolean needsSave;
    /**
     * Booleans stored by setParam; getParam falls back to them and finishWithResult copies them
     * all into the result.
     */
    private Bundle resultExtras;
    private Toolbar toolbar;
    /**
     * Read only by openGalleryPicker, so it must be set before the activity starts with
     * action_open_any in gallery mode.
     */
    public static Uri pendingUri;
    public static boolean galleryMode;
    /**
     * Bundle of LoadTracker keys, read in by applyExtraParams and written out by putExtraParams,
     * so finished keys travel with both the launch and the result.
     */
    private static final String EXTRA_PARAMS = "extra_params";
    private static final String ACTION_OPEN_LANDSCAPE = "ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity";
    private static final String ACTION_OPEN_PHOTO_DATA = "yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA";
    private static final String ACTION_OPEN_PROPERTIES = "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES";
    private static final String EXTRA_PHOTO_DATA = "extra_photo_data";
    private static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
    private PhotoData photoData;
    private PhotoIO photoLoader;
    /**
     * Non-null while the first screen still has to be shown; onPostResume consumes it and
     * showInitialScreen clears it.
     */
    private PickResult pendingResult;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        galleryMode = false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add the
        // content.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sky_eraser_main);
        this.resultExtras = new Bundle();
        this.toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        initPhotoLoader(savedInstanceState);
        applyExtraParams();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Only a fresh start loads a photo; after recreation the fragment manager restores the
        // screens and only photoData is read back.
        if (savedInstanceState == null) {
            // This action is matched exactly, while the others ignore case.
            if ("action_open_any".equals(getIntent().getAction())) {
                try {
                    if (galleryMode) {
                        openGalleryPicker();
                    } else {
                        startActivityForResult(this.photoLoader.createPhotoChooserIntent(), 100);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Install gallery app", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (ACTION_OPEN_LANDSCAPE.equalsIgnoreCase(getIntent().getAction())) {
                loadPhotoFromIntent();
            } else if (ACTION_OPEN_PHOTO_DATA.equalsIgnoreCase(getIntent().getAction())) {
                openPhotoData();
            } else if (ACTION_OPEN_NEW_PHOTO.equalsIgnoreCase(getIntent().getAction())) {
                loadNewPhoto();
            } else if (ACTION_OPEN_PROPERTIES.equalsIgnoreCase(getIntent().getAction())) {
                openLandscape();
            } else {
                // Unknown or missing actions end the activity at once.
                finish();
            }
        } else {
            this.photoData = savedInstanceState.getParcelable(EXTRA_PHOTO_DATA);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_PHOTO_DATA, this.photoData);
    }

    protected void onDestroy() {
        recyclePhoto();
        super.onDestroy();
    }

    /**
     * Clearing photoData makes a second call a no-op, so onDestroy after finishWithResult or back
     * does not recycle again.
     */
    private void recyclePhoto() {
        Logger.log("SkyEraserActivity", "recycle");
        if (this.photoData != null) {
            this.photoData.recycleBitmaps();
            this.photoData = null;
        }
    }

    private void applyExtraParams() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey(EXTRA_PARAMS)) {
                Bundle bundle = extras.getBundle(EXTRA_PARAMS);
                for (String key : bundle.keySet()) {
                    // Only keys whose value is true are marked finished; false entries are
                    // skipped.
                    if (bundle.getBoolean(key, false)) {
                        LoadTracker.getInstance().markFinished(key);
                    }
                }
            }
        }
    }

    private void putExtraParams(Intent result) {
        Bundle params = new Bundle();
        for (String key : LoadTracker.getInstance().getFinishedKeys()) {
            params.putBoolean(key, true);
        }
        result.putExtra(EXTRA_PARAMS, params);
    }

    /**
     * Shows the first screen at once rather than through pendingResult; needsSave is cleared, so
     * showInitialScreen does not register this photo with the gallery.
     */
    private void openPhotoData() {
        this.photoData = (PhotoData) getIntent().getParcelableExtra(EXTRA_PHOTO_DATA);
        this.needsSave = false;
        showInitialScreen();
    }

    /**
     * The URL becomes the intent data; onCreate routes this action through loadPhotoFromIntent,
     * and showInitialScreen then shows only the properties panel unless the photo has a source
     * URI.
     */
    public static void startProperties(Activity activity, String url, int requestCode) {
        Intent intent = new Intent(activity, SkyEraserActivity.class);
        intent.setAction(ACTION_OPEN_PROPERTIES);
        intent.setData(Uri.parse(url));
        activity.startActivityForResult(intent, requestCode);
    }

    private void openLandscape() {
        loadPhotoFromIntent();
    }

    /**
     * On success the first screen is deferred to onPostResume through pendingResult; on failure
     * the activity finishes.
     */
    private void loadPhotoFromIntent() {
        PickResult result = this.photoLoader.parseIntent(getIntent());
        if (result.isSuccess()) {
            this.photoData = new PhotoData(result.getLandscapeInfo(), result.uri);
            updateNeedsSave();
            this.pendingResult = result;
            return;
        }
        finish();
    }

    private void loadNewPhoto() {
        // Feeds the launching intent to handleResult as if it were a successful picker reply with
        // request code 100.
        PickResult result = this.photoLoader.handleResult(100, RESULT_OK, getIntent());
        if (result.isSuccess()) {
            this.photoData = new PhotoData(result.getLandscapeInfo(), result.uri);
            updateNeedsSave();
            this.pendingResult = result;
            return;
        }
        finish();
    }

    private void updateNeedsSave() {
        if (this.photoData != null && !this.photoData.hasSourceUri()) {
            this.needsSave = true;
        }
    }

    private void initPhotoLoader(Bundle savedInstanceState) {
        this.photoLoader = new PhotoIO(this);
    }

    public void onBackPressed() {
        BaseFragment baseFragment = findTopFragment();
        // A fragment that consumes back stops here; otherwise, when no BaseFragment is found or
        // the back stack is empty, the bitmaps are freed before the default back handling.
        if (baseFragment == null || !baseFragment.handleBack()) {
            if (baseFragment == null || getSupportFragmentManager().getBackStackEntryCount() == 0) {
                recyclePhoto();
            }
            super.onBackPressed();
        }
    }

    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        BaseFragment top = findTopFragment();
        if (top != null) {
            top.onWindowFocusChanged(focus);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                BaseFragment baseFragment = findTopFragment();
                // Up goes first to the top fragment; if it does not consume it, one screen is
                // popped, and popping the last one finishes through onBackStackChanged.
                if (baseFragment == null || !baseFragment.handleBack()) {
                    getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns null whenever the back stack is empty, even if fragments are attached; otherwise the
     * last BaseFragment in the manager's list, so for [A, B] with only A a BaseFragment, A is
     * returned.
     */
    private BaseFragment findTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment) {
                return (BaseFragment) fragment;
            }
        }
        return null;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps a step code from a fragment to the next screen: 1 sky selector, 2 mask editor, 8
     * eraser, 5 returns the result, 7 finishes without setting one, 4 and 6 are ignored and any
     * other code throws.
     */
    public void onStepSelected(int step) {
        switch (step) {
            case 1:
                ErrorDialog.showSkySelector(getSupportFragmentManager(), true);
                return;
            case 2:
                ErrorDialog.showMaskEditor(getSupportFragmentManager(), false);
                return;
            case 3:
                // A photo with a source URI goes to the save screen first; one without returns the
                // result straight away.
                if (this.photoData.hasSourceUri()) {
                    ErrorDialog.showSaveScreen(getSupportFragmentManager(), false);
                    return;
                } else {
                    finishWithResult();
                    return;
                }
            case 4:
            case 6:
                return;
            case 5:
                finishWithResult();
                return;
            case 7:
                finish();
                return;
            case 8:
                ErrorDialog.showEraser(getSupportFragmentManager(), true, false);
                return;
            default:
                throw new UnsupportedOperationException("Unknown source has called onAccept method. Src code: " + step);
        }
    }

    /**
     * The source code is ignored: any primary action pops one screen.
     */
    public void onPrimaryAction(int source) {
        getSupportFragmentManager().popBackStack();
    }

    public void onSecondaryAction(int source) {
        finishWithResult();
    }

    /**
     * Each NavigationListener method forwards to the primary or secondary action, so the state
     * value is ignored too.
     */
    public void goToState(int state) { onPrimaryAction(state); }

    public void navigateBack(int state) { onPrimaryAction(state); }

    public void finish(int state) { onSecondaryAction(state); }

    public void finishWithState(int state) { onSecondaryAction(state); }

    public void setParam(String key, boolean value) {
        this.resultExtras.putBoolean(key, value);
    }

    /**
     * An extra on the launching intent wins over setParam: if the intent holds x as false and
     * setParam stored true, false is returned.
     */
    public boolean getParam(String key, boolean defaultValue) {
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey(key)) {
            return this.resultExtras.getBoolean(key, defaultValue);
        }
        return getIntent().getExtras().getBoolean(key);
    }

    /**
     * photoData must be non-null here. The URL is read and the top fragment is asked for changes
     * before recyclePhoto clears photoData, and a SkyEraserFragment is recycled before the
     * activity finishes.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        result.setData(Uri.parse(this.photoData.landscapeInfo.getUrl()));
        BaseFragment fragment = findTopFragment();
        if (fragment != null) {
            result.putExtra(EXTRA_HAS_CHANGES, fragment.getHasChanges());
            if (fragment instanceof SkyEraserFragment) {
                ((SkyEraserFragment) fragment).recycle();
            }
        }
        putExtraParams(result);
        putResultExtras(result);
        setResult(RESULT_OK, result);
        recyclePhoto();
        finish();
    }

    private void putResultExtras(Intent intent) {
        intent.putExtras(this.resultExtras);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code goes to the loader; any result it does not report as a success ends
        // the activity.
        PickResult result = this.photoLoader.handleResult(requestCode, resultCode, data);
        if (result.isSuccess()) {
            this.photoData = new PhotoData(result.getLandscapeInfo(), result.uri);
            updateNeedsSave();
            this.pendingResult = result;
            return;
        }
        finish();
    }

    public PhotoIO getEditor() {
        return this.photoLoader;
    }

    public PhotoData getSourcePhoto() {
        return this.photoData;
    }

    /**
     * Copies into the existing instance when there is one, so a reference taken earlier from
     * getSourcePhoto sees the new content.
     */
    public void setLoadedPhoto(PhotoData photoData) {
        if (this.photoData == null) {
            this.photoData = photoData;
        } else {
            this.photoData.copyFrom(photoData);
        }
    }

    /**
     * Treats pendingUri as a picker reply. The screen is posted rather than shown at once and
     * skipped if the activity is finishing, and pendingResult stays unset, so onPostResume does
     * not show a second screen.
     */
    private void openGalleryPicker() {
        Intent data = new Intent();
        data.setData(pendingUri);
        final PickResult result = this.photoLoader.handleResult(100, RESULT_OK, data);
        if (result.isSuccess()) {
            this.photoData = new PhotoData(result.getLandscapeInfo(), result.uri);
            ThreadUtils.post(new Runnable() {
                public void run() {
                    if (!SkyEraserActivity.this.isFinishing()) {
                        if (SkyEraserActivity.galleryMode) {
                            ErrorDialog.showEraser(SkyEraserActivity.this.getSupportFragmentManager(), true, true);
                        } else if (result.isNewItem()) {
                            throw new Error("NOT implemented");
                        } else {
                            ErrorDialog.showPreview(SkyEraserActivity.this.getSupportFragmentManager(), true, true, false);
                        }
                    }
                }
            });
            return;
        }
        finish();
    }

    public void onBackStackChanged() {
        // Finishes when the last entry is popped, for example by up or by onPrimaryAction on the
        // only screen.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    public static Intent createLandscapeIntent(Context context, String landscapeId) {
        // The landscape id becomes the intent data; onCreate routes this action to
        // loadPhotoFromIntent.
        Intent result = new Intent(context, SkyEraserActivity.class);
        result.setAction(ACTION_OPEN_LANDSCAPE);
        result.setData(Uri.parse(landscapeId));
        return result;
    }

    protected void onPostResume() {
        // Runs after onActivityResult, so a photo picked or parsed earlier gets its first screen
        // once the activity and its fragments have resumed.
        super.onPostResume();
        if (this.pendingResult != null) {
            showInitialScreen();
        }
    }

    /**
     * A photo with a source URI always opens in preview. Otherwise the properties action shows
     * only the properties panel, and any other action registers an unsaved photo with the gallery
     * when enabled, then opens the action chooser or sky editor for photos that want a sky, or the
     * landscape editor.
     */
    private void showInitialScreen() {
        boolean propertiesOnly = false;
        if (this.photoData.hasSourceUri()) {
            ErrorDialog.showPreview(getSupportFragmentManager(), true, true, false);
        } else if (getIntent().getAction() != null) {
            switch (getIntent().getAction()) {
                case ACTION_OPEN_PROPERTIES:
                    showPropertiesPanel();
                    propertiesOnly = true;
                    break;
            }

            if (!propertiesOnly) {
                if (GalleryUtils.isEnabled(this) && this.needsSave) {
                    GalleryUtils.register(this, this.photoData.landscapeInfo.getUrl());
                }
                if (this.photoData.landscapeInfo.wantSky()) {
                    // The chooser is the default when the extra is absent.
                    if (getIntent().getBooleanExtra(EXTRA_SELECT_ACTION, true)) {
                        ErrorDialog.showActionChooser(getSupportFragmentManager(), true, true);
                    } else {
                        ErrorDialog.showSkyEditor(getSupportFragmentManager(), true, true, true);
                    }
                } else {
                    ErrorDialog.showLandscapeEditor(getSupportFragmentManager(), true, true, true, true);
                }
            }
        }
        // Clearing makes the screen one-shot, so a later resume does not push it again.
        this.pendingResult = null;
    }

    private void showPropertiesPanel() {
        ErrorDialog.showProperties(getSupportFragmentManager(), true, true);
    }
}
