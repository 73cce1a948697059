package yo.lib.skyeraser.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class FullscreenHelper {
    /**
     * Hides or restores the status and navigation bars. Immersive keeps them hidden after a swipe
     * until it is turned off again.
     */
    public static void setFullscreen(Activity activity, ViewGroup decorView, boolean fullscreen, boolean immersive) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (fullscreen) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (immersive) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        decorView.setSystemUiVisibility(flags);
    }
}
