// Stand-in for the engine's static logger: writes to android.util.Log.
package rs.lib;

import android.util.Log;

public class Log2 {
    /** Debug builds: logging on, the free-edition checks for installed editions off. */
    public static boolean enabled = false;
    /** Debug switches of the main screen: HUD opened on each render, forced fullscreen (back goes to the state holder), low profile (back toggles the feature demo). */
    public static boolean showHud = false;
    public static boolean forceFullscreen = false;
    public static boolean lowProfile = false;
    /** Messages are also kept in logBuffer, for reports. */
    public static boolean logEnabled = false;
    public static final StringBuffer logBuffer = new StringBuffer();
    private static final String TAG = "rs";
    public static boolean debug = false;
    public static boolean DEBUG = false;
    public static boolean isDebug = false;
    public static boolean isTest = false;
    public static boolean isDemo = false;
    /** Debugging switches of the app's screens. */
    public static boolean debugFlagOne = false;
    public static boolean debugFlagTwo = false;
    /** Debug slow motion: scripted waits last this many times longer, and their clocks run this many times slower. */
    public static float slowdownFactor = 1;
    /** A size forced on the player view, -1 when not forced. */
    public static int forcedWidth = -1;
    public static int forcedHeight = -1;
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

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void severe(String message) {
        Log.e(TAG, message);
    }

    public static void info(String message) {
        info(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        if (logEnabled) logBuffer.append(message).append('\n');
    }

    public static void info(Throwable e) {
        Log.i(TAG, String.valueOf(e), e);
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
