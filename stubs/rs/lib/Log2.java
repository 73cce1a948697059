// Stand-in for the engine's static logger: writes to android.util.Log.
package rs.lib;

import android.util.Log;

public class Log2 {
    private static final String TAG = "rs";
    public static boolean debug = false;

    public static void log(String message) {
        Log.d(TAG, message);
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
