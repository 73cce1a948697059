// Stand-in for the engine's thread controller: runs work in order on one looper thread; work posted while disposing is dropped.
package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

public class ThreadController {
    private final Handler myHandler;
    private final RunQueue myQueue = new RunQueue();
    private volatile boolean myIsDisposing;

    public ThreadController(Looper looper) {
        myHandler = looper == null ? null : new Handler(looper);
    }

    public void post(final Runnable runnable) {
        if (myIsDisposing) return;
        myQueue.add(runnable);
        myHandler.post(new Runnable() {
            public void run() {
                myQueue.run(runnable);
            }
        });
    }

    public void postDelayed(final Runnable runnable, long ms) {
        myHandler.postDelayed(new Runnable() {
            public void run() {
                post(runnable);
            }
        }, ms);
    }

    /** Runs the work later on this controller's thread. */
    public void queue(Runnable runnable) {
        post(runnable);
    }

    /** The work posted and not run yet. */
    public RunQueue getQueue() {
        return myQueue;
    }

    public void setDisposing(boolean disposing) {
        myIsDisposing = disposing;
    }

    public void dispose() {
        myIsDisposing = true;
        if (myHandler != null) myHandler.removeCallbacksAndMessages(null);
    }

    /** Asks for a new frame; nothing is drawn by these stand-ins, so there is nothing to redraw. */
    public void invalidate() {
    }

    public Thread getThread() {
        return myHandler.getLooper().getThread();
    }
}
