package yo.host;

import rs.lib.pixi.PixiRenderer;
import rs.lib.task.Task;
import rs.lib.ui.UiLoadTask;

/**
 * Loads the UI textures the controls on a renderer's stage are drawn with. Whoever attaches them
 * takes them with getUiTask(), then releases them here.
 */
public class UiPreloadTask extends Task {
    private UiLoadTask myUiTask = new UiLoadTask();

    public UiPreloadTask(PixiRenderer renderer) {
        add(myUiTask);
    }

    public UiLoadTask getUiTask() {
        return myUiTask;
    }

    public void releaseUiLoadTask() {
        myUiTask = null;
    }
}
