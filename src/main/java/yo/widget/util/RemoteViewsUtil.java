/*
 * Sets a remote view's background colour through its setBackgroundColor method.
 */
package yo.widget.util;

import android.widget.RemoteViews;

/**
 * RemoteViews helpers.
 */
public class RemoteViewsUtil {
    public static void setBackgroundColor(RemoteViews views, int viewId, int argb) {
        views.setInt(viewId, "setBackgroundColor", argb);
    }
}
