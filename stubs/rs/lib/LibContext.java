// Stand-in for the engine's library context: the app context, main thread controller and analytics tracker.
package rs.lib;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import rs.lib.thread.ThreadController;

public class LibContext {
    private static LibContext ourInstance;
    private final Context myContext;
    public final Tracker tracker = new Tracker();
    public final ThreadController threadController = new ThreadController(Looper.getMainLooper());

    private LibContext(Context context) {
        myContext = context;
    }

    /** Null until init() has run. */
    public static LibContext getInstance() {
        return ourInstance;
    }

    public static void init(Context context) {
        ourInstance = new LibContext(context);
    }

    public Context getContext() {
        return myContext;
    }
}
