// Stand-in for the engine's screen metrics holder.
package rs.lib;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class Screen {
    /** The shorter side of the display, in pixels. */
    public static int getSize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }
}
