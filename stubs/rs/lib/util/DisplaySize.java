// Stand-in for the engine's display size helpers, read from the context's DisplayMetrics and Configuration.
package rs.lib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplaySize {
    /** {width, height} in pixels. */
    public static int[] getDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** One of the Configuration.SCREENLAYOUT_SIZE_* values. */
    public static int getScreenSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isTablet(Context context) {
        return getScreenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Width in dp beyond a 360 dp phone screen, 0 for narrower screens. */
    public static int getExtraWidthDp(Context context) {
        return Math.max(0, context.getResources().getConfiguration().screenWidthDp - 360);
    }

    public static void appendInfo(Context context, StringBuilder b) {
        Configuration c = context.getResources().getConfiguration();
        b.append(",screen:wDp=").append(c.screenWidthDp).append(",hDp=").append(c.screenHeightDp)
                .append(",dpi=").append(c.densityDpi).append(",size=").append(getScreenSize(context));
    }
}
