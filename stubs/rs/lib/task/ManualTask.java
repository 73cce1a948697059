// Stand-in for the engine's manual task: it finishes when done() is called.
package rs.lib.task;

public class ManualTask extends Task {
    @Override
    protected void doStart() {
    }

    public void done() {
        finish();
    }
}
