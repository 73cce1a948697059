// Stand-in for the engine's task queue: starts its tasks one after another and finishes after the last.
package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.task.callback.OnFinishCallback;

public class TaskQueue extends Task {
    private final List<Task> myTasks = new ArrayList<>();
    private boolean myIsAdvancing;
    private final OnFinishCallback myChildCallback = new OnFinishCallback() {
        public void onFinish(TaskEvent event) {
            next();
        }
    };

    /** A task may be added while the queue runs, and may already be started or finished. */
    public void add(Task task) {
        synchronized (this) {
            myTasks.add(task);
            task.myParentCallbacks.add(myChildCallback);
        }
        next();
    }

    @Override
    protected void doStart() {
        next();
    }

    private void next() {
        synchronized (this) {
            if (!isStarted() || myIsAdvancing || isFinished()) return;
            myIsAdvancing = true;
            try {
                while (!myTasks.isEmpty()) {
                    Task task = myTasks.get(0);
                    if (!task.isFinished()) {
                        task.start();
                        if (!task.isFinished()) return;
                    }
                    myTasks.remove(0);
                    task.myParentCallbacks.remove(myChildCallback);
                }
            } finally {
                myIsAdvancing = false;
            }
        }
        finish();
    }
}
