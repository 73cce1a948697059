package yo.lib.skyeraser.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Queues the runnable on the main thread, even when called from it.
     */
    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
