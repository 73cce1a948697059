package yo.lib;

import rs.lib.ui.UiLoadTask;

/**
 * The library's state on one rendering thread: made when a stage's surface is created, released
 * with the stage.
 */
public class YoLibrary {
    public final Thread thread;
    /** The UI textures, once attached. */
    public UiLoadTask uiAtlas;

    private YoLibrary(Thread thread) {
        this.thread = thread;
    }

    public static YoLibrary create(Thread thread) {
        return new YoLibrary(thread);
    }

    public void dispose() {
        uiAtlas = null;
    }
}
