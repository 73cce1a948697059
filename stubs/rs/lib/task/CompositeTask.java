// Stand-in for the engine's composite task: runs its tasks side by side and finishes when all have finished; tasks may be added while it runs.
package rs.lib.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.task.callback.OnFinishCallback;

public class CompositeTask extends Task {
    private final List<Task> myTasks = new CopyOnWriteArrayList<>();
    private final List<Task> myWaiting = new CopyOnWriteArrayList<>();
    private final OnFinishCallback myChildCallback = new OnFinishCallback() {
        public void onFinish(TaskEvent event) {
            check();
        }
    };

    public void add(Task task) {
        myTasks.add(task);
        task.myParentCallbacks.add(myChildCallback);
        if (isRunning() && !myWaiting.contains(task)) {
            task.start();
            check();
        }
    }

    /** The flag is not used here: a task's error never ends the composite. */
    public void add(Task task, boolean flag) {
        add(task);
    }

    /** With "successive", the task starts once the task added before it has finished. */
    public void add(final Task task, boolean flag, String mode) {
        final Task previous = myTasks.isEmpty() ? null : myTasks.get(myTasks.size() - 1);
        if (previous == null || previous.isFinished()) {
            add(task);
            return;
        }
        myWaiting.add(task);
        add(task);
        previous.myParentCallbacks.add(new OnFinishCallback() {
            public void onFinish(TaskEvent event) {
                myWaiting.remove(task);
                if (isRunning()) task.start();
            }
        });
    }

    public void remove(Task task) {
        myTasks.remove(task);
        task.myParentCallbacks.remove(myChildCallback);
        check();
    }

    public boolean isRunning() {
        return isStarted() && !isFinished();
    }

    @Override
    protected void doStart() {
        for (Task task : myTasks) {
            if (!myWaiting.contains(task)) task.start();
        }
        check();
    }

    private void check() {
        if (!isRunning()) return;
        for (Task task : myTasks) {
            if (!task.isReported()) return;
        }
        finish();
    }
}
