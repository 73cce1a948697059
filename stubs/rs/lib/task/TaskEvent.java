// Stand-in for the engine's task event.
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {
    private final Task myTask;

    public TaskEvent(Task task) {
        super("finish");
        myTask = task;
    }

    public Task getTask() {
        return myTask;
    }
}
