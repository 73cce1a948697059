// Stand-in for the engine's screen metrics holder.
package rs.lib;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class Screen {
    /** The screen runs as the live wallpaper, not in the app. */
    public static boolean isWallpaper = false;
    /** A newly chosen landscape keeps the landscape settings of the location. */
    public static boolean keepLandscapeSettings = false;
    /** Xiaomi's MIUI, whose status bar needs a flag for custom notification icons. */
    public static boolean isMiui = "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);

    /** Whether GLES 2 can draw the stages; the stand-in renderers draw nothing, so they always can. */
    public static boolean glSupported = true;

    /** The HUD is laid out at each screen scale step in turn, for debugging. */
    public static boolean debugScale = false;
    public static boolean isTv = false;
    public static boolean isTablet = false;
    /** The HUD scale step in use. */
    public static int hudScaleIndex;

    /** The scale step of the display density: 0 for mdpi, 1 for hdpi, 2 for xhdpi, 3 for xxhdpi, 4 above. */
    public static int getDpi() {
        float d = getMetrics().density;
        return d <= 1 ? 0 : d <= 1.5f ? 1 : d <= 2 ? 2 : d <= 3 ? 3 : 4;
    }

    public static float getDpiScale(int index) {
        return new float[] {1, 1.5f, 2, 3, 4}[index];
    }

    public static float getDisplayHeight() {
        return getHeight();
    }

    /** Texts wrap at 400 dp. */
    public static float getMaxTextWidth() {
        return 400 * getMetrics().density;
    }

    public static DisplayMetrics getMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /** The shorter side of the display, in pixels. */
    public static int getSize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
