// Stand-in for the engine's thread support: makes the current thread ready for engine work.
package rs.lib.thread;

import android.os.Looper;

public class ThreadSupport {
    private static final ThreadSupport ourInstance = new ThreadSupport();

    public static ThreadSupport getInstance() {
        return ourInstance;
    }

    /** Gives the current thread a looper, so handlers can be made on it. */
    public void prepare() {
        if (Looper.myLooper() == null) Looper.prepare();
    }
}
