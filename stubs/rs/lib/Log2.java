// Stand-in for the engine's static logger: writes to android.util.Log.
package rs.lib;

import android.util.Log;

public class Log2 {
    private static final String TAG = "rs";
    public static boolean debug = false;
    /** True while automated tests run. */
    public static boolean testMode = false;
    /** Weather is not updated on its own. */
    public static boolean autoUpdateDisabled = false;
    /** Renderers run in their debug mode. */
    public static boolean rendererDebugMode = false;
    /** Worker threads started by loaders, and those still running. */
    public static int threadCount;
    public static int runningThreadCount;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String format, Object... args) {
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        warning(message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "exception", e);
    }
}
