// Stand-in for the engine's bitmap helpers.
package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {
    /** A rotated copy, or the same bitmap for 0 degrees; the original is not recycled. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees % 360);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }
}
