// Stand-in for the engine's timer: ticks on the main looper every delay ms, repeatCount times (0 = endless).
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

public class Timer {
    public final EventDispatcher onTick = new EventDispatcher();
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final long myDelay;
    private final int myRepeatCount;
    private int myCount;
    private boolean myIsRunning;
    private final Runnable myTick = new Runnable() {
        public void run() {
            myCount++;
            myIsRunning = myRepeatCount == 0 || myCount < myRepeatCount;
            if (myIsRunning) myHandler.postDelayed(this, myDelay);
            onTick.dispatch(new Event("tick"));
        }
    };

    public Timer(long delay, int repeatCount) {
        myDelay = delay;
        myRepeatCount = repeatCount;
    }

    public void start() {
        if (myIsRunning) return;
        myIsRunning = true;
        myHandler.postDelayed(myTick, myDelay);
    }

    public void stop() {
        myIsRunning = false;
        myHandler.removeCallbacks(myTick);
    }

    /** Stops and clears the tick count. */
    public void reset() {
        stop();
        myCount = 0;
    }

    public boolean isRunning() {
        return myIsRunning;
    }
}
