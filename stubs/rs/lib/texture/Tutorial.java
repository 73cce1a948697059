// Stand-in for the engine's atlas load task of a renderer (e.g. the "tutorial" atlas): nothing is drawn, so its atlas task has nothing to load.
package rs.lib.texture;

import rs.lib.pixi.PixiRenderer;
import rs.lib.task.Task;
import rs.lib.ui.UiLoadTask;

public class Tutorial extends Task {
    /** Load order among the renderer's atlases; nothing is loaded here. */
    public int priority;
    private final UiLoadTask myTask = new UiLoadTask();

    public Tutorial(PixiRenderer renderer, String name) {
        setName(name);
        add(myTask);
    }

    public UiLoadTask getTask() {
        return myTask;
    }
}
