/*
 * Exercises the landscape gallery activity under Robolectric against archives written by the
 * editor's own SaveLandscapeTask. Each gallery test saves .yla landscapes into PhotoIO's cache
 * folder and then opens the gallery through the chooser intent PhotoIO builds. It then drives the
 * grid and its selection action mode and checks views, result intents, started activities and
 * files on disk. Background work such as thumbnail writing and deletion is waited on with settle,
 * which polls a condition while draining the main looper. The last two tests call
 * LandscapeThumbLoadTask directly, with no activity.
 */
package yo.lib.system.gallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.stage.landscape.LandscapeInfo;

@RunWith(RobolectricTestRunner.class)
public class LandscapeGalleryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Writes into and reads from the cache folder the gallery lists, so landscapes saved here are
     * the ones the gallery shows.
     */
    private final PhotoIO io = new PhotoIO(app);

    /** A landscape archive written by the editor's own save: a blue photo, the top half masked as sky. */
    private String save(String name) {
        // The id is "id-" plus the name, so save("alps") gives "id-alps", which the tap test reads
        // back through PhotoIO.
        LandscapeInfo li = new LandscapeInfo(); li.setType("picture"); li.setId("id-" + name); li.setName(name);
        PhotoData pd = new PhotoData(li, null);
        // rawData holds this 400x300 all-blue photo as JPEG bytes, the photo part of the archive.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        pd.rawData = bos.toByteArray();
        // pd.bitmap is the sky mask: a new ARGB_8888 bitmap starts fully transparent, and rows 0
        // to 149 (the top half of 300) are painted opaque 0xffdc0000.
        pd.bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 150; y++) for (int x = 0; x < 400; x++) pd.bitmap.setPixel(x, y, 0xffdc0000);
        // The anonymous subclass calls saveLandscape() straight on the test thread instead of
        // running the task, so the archive exists when save returns; the returned path is the
        // archive file's path.
        return new SaveLandscapeTask(app, pd, () -> {}) { String run() { return saveLandscape(); } }.run();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each round
     * so results posted from worker threads are delivered; fails the test if the condition is
     * still false.
     */
    private static void settle(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the gallery through the intent PhotoIO's photo chooser offers once the folder holds landscapes. */
    private LandscapeGallery open() throws Exception {
        // The gallery's intent is expected as the last entry of EXTRA_INITIAL_INTENTS, which the
        // component check below confirms; call this only after at least one save.
        Parcelable[] extra = io.createPhotoChooserIntent().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent intent = (Intent) extra[extra.length - 1];
        assertEquals(LandscapeGallery.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and the idle delivers
        // whatever loading it posted.
        LandscapeGallery a = Robolectric.buildActivity(LandscapeGallery.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static GridView grid(Activity a) { return a.findViewById(R.id.image_gridview); }

    private static LandscapeGalleryAdapter adapter(Activity a) { return (LandscapeGalleryAdapter) grid(a).getAdapter(); }

    private static Set<String> names(Activity a) {
        Set<String> s = new TreeSet<>();
        for (int i = 0; i < adapter(a).getCount(); i++) s.add(adapter(a).getItem(i).getLandscapeInfo().getName());
        return s;
    }

    private static int pos(Activity a, String name) {
        // Precondition: the name must be listed, as the loop has no upper bound.
        for (int i = 0; ; i++) if (adapter(a).getItem(i).getLandscapeInfo().getName().equals(name)) return i;
    }

    @Test
    public void browseListsLandscapesWithThumbnailsDropsBadFilesShowsEmptyView() throws Exception {
        // With nothing saved yet, built from a plain intent: the empty view must show and the
        // adapter must be empty.
        Activity empty = Robolectric.buildActivity(LandscapeGallery.class, new Intent(app, LandscapeGallery.class)).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyResults).getVisibility());
        assertEquals(0, adapter(empty).getCount());

        save("alps"); save("beach"); save("city");
        // bad.yla is a zip holding only a landscape.ywlj with a name and no photo; the gallery
        // must toast "bad.yla has bad format", delete the file and list only the three good
        // archives.
        File bad = new File(io.getCacheDirPath(1), "bad.yla");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bad))) {
            z.putNextEntry(new ZipEntry("landscape.ywlj")); z.write("{\"name\":\"bad\"}".getBytes()); z.closeEntry();
        }
        LandscapeGallery a = open();
        assertEquals(new TreeSet<>(Arrays.asList("alps", "beach", "city")), names(a));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("bad.yla has bad format"));
        assertFalse(bad.exists());
        assertEquals(View.GONE, a.findViewById(R.id.emptyResults).getVisibility());

        File thumbs = new File(app.getCacheDir(), ".thumbnails");
        // Thumbnails are files in cacheDir/.thumbnails named after the archive plus ".thumbnail",
        // e.g. beach.yla gives beach.yla.thumbnail.
        settle(() -> new File(thumbs, "alps.yla.thumbnail").exists() && new File(thumbs, "city.yla.thumbnail").exists()
                && new File(thumbs, "beach.yla.thumbnail").exists());
        // Uses the adapter position as the child index, which holds while all cells are laid out.
        View cell = grid(a).getChildAt(pos(a, "beach"));
        LazyImageView iv = cell.findViewById(R.id.gallery_picture);
        // LazyImageView fills its drawable asynchronously, so the test waits until the sampled
        // pixel is no longer fully transparent.
        settle(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(60, 110) != 0);
        Bitmap thumb = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The thumbnail is 120 pixels wide; a blue channel above 250 lower down shows the unmasked
        // blue photo.
        assertEquals(120, thumb.getWidth());
        assertTrue(Color.blue(thumb.getPixel(60, 110)) > 250);
        assertNotEquals(thumb.getPixel(60, 110), thumb.getPixel(60, 10)); // sky tinted
        assertEquals("beach", ((android.widget.TextView) cell.findViewById(R.id.gallery_picture_text)).getText().toString());
    }

    @Test
    public void tapReturnsLandscapeUriThatPhotoIOAccepts() throws Exception {
        String path = save("alps");
        save("beach");
        LandscapeGallery a = open();
        int p = pos(a, "alps");
        // Clicking a cell is expected to finish the gallery with RESULT_OK and the archive's file
        // Uri as data.
        grid(a).performItemClick(grid(a).getChildAt(p), p, 0);
        ShadowActivity sa = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Uri uri = sa.getResultIntent().getData();
        assertEquals(path, uri.getPath());
        // Feeding the same result to PhotoIO.handleResult (request code 100) must load the archive
        // back, proven by the "id-alps" id.
        PhotoIO.PickResult r = io.handleResult(100, sa.getResultCode(), sa.getResultIntent());
        assertTrue(r.isSuccess());
        assertEquals("id-alps", r.getLandscapeInfo().getId());
    }

    /**
     * Checking items is what opens the gallery's action mode; the gallery keeps it in the private
     * field myActionMode, which is read here by reflection.
     */
    private static ActionMode select(LandscapeGallery a, String... names) throws Exception {
        for (String n : names) grid(a).setItemChecked(pos(a, n), true);
        java.lang.reflect.Field f = LandscapeGallery.class.getDeclaredField("myActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(a);
    }

    @Test
    public void selectionSharesOpensPropertiesAndDeletes() throws Exception {
        String alps = save("alps"), beach = save("beach"), city = save("city");
        LandscapeGallery a = open();
        ShadowActivity sa = shadowOf(a);

        ActionMode mode = select(a, "alps", "beach");
        assertEquals(2, adapter(a).getSelectedCount());
        // The third menu item is hidden while two landscapes are selected, and is shown when only
        // one is, as checked further down.
        assertFalse(mode.getMenu().getItem(2).isVisible());
        shadowOf(Looper.getMainLooper()).idle();
        // Only selected cells show their tint overlay.
        assertEquals(View.VISIBLE, grid(a).getChildAt(pos(a, "beach")).findViewById(R.id.tint).getVisibility());
        assertEquals(View.INVISIBLE, grid(a).getChildAt(pos(a, "city")).findViewById(R.id.tint).getVisibility());
        // Share starts a chooser wrapping ACTION_SEND_MULTIPLE with file Uris of exactly the
        // selected archives; a dialog stays up until the chooser's result arrives, after which the
        // selection is cleared.
        mode.getMenu().performIdentifierAction(R.id.action_share, 0);
        ShadowActivity.IntentForResult chooser = sa.getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(alps)), Uri.fromFile(new File(beach)))), new HashSet<>(uris));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        sa.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, adapter(a).getSelectedCount());

        mode = select(a, "city");
        assertTrue(mode.getMenu().getItem(2).isVisible());
        mode.getMenu().performIdentifierAction(R.id.action_props, 0);
        ShadowActivity.IntentForResult props = sa.getNextStartedActivityForResult();
        assertEquals(SkyEraserActivity.class.getName(), props.intent.getComponent().getClassName());
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES", props.intent.getAction());
        assertEquals(city, props.intent.getData().getPath());
        // The result with extra_has_changes true makes the gallery reload the folder, so the
        // deleted city drops out of the list.
        new File(city).delete(); // the editor removed it
        sa.receiveResult(props.intent, Activity.RESULT_OK, new Intent().putExtra("extra_has_changes", true));
        assertEquals(new TreeSet<>(Arrays.asList("alps", "beach")), names(a));

        File thumbs = new File(app.getCacheDir(), ".thumbnails");
        // Both thumbnails must exist before deleting, so the test can check that deletion removes
        // them too.
        settle(() -> new File(thumbs, "alps.yla.thumbnail").exists() && new File(thumbs, "beach.yla.thumbnail").exists());
        mode = select(a, "alps", "beach");
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Deletion runs in the background; once the adapter is empty, the archives and their
        // thumbnails must be gone, the dialog closed and the empty view shown.
        settle(() -> adapter(a).getCount() == 0);
        assertFalse(new File(alps).exists());
        assertFalse(new File(beach).exists());
        assertFalse(new File(thumbs, "alps.yla.thumbnail").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyResults).getVisibility());
    }

    @Test
    public void thumbOfPhotoAndMaskFilesAlreadyThumbnailSized() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.png"), mask = new File(app.getCacheDir(), "mask.png");
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        try (OutputStream os = new FileOutputStream(photo)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        try (OutputStream os = new FileOutputStream(mask)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        // Arguments are photo path, mask path and size "120"; both files are 120x120, already the
        // thumbnail size, and a bitmap must still come back.
        assertNotNull(new LandscapeThumbLoadTask().doInBackground(photo.getPath(), mask.getPath(), "120").getValue());
    }

    @Test
    public void thumbOfArchiveWithUndecodablePhotoIsSkipped() throws Exception {
        // The archive's photo.jpg holds three bytes that do not decode; with no mask and a
        // thumbnail folder set, the task must return a null value.
        File yla = new File(app.getCacheDir(), "broken.yla");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(yla))) {
            z.putNextEntry(new ZipEntry("photo.jpg")); z.write(new byte[] {1, 2, 3}); z.closeEntry();
        }
        LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
        task.setThumbDir(app.getCacheDir().getPath());
        assertNull(task.doInBackground(yla.getPath(), null, "120").getValue());
    }
}
