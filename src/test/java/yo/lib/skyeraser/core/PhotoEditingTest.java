/*
 * Exercises the sky-eraser editing pieces under Robolectric. Photos are loaded through PhotoIO,
 * with EXIF rotation and PNG alpha handled, then saved to .yla archives by SaveLandscapeTask and
 * read back. Several tests check that a failed save keeps the earlier archive and that loading or
 * picking an archive leaves no open file descriptor. DrawingView brushes and undo, the crop view,
 * the color strip, the magnifier drawable and color-kill sessions are each driven directly with
 * small synthetic bitmaps and touch events.
 */
package yo.lib.skyeraser.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;

import yo.lib.skyeraser.a.BrushDrawable;
import yo.lib.skyeraser.core.command.ColorKillerHolder;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.cv.ThumbnailComposer;
import yo.lib.stage.landscape.LandscapeInfo;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditingTest {

    /**
     * Writes a solid blue w x h JPEG to the app cache directory, named after the orientation. For
     * a nonzero orientation it adds an EXIF tag: 90 gives rotate-90 and any other nonzero value
     * gives rotate-180. Calls with the same orientation overwrite the same file.
     */
    private File writeJpeg(int w, int h, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + orientation + ".jpg");
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, os); }
        if (orientation != 0) {
            ExifInterface e = new ExifInterface(f.getAbsolutePath());
            e.setAttribute(ExifInterface.TAG_ORIENTATION, "" + (orientation == 90 ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_ROTATE_180));
            e.saveAttributes();
        }
        return f;
    }

    @Test
    public void loadJpegWithExifAndSaveRoundTrip() throws Exception {
        // The 4000-wide by 300-tall image is tagged rotate-90, so it must load as 300x4000. The
        // preview height is the rotated height divided by the sample size.
        File f = writeJpeg(4000, 300, 90);
        PhotoIO io = new PhotoIO(RuntimeEnvironment.getApplication());
        LandscapeInfo li = new LandscapeInfo(); li.setType("picture"); li.setId("id1"); li.setName("test1");
        PhotoData pd = new PhotoData(li, Uri.fromFile(f));
        io.loadPhoto(pd);
        assertEquals(300, pd.width); assertEquals(4000, pd.height);
        assertTrue(pd.sampleSize >= 1);
        assertEquals(4000 / pd.sampleSize, pd.previewBitmap.getHeight());
        // A transparent mask with a 10x10 block in the corner replaces the edited bitmap, so that
        // block can be checked after reloading.
        Bitmap mask = Bitmap.createBitmap(pd.previewBitmap.getWidth(), pd.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mask.eraseColor(0); new Canvas(mask).drawRect(0, 0, 10, 10, paint(0xffdc0000));
        pd.bitmap = mask;
        SaveLandscapeTask t = new SaveLandscapeTask(RuntimeEnvironment.getApplication(), pd, () -> {});
        // Saving runs synchronously and returns the archive path, which ends in the landscape name
        // plus .yla.
        String path = t.saveLandscape();
        assertTrue(path.endsWith("test1.yla"));
        li.setUrl(path);
        // The labeled block only scopes r. Reading the archive back must restore the info,
        // including a horizon level of 500 that the test itself never sets.
        PickResult: {
            PhotoIO.PickResult r = io.new PickResult();
            io.loadLandscapeFromZip(r, Uri.fromFile(new File(path)));
            assertNotNull(r.getLandscapeInfo());
            assertEquals("id1", r.getLandscapeInfo().getId());
            assertEquals(500, r.getLandscapeInfo().getHorizonLevel());
        }
        // With a null uri and the url pointing at the archive, loadPhoto reads the saved
        // landscape. The preview size must match the first load and the mask block must survive.
        PhotoData pd2 = new PhotoData(li, null);
        io.loadPhoto(pd2);
        assertEquals(pd.previewBitmap.getWidth(), pd2.previewBitmap.getWidth());
        assertEquals(pd.previewBitmap.getHeight(), pd2.previewBitmap.getHeight());
        assertEquals(0xffdc0000, pd2.bitmap.getPixel(5, 5));
        assertEquals(0, pd2.bitmap.getPixel(20, 20));
        // The thumbnail is composed once with a mask bitmap and once without one, and both times
        // it must be 64 wide.
        Bitmap th = ThumbnailComposer.composeThumbnail(pd2, 64);
        assertEquals(64, th.getWidth());
        pd2.bitmap = null;
        assertEquals(64, ThumbnailComposer.composeThumbnail(pd2, 64).getWidth());
    }

    @Test
    public void pngWithAlpha() throws Exception {
        // Rows 0 to 39 are fully transparent over opaque green. Loading must turn them into
        // 0xffff0000 mask pixels and leave opaque rows empty. It must also set the horizon to the
        // last transparent row, 39, multiplied by the sample size, and keep rawData.
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        for (int y = 0; y < 40; y++) for (int x = 0; x < 200; x++) b.setPixel(x, y, 0);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png");
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        PhotoIO io = new PhotoIO(RuntimeEnvironment.getApplication());
        LandscapeInfo li = new LandscapeInfo(); li.setType("picture"); li.setId("id2");
        PhotoData pd = new PhotoData(li, Uri.fromFile(f));
        io.loadPhoto(pd);
        assertEquals(0xffff0000, pd.bitmap.getPixel(3, 3));
        assertEquals(0, pd.bitmap.getPixel(3, 60));
        assertEquals(39 * pd.sampleSize, li.getHorizonLevel());
        assertNotNull(pd.rawData);
    }

    private static Paint paint(int c) { Paint p = new Paint(); p.setColor(c); return p; }

    private MotionEvent ev(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void drawingViewPenEraserUndo() throws Exception {
        DrawingView v = drawingView();
        v.setBrushType(DrawingView.BrushType.PEN);
        // The pen stroke from x=50 to x=150 at y=50 paints the mask. The eraser tap at x=100
        // clears only around that point, so x=60 stays painted. The two undos then step back
        // through the eraser and the pen, leaving nothing to undo.
        v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 50, 50));
        v.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 150, 50));
        v.onTouchEvent(ev(MotionEvent.ACTION_UP, 150, 50));
        assertEquals(0xffdc0000, v.getReleaseMask().getPixel(100, 50));
        assertTrue(v.canUndo());
        v.setBrushType(DrawingView.BrushType.ERASER);
        v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 50));
        v.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 50));
        assertEquals(0, v.getReleaseMask().getPixel(100, 50));
        assertEquals(0xffdc0000, v.getReleaseMask().getPixel(60, 50));
        v.undo();
        assertEquals(0xffdc0000, v.getReleaseMask().getPixel(100, 50));
        v.undo();
        assertEquals(0, v.getReleaseMask().getPixel(100, 50));
        assertFalse(v.canUndo());
        // smart eraser
        v.setBrushType(DrawingView.BrushType.SMART_ERASER);
        // On the uniform blue photo, a smart-eraser tap writes 0xffff0000 at the tap point, and
        // one undo removes it.
        v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
        v.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 100));
        assertEquals(0xffff0000, v.getReleaseMask().getPixel(100, 100));
        v.undo();
        assertEquals(0, v.getReleaseMask().getPixel(100, 100));
        // With touch disabled, the view declines events by returning false.
        v.setTouchEnabled(false);
        assertFalse(v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100)));
        // The sleep and idle let delayed main-looper work run before release.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        v.release();
    }

    @Test
    public void cropView() throws Exception {
        // A 400x300 photo in a 480x800 portrait view with real sample size 2. The initial pivot is
        // the photo centre in real-photo pixels, 200*2 by 150*2 = (400, 300). The undisclosed
        // height must not pass the real height 300*2 by more than half a pixel.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageView v = new CropImageView(a);
        v.layout(0, 0, 480, 800);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        v.setRealPhotoSampleSize(2);
        v.setup(photo, Configuration.ORIENTATION_PORTRAIT);
        PointF p = v.getPhotoPivot();
        rs.lib.geom.Size s = v.getUndisclosedSize();
        assertEquals(400, p.x, 1); assertEquals(300, p.y, 1);
        assertTrue(s.height <= 600.5f);
        // Applying orientation info moves the pivot to the given point and adopts the given
        // undisclosed size, here 1.5 times smaller.
        LandscapeInfo.OrientationInfo oi = new LandscapeInfo.OrientationInfo();
        oi.setPivot(new rs.lib.geom.Point(300, 250));
        rs.lib.geom.Size us = new rs.lib.geom.Size(); us.width = s.width / 1.5f; us.height = s.height / 1.5f;
        oi.setUndisclosedSize(us);
        v.setLandscapeOrientationInfo(oi);
        assertEquals(300, v.getPhotoPivot().x, 1); assertEquals(250, v.getPhotoPivot().y, 1);
        assertEquals(us.width, v.getUndisclosedSize().width, 1);
        // The short horizontal drag and the draw into a 480x800 canvas only check that touch
        // handling and drawing run without throwing.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 220, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 220, 400, 0));
        Bitmap out = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(out));
    }

    /**
     * Loads a fresh 40x30 unrotated JPEG into a PhotoData whose id and name both equal the given
     * string, so each test saves to its own archive name.
     */
    private PhotoData loaded(String name) throws Exception {
        LandscapeInfo li = new LandscapeInfo(); li.setType("picture"); li.setId(name); li.setName(name);
        PhotoData pd = new PhotoData(li, Uri.fromFile(writeJpeg(40, 30, 0)));
        new PhotoIO(RuntimeEnvironment.getApplication()).loadPhoto(pd);
        return pd;
    }

    /**
     * Runs the save synchronously and returns the path, or an empty string when the save fails, as
     * failedOverwriteKeepsArchive expects.
     */
    private String save(PhotoData pd) {
        return new SaveLandscapeTask(RuntimeEnvironment.getApplication(), pd, () -> {}).saveLandscape();
    }

    /**
     * Resolves every descriptor link in /proc/self/fd, a Linux facility, and reports whether any
     * of them points at the canonical path of the file.
     */
    private static boolean isOpen(String path) throws IOException {
        String p = new File(path).getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) if (fd.getCanonicalPath().equals(p)) return true;
        return false;
    }

    @Test
    public void saveAfterFailedSave() throws Exception {
        PhotoData pd = loaded("s8");
        // An empty url must not stop the save from writing the archive under the landscape name.
        pd.landscapeInfo.setUrl("");
        assertTrue(save(pd).endsWith("s8.yla"));
    }

    @Test
    public void failedOverwriteKeepsArchive() throws Exception {
        PhotoData pd = loaded("s27");
        // A second save of the same landscape with rawData removed must fail and return empty,
        // while the archive from the first save still exists.
        String path = save(pd);
        pd.rawData = null;
        assertEquals("", save(pd));
        assertTrue(new File(path).exists());
    }

    @Test
    public void loadingArchiveClosesIt() throws Exception {
        PhotoData pd = loaded("s22");
        // Loading the archive through its url must release the file handle afterwards.
        pd.landscapeInfo.setUrl(save(pd));
        new PhotoIO(RuntimeEnvironment.getApplication()).loadPhoto(new PhotoData(pd.landscapeInfo, null));
        assertFalse(isOpen(pd.landscapeInfo.getUrl()));
    }

    @Test
    public void pickingArchiveClosesIt() throws Exception {
        String path = save(loaded("s32"));
        PhotoIO io = new PhotoIO(RuntimeEnvironment.getApplication());
        // Picking the archive from its uri must also release the file handle.
        io.loadLandscapeFromZip(io.new PickResult(), Uri.fromFile(new File(path)));
        assertFalse(isOpen(path));
    }

    /**
     * Lays out a 100x4 strip and clears the invalidated flag before setting the source color, so
     * wasInvalidated reflects only the color change.
     */
    private ColorsView strip(float[] hsv) {
        ColorsView v = new ColorsView(RuntimeEnvironment.getApplication(), null);
        v.layout(0, 0, 100, 4);
        shadowOf(v).clearWasInvalidated();
        v.setSourceColor(hsv);
        return v;
    }

    /**
     * The centre pixel at x=50 must equal the source color itself. The tests below cover a hue
     * above 127 and a saturation strictly between 0 and 1.
     */
    private int stripCentre(float[] hsv) {
        Bitmap out = Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888);
        strip(hsv).draw(new Canvas(out));
        return out.getPixel(50, 2);
    }

    @Test
    public void colorsStripHueAbove127() {
        float[] hsv = {150, 1, 1};
        assertEquals(Color.HSVToColor(hsv), stripCentre(hsv));
    }

    @Test
    public void colorsStripFractionalSaturation() {
        float[] hsv = {60, 0.5f, 1};
        assertEquals(Color.HSVToColor(hsv), stripCentre(hsv));
    }

    @Test
    public void colorsStripRedrawnOnNewColor() {
        assertTrue(shadowOf(strip(new float[]{60, 1, 1})).wasInvalidated());
    }

    /**
     * The view is sized to match the 200x200 blue photo, so the touch points used in these tests
     * hit the same mask pixels the asserts read.
     */
    private DrawingView drawingView() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DrawingView v = new DrawingView(a, null);
        v.setContext(a);
        v.setScreenWidth(200); v.setScreenHeight(200);
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        v.setPhoto(photo);
        return v;
    }

    @Test
    public void horizonTouch() {
        DrawingView v = drawingView();
        // Horizon mode must still consume a touch-down.
        v.setBrushType(DrawingView.BrushType.HORIZON);
        assertTrue(v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 50)));
        v.release();
    }

    @Test
    public void strokeGoesToReleaseMaskSetLater() {
        DrawingView v = drawingView();
        // A mask set after the photo must be the one strokes draw into: a tap at (100, 50) with
        // the default brush paints this mask directly.
        Bitmap mask = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        v.setReleaseMask(mask);
        v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 50));
        v.onTouchEvent(ev(MotionEvent.ACTION_UP, 100, 50));
        assertEquals(0xffdc0000, mask.getPixel(100, 50));
        v.release();
    }

    @Test
    public void magnifierZoomOfSmallBitmap() {
        // The source is a green square half the output size, and the output is a fifth of the
        // screen size. With identity matrices and the touch at the source centre, the output pixel
        // at x=3n/16, y=n/2 must be green.
        int n = rs.lib.Screen.getSize() / 5;
        Bitmap src = Bitmap.createBitmap(n / 2, n / 2, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.GREEN);
        BrushDrawable d = new BrushDrawable();
        d.setSourceBitmap(src);
        d.setTouchPosition(n / 4, n / 4);
        d.setMatrix(new Matrix());
        d.setTransform(new Matrix());
        Bitmap out = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(out));
        assertEquals(Color.GREEN, out.getPixel(3 * n / 16, n / 2));
    }

    @Test
    public void endedColorKillSessionKeepsEdits() {
        // A session with a yellow mask and a red 6-pixel stroke along y=10 from x=10 to x=40.
        // After endSession, the result bitmap must still show the stroke at (25, 10).
        ColorKillerHolder h = new ColorKillerHolder();
        h.startSession();
        Bitmap mask = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.YELLOW);
        h.addMask(mask);
        Path p = new Path(); p.moveTo(10, 10); p.lineTo(40, 10);
        Paint red = paint(Color.RED); red.setStyle(Paint.Style.STROKE); red.setStrokeWidth(6);
        h.addFillCommand(p, red, red, 0, 0);
        h.endSession();
        assertEquals(Color.RED, h.getResultBitmap().getPixel(25, 10));
    }
}
