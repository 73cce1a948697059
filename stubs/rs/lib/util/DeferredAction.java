// Stand-in for the engine's deferred action: invalidate() schedules one run on the calling thread's looper.
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

public class DeferredAction {
    private final Runnable myAction;
    private Handler myHandler;
    private boolean myIsPending;
    private final Runnable myTick = new Runnable() {
        public void run() {
            validate();
        }
    };

    /** The name only labels the action in the engine's debugging. */
    public DeferredAction(Runnable action, String name) {
        myAction = action;
    }

    /** Schedules the action unless it is already pending; a thread without a looper uses the main one. */
    public synchronized void invalidate() {
        if (myIsPending) return;
        myIsPending = true;
        Looper looper = Looper.myLooper();
        myHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        myHandler.post(myTick);
    }

    /** Runs the action now if it is pending. */
    public void validate() {
        synchronized (this) {
            if (!myIsPending) return;
            myIsPending = false;
            myHandler.removeCallbacks(myTick);
        }
        myAction.run();
    }
}
