package yo.lib.skyeraser.ui.helper;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.loader.PhotoSource;

/**
 * Turns the source photo by a quarter. The next load applies the new orientation.
 */
public final class OrientationAnimator {
    public static void rotateLeft(PhotoSource source) {
        rotate(source.getSourcePhoto(), 270);
    }

    public static void rotateRight(PhotoSource source) {
        rotate(source.getSourcePhoto(), 90);
    }

    // Kept within 0..359, so left from 0 gives 270.
    private static void rotate(PhotoData photo, int degrees) {
        photo.orientation = (photo.orientation + degrees) % 360;
    }
}
