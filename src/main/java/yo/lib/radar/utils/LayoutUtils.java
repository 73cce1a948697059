/*
 * Converts density-independent pixels to screen pixels, rounded to the nearest whole pixel.
 */
package yo.lib.radar.utils;

import android.content.Context;

/**
 * Layout size helpers.
 */
public class LayoutUtils {
    public static int convertDipToPixels(Context context, float dips) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }
}
