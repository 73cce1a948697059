// Stand-in for the engine's thread controller: runs work on one looper thread.
package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

public class ThreadController {
    private final Handler myHandler;

    public ThreadController(Looper looper) {
        myHandler = looper == null ? null : new Handler(looper);
    }

    public void post(Runnable runnable) {
        myHandler.post(runnable);
    }

    /** Runs the work later on this controller's thread. */
    public void queue(Runnable runnable) {
        post(runnable);
    }

    public Thread getThread() {
        return myHandler.getLooper().getThread();
    }
}
