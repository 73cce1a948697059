// Stand-in for the engine's frame ticker: a frame every period ms on the main looper while started and not paused, and a scheduler of delayed tasks.
package rs.lib.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import rs.lib.event.Event;
import rs.lib.event.Signal;

public class Ticker {
    /** The frame length, ms. */
    public final float period = 1000 / 60f;
    /** Dispatched on each frame. */
    public final Signal onTick = new Signal();
    private final Scheduler myScheduler = new Scheduler();
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private boolean myIsPaused;
    private boolean myIsRunning;
    private long myLastTickMs;
    private float myDelta;
    private final Runnable myTick = new Runnable() {
        public void run() {
            long now = SystemClock.uptimeMillis();
            myDelta = now - myLastTickMs;
            myLastTickMs = now;
            myHandler.postDelayed(this, (long) period);
            onTick.dispatch(new Event("tick"));
        }
    };

    public void start() {
        if (myIsRunning) return;
        myIsRunning = true;
        resume();
    }

    public void stop() {
        myIsRunning = false;
        myHandler.removeCallbacks(myTick);
    }

    public void setPaused(boolean paused) {
        myIsPaused = paused;
        myHandler.removeCallbacks(myTick);
        if (!paused && myIsRunning) resume();
    }

    private void resume() {
        if (myIsPaused) return;
        myLastTickMs = SystemClock.uptimeMillis();
        myHandler.postDelayed(myTick, (long) period);
    }

    public boolean isPaused() {
        return myIsPaused;
    }

    /** The time between the last two frames, ms. */
    public float getDelta() {
        return myDelta;
    }

    public Scheduler getScheduler() {
        return myScheduler;
    }
}
