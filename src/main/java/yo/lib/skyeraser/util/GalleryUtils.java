package yo.lib.skyeraser.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Links landscapes with the device's media gallery.
 */
public final class GalleryUtils {
    /**
     * Registering needs mounted, writable shared storage, where saved landscapes live.
     */
    public static boolean isEnabled(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the landscape file to the media scanner so gallery apps list it.
     */
    public static void register(Context context, String landscapeUrl) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{landscapeUrl}, new String[]{LandscapeInfo.MIME_TYPE}, null);
    }

    /**
     * True when some installed app can pick an image.
     */
    public static boolean isGalleryAvailable(Context context) {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return !context.getPackageManager().queryIntentActivities(pick, 0).isEmpty();
    }
}
