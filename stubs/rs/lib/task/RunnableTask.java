// Stand-in for the engine's runnable task: runs its work when started, then finishes.
package rs.lib.task;

public class RunnableTask extends Task {
    private final Runnable myRunnable;

    public RunnableTask(Runnable runnable) {
        myRunnable = runnable;
    }

    @Override
    protected void doStart() {
        myRunnable.run();
        finish();
    }
}
