// Stand-in for the engine's platform: the app context, the main thread controller and handler.
package rs.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import rs.lib.thread.ThreadController;
import rs.lib.time.DateFormatter;

public class Platform {
    private static final Platform ourInstance = new Platform();
    public final ThreadController mainThreadController = new ThreadController(Looper.getMainLooper());
    private final DateFormatter myDateFormatter = new DateFormatter();
    private final Handler myMainHandler = new Handler(Looper.getMainLooper());

    public static Platform getInstance() {
        return ourInstance;
    }

    /** The context given to LibContext.init(), null before. */
    public Context getContext() {
        LibContext libContext = LibContext.getInstance();
        return libContext == null ? null : libContext.getContext();
    }

    public DateFormatter getDateFormatter() {
        return myDateFormatter;
    }

    public Handler getMainHandler() {
        return myMainHandler;
    }
}
