// Stand-in for the engine's task: start() runs doStart(), finish() marks it done and calls onFinishCallback.
package rs.lib.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.task.callback.OnFinishCallback;

public class Task {
    protected String myName;
    public OnFinishCallback onFinishCallback;
    /** Parents (queues) told of the finish, after onFinishCallback. */
    final List<OnFinishCallback> myParentCallbacks = new CopyOnWriteArrayList<>();
    private boolean myIsStarted;
    private boolean myIsFinished;

    public void setName(String name) {
        myName = name;
    }

    public void start() {
        synchronized (this) {
            if (myIsStarted) return;
            myIsStarted = true;
        }
        doStart();
    }

    protected void doStart() {
    }

    protected void finish() {
        synchronized (this) {
            if (myIsFinished) return;
            myIsStarted = true;
            myIsFinished = true;
        }
        TaskEvent event = new TaskEvent(this);
        if (onFinishCallback != null) onFinishCallback.onFinish(event);
        for (OnFinishCallback callback : myParentCallbacks) callback.onFinish(event);
    }

    synchronized boolean isStarted() {
        return myIsStarted;
    }

    synchronized boolean isFinished() {
        return myIsFinished;
    }
}
