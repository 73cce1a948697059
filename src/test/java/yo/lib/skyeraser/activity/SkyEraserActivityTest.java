/*
 * Starts SkyEraserActivity by action and data or through its static helpers, then checks each
 * screen it reaches. Photos are JPEGs on external storage with a sky over land. Landscapes are
 * first saved through PhotoIO and SaveLandscapeTask so the activity can open them. Loading and
 * saving run off the main thread, so every step ends with settle(). assertScreen checks which
 * fragment fills the container. Results are read from the shadowed activity and from the landscape
 * file parsed again.
 */
package yo.lib.skyeraser.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.nio.file.Files;

import yo.lib.AppConstants;
import yo.lib.R;
import yo.lib.skyeraser.core.*;
import yo.lib.skyeraser.ui.dialog.ErrorDialog;
import yo.lib.skyeraser.ui.fragment.*;
import yo.lib.skyeraser.ui.view.ThresholdSeekBar;
import yo.lib.stage.landscape.LandscapeInfo;

/** The sky eraser started as its callers start it, driven through its menus, buttons and back. */
@RunWith(RobolectricTestRunner.class)
public class SkyEraserActivityTest {
    /**
     * The action that opens a new photo at the crop screen.
     */
    private static final String NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
    /**
     * Colours as they appear in the drawing view's release mask: red marks erased pixels and
     * yellow marks the magic wand's selection.
     */
    private static final int MASK_RED = 0xffdc0000, SELECTION_YELLOW = 0xffffff00;
    private ActivityController<SkyEraserActivity> controller;
    private SkyEraserActivity act;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        // Photos and landscape files are written to external storage, so the permission is granted
        // before each test.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A JPEG whose top two thirds are a blue sky getting lighter downwards, over green land. */
    private Uri photo(String name, int w, int h) throws Exception {
        // The whole bitmap starts as green land; the loop then overwrites the top two thirds with
        // sky.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 140, 40));
        // Red and green grow by one every two rows. In a 300-row photo the sky fills rows 0 to 199
        // and goes from (20, 100, 250) to (119, 199, 250), so the sky holds a range of colours
        // rather than one.
        for (int y = 0; y < h * 2 / 3; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, Color.rgb(20 + y / 2, 100 + y / 2, 250));
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, os); }
        return Uri.fromFile(f);
    }

    /** A saved landscape whose top third is erased sky. */
    private String landscape(String name) throws Exception {
        LandscapeInfo info = new LandscapeInfo();
        info.setType("picture");
        info.setId(name + "-id");
        info.setName(name);
        PhotoData data = new PhotoData(info, photo(name + ".jpg", 400, 300));
        // Loading fills previewBitmap, whose size sets the mask bitmap's size.
        new PhotoIO(app).loadPhoto(data);
        data.bitmap = Bitmap.createBitmap(data.previewBitmap.getWidth(), data.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // The mask's top third is painted MASK_RED, the erased-sky colour.
        for (int y = 0; y < data.bitmap.getHeight() / 3; y++) for (int x = 0; x < data.bitmap.getWidth(); x++) data.bitmap.setPixel(x, y, MASK_RED);
        // Saving runs asynchronously and reports to an empty callback, so settle() waits for the
        // file to appear.
        new SaveLandscapeTask(app, data, () -> {}).execute();
        settle();
        // The returned path is the .yla file in the landscape folder, named after the landscape.
        return new File(landscapeDir(), name + ".yla").getAbsolutePath();
    }

    private LandscapeInfo readBack(String url) {
        // Parsing the saved file again lets the tests see what was written rather than what the
        // activity holds in memory.
        return new PhotoIO(act).parseIntent(new Intent().setData(Uri.parse(url))).getLandscapeInfo();
    }

    private File landscapeDir() {
        return new File(Environment.getExternalStorageDirectory(), AppConstants.LANDSCAPE_FOLDER);
    }

    private Intent intent(String action, Uri data) {
        return new Intent(app, SkyEraserActivity.class).setAction(action).setData(data);
    }

    private void start(Intent intent) throws Exception {
        // The controller is kept so tests can later recreate the activity or drive its lifecycle
        // around a chooser.
        act = (controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup()).get();
        settle();
    }

    /** Runs the main looper while loaders and save tasks finish on their threads. */
    private void settle() throws InterruptedException {
        // Thirty rounds of idling, each followed by a 30 ms sleep, give background work about 0.9
        // s to finish and post back.
        for (int i = 0; i < 30; i++, Thread.sleep(30)) shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertScreen(Class<?> screen) {
        // This compares exact classes, so a subclass of the expected screen fails.
        assertEquals(screen, act.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_container).getClass());
    }

    /** Taps a toolbar menu item that the current screen shows. */
    private void menu(int id) throws Exception {
        Toolbar toolbar = act.findViewById(R.id.my_toolbar);
        // Asserting the item exists first gives a clear failure when the current screen does not
        // offer it, instead of a silent no-op.
        assertNotNull("menu item shown", toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private void click(int id) throws Exception { act.findViewById(id).performClick(); settle(); }

    private void back() throws Exception { act.onBackPressed(); settle(); }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and no meta keys are pressed.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void stroke(View v, float x1, float y1, float x2, float y2) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, x1, y1);
        // Four moves at quarter steps end on the target. From cx − 60 to cx + 60 the moves go to
        // cx − 30, cx, cx + 30 and cx + 60.
        for (int i = 1; i <= 4; i++) touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        touch(v, MotionEvent.ACTION_UP, x2, y2);
        settle();
    }

    private int count(Bitmap b, int color) {
        int n = 0;
        // Sampling every second row and column counts about a quarter of the pixels. That is
        // enough, since the tests only compare counts with each other or with zero.
        for (int y = 0; y < b.getHeight(); y += 2) for (int x = 0; x < b.getWidth(); x += 2) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    /** New photo, then the welcome screen's "Erase the sky"; the magic wand taps the sky at the centre. */
    private DrawingView eraserWithSelection() throws Exception {
        start(intent(NEW_PHOTO, photo("lake.jpg", 400, 300)));
        // Forward leaves the crop screen for the welcome screen, whose Next button opens the
        // eraser.
        menu(R.id.forward);
        click(R.id.next);
        assertScreen(SkyEraserFragment.class);
        DrawingView view = act.findViewById(R.id.drawing);
        // 20 px above the centre lies inside the sky, which fills the top two thirds of the photo.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f - 20);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f - 20);
        settle();
        return view;
    }

    // --- new photo to landscape ---

    @Test
    public void newPhotoWalksCropWelcomeEraserHorizonPropertiesAndSaves() throws Exception {
        start(intent(NEW_PHOTO, photo("beach.jpg", 400, 300)).putExtra("param_remove_source", false));
        assertScreen(CropFragment.class);
        PhotoData data = act.getSourcePhoto();
        int w = data.previewBitmap.getWidth(), h = data.previewBitmap.getHeight();
        // A quarter turn swaps width and height, and the opposite turn brings the width back.
        click(R.id.rotate_left);
        assertEquals(h, data.previewBitmap.getWidth());
        click(R.id.rotate_right);
        assertEquals(w, data.previewBitmap.getWidth());
        menu(R.id.forward);
        assertScreen(NewPhotoWelcomeFragment.class);
        click(R.id.next);
        assertScreen(SkyEraserFragment.class);
        menu(R.id.forward);
        assertScreen(LandscapePreviewFragment.class);
        assertEquals("Horizon Level", act.getSupportActionBar().getTitle());
        menu(R.id.forward);
        assertScreen(LandscapePropertiesFragment.class);
        TextView name = act.findViewById(R.id.landscape_name);
        name.setText("");
        // An empty name must keep the activity open and mark the field with an error instead of
        // saving.
        menu(R.id.forward);
        assertFalse(act.isFinishing());
        assertNotNull(name.getError());
        name.setText("My beach");
        menu(R.id.forward);
        File yla = new File(landscapeDir(), "My beach.yla");
        assertTrue(yla.exists());
        var sa = shadowOf(act);
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        // The result carries the saved file's path and the updated flag for the caller.
        assertEquals(yla.getAbsolutePath(), sa.getResultIntent().getData().getPath());
        assertTrue(sa.getResultIntent().getBooleanExtra("param_landscape_updated", false));
    }

    // --- erasing on the eraser screen ---

    @Test
    public void eraserSelectsWithMagicWandErasesRecoversUndoesAndPreviews() throws Exception {
        DrawingView view = eraserWithSelection();
        int selected = count(view.getReleaseMask(), SELECTION_YELLOW);
        assertTrue(selected > 0);
        ThresholdSeekBar bar = act.findViewById(R.id.magic_threshold_seek_bar);
        // Three DPAD_LEFT presses lower the wand's threshold, which must shrink the selection
        // without emptying it.
        for (int i = 0; i < 3; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        settle();
        int narrower = count(view.getReleaseMask(), SELECTION_YELLOW);
        assertTrue(narrower > 0 && narrower < selected);
        // 40 px above the centre keeps the stroke within the sky band.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f - 40;
        click(R.id.penButton);
        stroke(view, cx - 60, cy, cx + 60, cy);
        int erased = count(view.getReleaseMask(), MASK_RED);
        assertTrue(erased > 0);
        click(R.id.eraserButton);
        // The eraser tool on the same line recovers everything the pen erased.
        stroke(view, cx - 60, cy, cx + 60, cy);
        assertEquals(0, count(view.getReleaseMask(), MASK_RED));
        // Undo restores exactly the pen's erased count, so the recovery was a single undoable
        // step.
        click(R.id.undoButton);
        assertEquals(erased, count(view.getReleaseMask(), MASK_RED));
        click(R.id.previewButton);
        assertScreen(LandscapePreviewFragment.class);
        assertEquals("Preview", act.getSupportActionBar().getTitle());
        back();
        // The view is looked up again because coming back from the preview may give a new view.
        // The mask must survive the round trip.
        assertEquals(erased, count(((DrawingView) act.findViewById(R.id.drawing)).getReleaseMask(), MASK_RED));
    }

    @Test
    public void previewDragBeforeStageIsBuiltKeepsScreen() throws Exception {
        eraserWithSelection();
        click(R.id.previewButton);
        // Dragging at once, before the preview's stage is built, must not leave the preview
        // screen.
        stroke(act.findViewById(R.id.container), 100, 100, 200, 100);
        assertScreen(LandscapePreviewFragment.class);
    }

    // --- edit an existing landscape ---

    private PreferenceFragmentCompat actions() {
        Fragment screen = act.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_container);
        // The edit screen shows its actions as preferences inside a child fragment.
        return (PreferenceFragmentCompat) screen.getChildFragmentManager().findFragmentById(R.id.preference_container);
    }

    @Test
    public void existingLandscapeOffersActionsAndSavesHorizonBackToItsFile() throws Exception {
        String url = landscape("Hills");
        start(SkyEraserActivity.createLandscapeIntent(app, url));
        assertScreen(EditLandscapeFragment.class);
        PreferenceFragmentCompat list = actions();
        for (String key : new String[]{"key_erase", "key_crop", "key_props", "key_horizon"}) assertNotNull(list.findPreference(key).getTitle());
        list.findPreference("key_horizon").performClick();
        settle();
        assertScreen(LandscapePreviewFragment.class);
        // Dragging up from y 200 to 140 moves the horizon. The level is read right after the drag,
        // before back saves it.
        stroke(act.findViewById(R.id.preview_view), 100, 200, 100, 140);
        int level = act.getSourcePhoto().landscapeInfo.getHorizonLevel();
        back();
        assertScreen(EditLandscapeFragment.class);
        // Going back from the horizon screen writes the level into the landscape's file.
        assertEquals(level, readBack(url).getHorizonLevel());
        back();
        // Back from the actions list ends the activity with the landscape's path as its result.
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(url, shadowOf(act).getResultIntent().getData().getPath());
    }

    @Test
    public void actionsListShownAgainAfterRecreationOnNextStep() throws Exception {
        start(SkyEraserActivity.createLandscapeIntent(app, landscape("Cliffs")));
        ViewGroup rows = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.list_container)).getChildAt(0);
        // The fourth row opens the properties screen.
        rows.getChildAt(3).performClick();
        settle();
        assertScreen(LandscapePropertiesFragment.class);
        // Recreating while on the properties screen must keep the way back to the actions list.
        act = controller.recreate().get();
        settle();
        back();
        assertScreen(EditLandscapeFragment.class);
        assertNotNull(act.findViewById(android.R.id.list_container));
    }

    // --- properties from outside ---

    @Test
    public void propertiesFromGalleryReportChanges() throws Exception {
        String url = landscape("Dunes");
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper starts the activity for a result from the given activity. Its recorded intent
        // is then used to start the eraser here.
        SkyEraserActivity.startProperties(gallery, url, 12);
        start(shadowOf(gallery).getNextStartedActivityForResult().intent);
        assertScreen(LandscapePropertiesFragment.class);
        assertEquals("Dunes", ((TextView) act.findViewById(R.id.landscape_name)).getText().toString());
        ((TextView) act.findViewById(R.id.description)).setText("Sand at dusk");
        menu(R.id.accept);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // Accept reports the change and writes the new description into the file.
        assertTrue(shadowOf(act).getResultIntent().getBooleanExtra("extra_has_changes", false));
        assertEquals("Sand at dusk", readBack(url).getDescription());
    }

    // --- pick any source ---

    private Intent openAnyChooser() throws Exception {
        start(intent("action_open_any", null));
        // With no data, the activity asks for a source by starting a chooser for a result.
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    /** The activity waits stopped behind the chooser, then gets its result. */
    private void returnFromChooser(Intent chooser, Intent result) throws Exception {
        // Pausing and stopping first mirrors an activity covered by the chooser. The result is
        // delivered before the activity restarts.
        controller.pause().stop();
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, result);
        controller.restart().start().resume();
        settle();
    }

    @Test
    public void openAnySendsChooserAndPickedImageContinuesAsNewPhoto() throws Exception {
        Intent chooser = openAnyChooser();
        // The chooser wraps an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        returnFromChooser(chooser, new Intent().setData(photo("pick.jpg", 300, 200)));
        assertScreen(CropFragment.class);
        menu(R.id.forward);
        assertScreen(NewPhotoWelcomeFragment.class);
    }

    @Test
    public void openAnyTakesCameraShotAsNewPhoto() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "com.camera";
        // Registering a handler for image capture lets the chooser add a camera intent as its
        // first initial intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent chooser = openAnyChooser();
        Intent shoot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File shot = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The shot is placed where the camera intent asked for output. The result carries no data,
        // so the photo can only come from that file.
        Files.copy(new File(photo("shot.jpg", 300, 200).getPath()).toPath(), shot.toPath());
        returnFromChooser(chooser, null);
        assertScreen(CropFragment.class);
        assertEquals(300, act.getSourcePhoto().previewBitmap.getWidth());
    }

    // --- open a PhotoData parcel ---

    @Test
    public void photoDataParcelOpensCrop() throws Exception {
        LandscapeInfo info = new LandscapeInfo();
        info.setType("picture");
        info.setId("parcel-id");
        // The photo arrives as a parcelable PhotoData extra rather than a URI.
        start(intent("yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA", null).putExtra("extra_photo_data", new PhotoData(info, photo("parcel.jpg", 300, 200))));
        assertScreen(CropFragment.class);
        assertEquals(300, act.getSourcePhoto().previewBitmap.getWidth());
    }

    // --- discarding edits and unreadable photos ---

    @Test
    public void backWithEditsAsksToDiscard() throws Exception {
        DrawingView view = eraserWithSelection();
        // The wand tap left an undoable edit, so back must ask before discarding it.
        assertTrue(view.canUndo());
        back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertScreen(SkyEraserFragment.class);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button confirms the discard, the activity leaves the eraser for the
        // welcome screen.
        settle();
        assertScreen(NewPhotoWelcomeFragment.class);
    }

    @Test
    public void unreadablePhotoShowsErrorDialog() throws Exception {
        File bad = new File(Environment.getExternalStorageDirectory(), "DCIM/broken.jpg");
        bad.getParentFile().mkdirs();
        // Text bytes are not a decodable image, so loading the photo fails.
        try (FileOutputStream os = new FileOutputStream(bad)) { os.write("not a picture".getBytes()); }
        start(intent(NEW_PHOTO, Uri.fromFile(bad)));
        // The failure is shown as an ErrorDialog fragment under the "error_dialog" tag.
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("error_dialog") instanceof ErrorDialog);
    }
}
