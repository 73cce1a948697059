package yo.lib.skyeraser.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import yo.lib.AppConstants;
import yo.lib.R;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.skyeraser.ui.dialog.ErrorDialog;
import yo.lib.skyeraser.ui.fragment.*;
import yo.lib.skyeraser.ui.view.ThresholdSeekBar;
import yo.lib.stage.landscape.LandscapeInfo;

/** The sky eraser started as its callers start it, driven through its menus, buttons and back. */
@RunWith(RobolectricTestRunner.class)
public class ScratchEditorTest {
    private static final String NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
    private static final int MASK_RED = 0xffdc0000, SELECTION_YELLOW = 0xffffff00;
    private ActivityController<SkyEraserActivity> controller;
    private SkyEraserActivity act;

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // --- shared setup ---

    /** A JPEG whose top two thirds are a blue sky getting lighter downwards, over green land. */
    private Uri photo(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 140, 40));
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
        new PhotoIO(RuntimeEnvironment.getApplication()).loadPhoto(data);
        data.bitmap = Bitmap.createBitmap(data.previewBitmap.getWidth(), data.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < data.bitmap.getHeight() / 3; y++) for (int x = 0; x < data.bitmap.getWidth(); x++) data.bitmap.setPixel(x, y, MASK_RED);
        new SaveLandscapeTask(RuntimeEnvironment.getApplication(), data, () -> {}).execute();
        settle();
        return new File(landscapeDir(), name + ".yla").getAbsolutePath();
    }

    private LandscapeInfo readBack(String url) {
        return new PhotoIO(RuntimeEnvironment.getApplication()).parseIntent(new Intent().setData(Uri.parse(url))).getLandscapeInfo();
    }

    private File landscapeDir() {
        return new File(Environment.getExternalStorageDirectory(), AppConstants.LANDSCAPE_FOLDER);
    }

    private Intent intent(String action, Uri data) {
        return new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class).setAction(action).setData(data);
    }

    private void start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
        act = controller.get();
        settle();
    }

    /** Runs the main looper while loaders and save tasks finish on their threads. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    private Fragment top() {
        return act.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_container);
    }

    /** Taps a toolbar menu item that the current screen shows. */
    private void menu(int id) throws Exception {
        Toolbar toolbar = act.findViewById(R.id.my_toolbar);
        assertNotNull("menu item shown", toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private void click(int id) throws Exception {
        act.findViewById(id).performClick();
        settle();
    }

    private void back() throws Exception {
        act.onBackPressed();
        settle();
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void stroke(View v, float x1, float y1, float x2, float y2) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        touch(v, MotionEvent.ACTION_UP, x2, y2);
        settle();
    }

    private int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2) for (int x = 0; x < b.getWidth(); x += 2) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    /** New photo, then the welcome screen's "Erase the sky"; the magic wand taps the sky at the centre. */
    private DrawingView eraserWithSelection() throws Exception {
        start(intent(NEW_PHOTO, photo("lake.jpg", 400, 300)));
        menu(R.id.forward);
        click(R.id.next);
        assertTrue(top() instanceof SkyEraserFragment);
        DrawingView view = act.findViewById(R.id.drawing);
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f - 20);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f - 20);
        settle();
        return view;
    }


    private void show(String what) {
        System.out.println("## " + what + ": top=" + top() + " title=" + act.getSupportActionBar().getTitle() + " fin=" + act.isFinishing() + " rc=" + shadowOf(act).getResultCode()
            + " menu=" + menuIds());
    }
    private String menuIds() {
        Toolbar toolbar = act.findViewById(R.id.my_toolbar);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < toolbar.getMenu().size(); i++) b.append(act.getResources().getResourceEntryName(toolbar.getMenu().getItem(i).getItemId())).append(toolbar.getMenu().getItem(i).isVisible() ? "" : "(h)").append(',');
        return b.toString();
    }

    public void eraseFromList() throws Exception {
        String url = landscape("Hills");
        start(SkyEraserActivity.createLandscapeIntent(RuntimeEnvironment.getApplication(), url));
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.preference_container);
        list.findPreference("key_erase").performClick();
        settle();
        show("erase");
        DrawingView view = act.findViewById(R.id.drawing);
        System.out.println("red before " + count(view.undoHolder.getRedBitmap(), MASK_RED) + " release " + count(view.getReleaseMask(), MASK_RED));
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f - 10);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f - 10);
        settle();
        show("tapped");
        click(R.id.penButton);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f - 10;
        stroke(view, cx - 60, cy, cx + 60, cy);
        System.out.println("release red " + count(view.getReleaseMask(), MASK_RED));
        menu(R.id.accept);
        show("accepted");
        System.out.println("saved mask red " + readMaskRed(url));
        System.out.println("red recycled " + view.undoHolder.getRedBitmap().isRecycled());
        try { view.draw(new android.graphics.Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))); System.out.println("draw ok"); } catch (Throwable t) { System.out.println("draw: " + t); }
        try { stroke(view, cx - 60, cy + 30, cx + 60, cy + 30); System.out.println("stroke ok"); } catch (Throwable t) { System.out.println("stroke: " + t); }
        back();
        show("back1");
    }

    private int readMaskRed(String url) throws Exception {
        LandscapeInfo li = readBack(url);
        PhotoData d = new PhotoData(li, null);
        new PhotoIO(RuntimeEnvironment.getApplication()).loadPhoto(d);
        return count(d.bitmap, MASK_RED);
    }

    public void cropFromList() throws Exception {
        String url = landscape("Hills2");
        start(SkyEraserActivity.createLandscapeIntent(RuntimeEnvironment.getApplication(), url));
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.preference_container);
        list.findPreference("key_crop").performClick();
        settle();
        show("crop");
        View crop = act.findViewById(R.id.editor_view);
        stroke(crop, 100, 200, 160, 200);
        menu(R.id.accept);
        show("accepted");
        System.out.println("info " + readBack(url).getLandscapeInfo() + " / " + readBack(url).getPortraitInfo());
        back();
        show("back1");
    }

    public void propsFromList() throws Exception {
        String url = landscape("Hills3");
        start(SkyEraserActivity.createLandscapeIntent(RuntimeEnvironment.getApplication(), url));
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.preference_container);
        list.findPreference("key_props").performClick();
        settle();
        show("props");
        ((TextView) act.findViewById(R.id.description)).setText("Green");
        back();
        show("back1");
        System.out.println("desc " + readBack(url).getDescription());
        list = (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.preference_container);
        list.findPreference("key_horizon").performClick();
        settle();
        show("horizon");
        menu(R.id.accept);
        show("h accepted");
    }

    public void fullNew() throws Exception {
        DrawingView view = eraserWithSelection();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f - 40;
        click(R.id.penButton);
        stroke(view, cx - 60, cy, cx + 60, cy);
        System.out.println("release red " + count(view.getReleaseMask(), MASK_RED) + " " + view.getReleaseMask().getWidth());
        menu(R.id.forward);
        show("horizon");
        stroke(act.findViewById(R.id.preview_view), 100, 200, 100, 150);
        int level = act.getSourcePhoto().landscapeInfo.getHorizonLevel();
        menu(R.id.forward);
        show("props");
        System.out.println("name " + ((TextView) act.findViewById(R.id.landscape_name)).getText());
        ((TextView) act.findViewById(R.id.landscape_name)).setText("Lake");
        menu(R.id.forward);
        show("saved");
        String url = shadowOf(act).getResultIntent().getData().getPath();
        System.out.println("url " + url + " level " + level + " file level " + readBack(url).getHorizonLevel() + " mask red " + readMaskRed(url) + " src exists " + new File(Environment.getExternalStorageDirectory(), "DCIM/lake.jpg").exists());
    }

    public void skip() throws Exception {
        start(intent(NEW_PHOTO, photo("skip.jpg", 400, 300)));
        menu(R.id.forward);
        click(R.id.link);
        show("skipped");
        System.out.println("res " + shadowOf(act).getResultIntent() + " " + (shadowOf(act).getResultIntent() == null ? "" : shadowOf(act).getResultIntent().getData().getPath()));
    }

    public void previewAndBack() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DrawingView view = eraserWithSelection();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f - 40;
        click(R.id.penButton);
        stroke(view, cx - 60, cy, cx + 60, cy);
        System.out.println("release red " + count(view.getReleaseMask(), MASK_RED));
        click(R.id.previewButton);
        show("preview");
        try { stroke(act.findViewById(R.id.container), 50, 200, 200, 200); System.out.println("scroll ok"); } catch (Throwable t) { t.printStackTrace(System.out); }
        back();
        show("back");
        view = act.findViewById(R.id.drawing);
        System.out.println("after back red " + count(view.getReleaseMask(), MASK_RED) + " canUndo " + view.canUndo());
    }

    @Test
    public void camera() throws Exception {
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.camera"; ri.activityInfo.name = "com.camera.Shoot";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), ri);
        start(new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class).setAction("action_open_any"));
        ShadowActivity.IntentForResult chooser = shadowOf(act).getNextStartedActivityForResult();
        android.os.Parcelable[] extra = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent cam = (Intent) extra[0];
        Uri out = cam.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        System.out.println("cam " + cam + " out " + out);
        Uri src = photo("cam.jpg", 300, 200);
        java.nio.file.Files.copy(new File(src.getPath()).toPath(), new File(out.getPath()).toPath());
        controller.pause().stop();
        shadowOf(act).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        try { controller.restart().start().resume(); settle(); show("cam"); menu(R.id.forward); show("fwd"); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
