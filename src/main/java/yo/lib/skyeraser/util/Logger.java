package yo.lib.skyeraser.util;

import android.util.Log;

import java.util.Locale;

/**
 * Static log helper of the sky eraser: printf-style messages (String.format) to android.util.Log.
 * Without arguments the text is logged as it is.
 */
public class Logger {

    public static void log(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) return String.valueOf(format);
        return String.format(Locale.US, format, args);
    }
}
