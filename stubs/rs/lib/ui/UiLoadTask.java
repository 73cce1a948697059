// Stand-in for the engine's UI texture load task: nothing is drawn, so there is nothing to load and it finishes when started.
package rs.lib.ui;

import rs.lib.task.Task;

public class UiLoadTask extends Task {
}
