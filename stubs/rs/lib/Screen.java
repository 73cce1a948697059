// Stand-in for the engine's screen metrics holder.
package rs.lib;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class Screen {
    /** Xiaomi's MIUI, whose status bar needs a flag for custom notification icons. */
    public static boolean isMiui = "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);

    /** Whether GLES 2 can draw the stages; the stand-in renderers draw nothing, so they always can. */
    public static boolean glSupported = true;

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
