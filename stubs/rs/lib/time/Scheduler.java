// Stand-in for the engine's ticker scheduler: runs each added DelayedTask after its delay on the main looper.
package rs.lib.time;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Scheduler {
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final Map<DelayedTask, Runnable> myRunners = new HashMap<>();

    public DelayedTask add(final DelayedTask task) {
        Runnable runner = new Runnable() {
            public void run() {
                myRunners.remove(task);
                task.run(false);
            }
        };
        myRunners.put(task, runner);
        myHandler.postDelayed(runner, task.delay);
        return task;
    }

    public void remove(DelayedTask task) {
        Runnable runner = myRunners.remove(task);
        if (runner != null) myHandler.removeCallbacks(runner);
    }
}
