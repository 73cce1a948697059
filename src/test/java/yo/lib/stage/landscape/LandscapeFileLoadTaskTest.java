/*
 * Checks that LandscapeFileLoadTask turns .yla archives into landscapes. An archive is produced
 * through the editor's own load-and-save path, then loaded through a file uri, a bare path and a
 * custom-scheme uri. Each load must give a picture landscape whose land alpha is 0 in the masked
 * upper half and 1 below it. An archive without a manifest gives a sky landscape and a missing
 * file gives an error. A PNG mask with a large text chunk before its pixel data must still be
 * read.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import rs.lib.gl.GlRenderer;
import rs.lib.thread.ThreadController;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.picture.PictureLandscape;
import yo.lib.stage.landscape.picture.PictureLandscapeTextureLoadTask;
import yo.lib.system.gallery.LandscapeGallery;

@RunWith(RobolectricTestRunner.class)
public class LandscapeFileLoadTaskTest {
    /**
     * One stage, built from a test location and a GL renderer on the main looper, is shared by
     * every load in a test.
     */
    private final YoStage stage = new YoStage(new MomentModel(new Location(Host.getInstance().getHostManager().getLocationManager(), "test"), "test"),
            new GlRenderer(new ThreadController(Looper.getMainLooper()), "test"), null);

    /** A landscape saved by the editor: a 400x300 photo whose upper half is masked as sky. */
    private String saveYla() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream os = new FileOutputStream(jpg)) { photo.compress(Bitmap.CompressFormat.JPEG, 90, os); }
        LandscapeInfo li = new LandscapeInfo(); li.setType("picture"); li.setId("id1"); li.setName("Hills");
        PhotoData pd = new PhotoData(li, Uri.fromFile(jpg));
        new PhotoIO(RuntimeEnvironment.getApplication()).loadPhoto(pd);
        Bitmap mask = Bitmap.createBitmap(pd.previewBitmap.getWidth(), pd.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint red = new Paint(); red.setColor(0xffdc0000);
        new Canvas(mask).drawRect(0, 0, mask.getWidth(), mask.getHeight() / 2, red);
        pd.bitmap = mask;
        // An anonymous subclass wraps saveLandscape in save() so the archive is written
        // synchronously.
        var task = new SaveLandscapeTask(RuntimeEnvironment.getApplication(), pd, () -> {}) {
            String save() { return saveLandscape(); }
        };
        return task.save();
    }

    /**
     * Starts the task and polls up to 250 times with 20 ms sleeps, about five seconds, idling the
     * main looper each time so the finish callback can arrive. The test fails if the callback
     * never runs.
     */
    private LandscapeFileLoadTask load(Uri uri) throws Exception {
        LandscapeFileLoadTask task = new LandscapeFileLoadTask(stage, uri);
        boolean[] done = new boolean[1];
        task.onFinishCallback = e -> done[0] = true;
        task.start();
        for (int i = 0; i < 250 && !done[0]; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);
        return task;
    }

    @Test
    public void everyUrlFormLoadsThePhotoWithTheSkyCutOut() throws Exception {
        String path = saveYla();
        // The same archive is reached as a file uri, as a bare path string, and as a uri with the
        // gallery scheme and the path.
        Uri[] forms = {Uri.fromFile(new File(path)), Uri.parse(path),
                new Uri.Builder().scheme(LandscapeGallery.YOWINDOW_SCHEMA).path(path).build()};
        for (Uri uri : forms) {
            LandscapeFileLoadTask task = load(uri);
            assertNull(uri.toString(), task.getError());
            assertTrue(task.landscape instanceof PictureLandscape);
            assertEquals("Hills", task.landscape.info.getName());
            // Row 30 lies in the masked top half of the 300-row photo and row 270 in its bottom
            // half.
            assertEquals(0f, task.landscape.doGetLandPointAlpha(200, 30), 0.01f);
            assertEquals(1f, task.landscape.doGetLandPointAlpha(200, 270), 0.01f);
        }
    }

    @Test
    public void archiveWithoutManifestGivesSkyAndMissingFileAnError() throws Exception {
        File bare = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bare.yla");
        // The zip holds only a three-byte photo entry and no manifest.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(bare))) {
            zos.putNextEntry(new ZipEntry("photo.jpg"));
            zos.write(new byte[] {1, 2, 3});
        }
        LandscapeFileLoadTask task = load(Uri.fromFile(bare));
        assertNull(task.getError());
        assertTrue(task.landscape instanceof SkyLandscape);

        // A file that does not exist must yield an error and no landscape.
        task = load(Uri.fromFile(new File(bare.getParent(), "missing.yla")));
        assertNotNull(task.getError());
        assertNull(task.landscape);
    }

    @Test
    public void maskWithLongMetadataBeforeItsPixelsLoadsFromTheArchive() throws Exception {
        Bitmap mask = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        mask.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Builds a 20012-byte chunk: length 20000, type tEXt, keyword Comment with a zero
        // separator, 'x' filler, and a CRC over the type and data, bytes 4 to 20007, written at
        // offset 20008.
        byte[] b = png.toByteArray(), text = new byte[20012]; // a 20000-byte tEXt chunk, as editors write
        Arrays.fill(text, (byte) 'x');
        ByteBuffer.wrap(text).putInt(20000).put("tEXt".getBytes()).put("Comment".getBytes()).put((byte) 0);
        CRC32 crc = new CRC32();
        crc.update(text, 4, 20004);
        ByteBuffer.wrap(text).putInt(20008, (int) crc.getValue());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            zos.putNextEntry(new ZipEntry("mask.png"));
            zos.write(b, 0, 33); // signature and IHDR
            // The chunk is spliced directly after IHDR, ahead of the pixel data chunks.
            zos.write(text);
            zos.write(b, 33, b.length - 33);
        }
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        zis.getNextEntry();
        // readMask must get past the chunk and decode a 200-wide mask straight from the zip
        // stream.
        assertEquals(200, PictureLandscapeTextureLoadTask.readMask(zis, mask, 0).getWidth());
    }
}
