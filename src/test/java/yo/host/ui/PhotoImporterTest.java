/*
 * Feeds picker results into PhotoImporter and records each id its listener receives. A
 * gallery-scheme URI is passed on as its path. A photo file is saved as a screen-wide JPEG. An
 * unreadable file only raises a toast.
 */
package yo.host.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import rs.lib.Screen;
import yo.lib.AppConstants;
import yo.lib.system.gallery.LandscapeGallery;

@RunWith(RobolectricTestRunner.class)
public class PhotoImporterTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and an empty
     * list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> imported = new ArrayList<>();

    private PhotoImporter importer() {
        // Each call makes a new importer, but all of them share the imported list, so ids pile up
        // in call order.
        PhotoImporter importer = new PhotoImporter(activity);
        importer.setListener(imported::add);
        return importer;
    }

    @Test
    public void passesLandscapeOnAndSavesPhotoAsScreenSizedJpeg() throws Exception {
        importer().onActivityResult(Activity.RESULT_OK, new Intent().setData(
                new Uri.Builder().scheme(LandscapeGallery.YOWINDOW_SCHEMA).path("/sdcard/Alps.yla").build()));
        assertEquals("/sdcard/Alps.yla", imported.get(0));

        // The photo is four screens wide and two high. A saved width equal to one screen width
        // shows it was scaled down by four.
        Bitmap photo = Bitmap.createBitmap(Screen.getWidth() * 4, Screen.getHeight() * 2, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File f = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream os = new FileOutputStream(f)) { photo.compress(Bitmap.CompressFormat.PNG, 100, os); }
        importer().onActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        String id = imported.get(1);
        // The id is "picture." followed by 36 hex digits and dashes, then ".jpg". The saved file
        // is named by the id without its "picture." prefix.
        assertTrue(id, id.matches("picture\\.[0-9a-f-]{36}\\.jpg"));
        File saved = new File(Environment.getExternalStorageDirectory() + "/" + AppConstants.storageDirName, id.substring("picture.".length()));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded, which gives size and MIME type without loading any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(Screen.getWidth(), o.outWidth);
    }

    @Test
    public void unreadablePhotoIsReportedAndNotImported() {
        // none.jpg is never written, so opening it fails.
        importer().onActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "none.jpg"))));
        assertEquals("Can't load photo", ShadowToast.getTextOfLatestToast());
        assertTrue(imported.isEmpty());
    }
}
