// Stand-in for the engine's clock: a switch telling whether its time runs.
package rs.lib.time;

public class Clock {
    private boolean myIsRunning;

    public void setRunning(boolean running) {
        myIsRunning = running;
    }
}
