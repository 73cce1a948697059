package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

    /**
     * Rotation in degrees (0, 90, 180, 270) from the EXIF orientation tag; 0 when absent or
     * unreadable. The stream is read, not closed.
     */
    public static int getRotation(InputStream stream) {
        try {
            ExifInterface exif = new ExifInterface(stream);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException | RuntimeException e) {
        }
        return 0;
    }
}
