// Stand-in for the engine's task finish callback.
package rs.lib.task.callback;

import rs.lib.task.TaskEvent;

public interface OnFinishCallback {
    void onFinish(TaskEvent event);
}
