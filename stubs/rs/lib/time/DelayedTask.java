// Stand-in for the engine's delayed task: run() is called once its delay has passed on a Scheduler.
package rs.lib.time;

public abstract class DelayedTask {
    public final long delay;

    public DelayedTask(long ms) {
        delay = ms;
    }

    /** pendingMode is true when the time came while the ticker was held; this scheduler always runs on time. */
    public abstract void run(boolean pendingMode);
}
