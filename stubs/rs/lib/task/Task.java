// Stand-in for the engine's task: start() runs doInit() then doStart(), finish() marks it done and calls onFinishCallback.
package rs.lib.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.task.callback.OnFinishCallback;

public class Task {
    protected String myName;
    public OnFinishCallback onFinishCallback;
    /** Dispatches the TaskEvent on finish, after onFinishCallback and before the parents. */
    public final Signal onFinishSignal = new Signal();
    /** Parents (queues) told of the finish, after onFinishCallback. */
    final List<OnFinishCallback> myParentCallbacks = new CopyOnWriteArrayList<>();
    private boolean myIsStarted;
    private boolean myIsFinished;
    private boolean myIsCancelled;
    /** Set once the task's own callbacks have run, so parents finish after them. */
    private volatile boolean myIsReported;
    protected Exception myError;
    private final List<Task> myChildren = new CopyOnWriteArrayList<>();
    private final OnFinishCallback myChildCallback = new OnFinishCallback() {
        public void onFinish(TaskEvent event) {
            Exception error = event.getTask().getError();
            if (error != null) {
                errorFinish(error);
                return;
            }
            for (Task child : myChildren) {
                if (!child.isReported()) return;
            }
            finish();
        }
    };

    public void setName(String name) {
        myName = name;
    }

    public String getName() {
        return myName;
    }

    public void start() {
        synchronized (this) {
            if (myIsStarted) return;
            myIsStarted = true;
        }
        doInit();
        if (isFinished()) return;
        doStart();
    }

    protected void doInit() {
    }

    /** By default the task runs its children side by side and finishes after the last (at once without any). */
    protected void doStart() {
        if (myChildren.isEmpty()) {
            finish();
            return;
        }
        for (Task child : myChildren) {
            child.myParentCallbacks.add(myChildCallback);
            child.start();
        }
    }

    /** A child task, run by the default doStart(); an error of a child ends this task with it. */
    public void add(Task child) {
        myChildren.add(child);
    }

    protected void errorFinish(Exception e) {
        myError = e;
        finish();
    }

    public Exception getError() {
        return myError;
    }

    public void cancel() {
        synchronized (this) {
            if (myIsFinished) return;
            myIsCancelled = true;
        }
        finish();
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    public void dispose() {
        doDispose();
    }

    protected void doDispose() {
    }

    /** Called on finish, before the callbacks; the event is non-null when the task failed. */
    protected void doFinish(Event errorEvent) {
    }

    protected void finish() {
        synchronized (this) {
            if (myIsFinished) return;
            myIsStarted = true;
            myIsFinished = true;
        }
        doFinish(myError == null ? null : new Event("error"));
        TaskEvent event = new TaskEvent(this);
        if (onFinishCallback != null) onFinishCallback.onFinish(event);
        onFinishSignal.dispatch(event);
        myIsReported = true;
        for (OnFinishCallback callback : myParentCallbacks) callback.onFinish(event);
    }

    synchronized boolean isStarted() {
        return myIsStarted;
    }

    boolean isReported() {
        return myIsReported;
    }

    public synchronized boolean isFinished() {
        return myIsFinished;
    }
}
