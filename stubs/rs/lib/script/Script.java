// Stand-in for the engine's script: a sequence that runs over time, from start() until finish() or cancel().
package rs.lib.script;

public class Script {
    private boolean myIsRunning;

    /** Runs doStart(); a running script is not started again. */
    public void start() {
        if (myIsRunning) return;
        myIsRunning = true;
        doStart();
    }

    /** Ends the script before its end; doFinish() runs as on finish(). */
    public void cancel() {
        finish();
    }

    public void finish() {
        if (!myIsRunning) return;
        myIsRunning = false;
        doFinish();
    }

    protected void doStart() {
    }

    protected void doFinish() {
    }
}
