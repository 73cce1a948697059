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

    private static YoLibrary ourInstance;

    /** Made once per rendering thread; the one made last is the instance. */
    public static YoLibrary create(Thread thread) {
        ourInstance = new YoLibrary(thread);
        return ourInstance;
    }

    public static YoLibrary getInstance() {
        return ourInstance;
    }

    public void dispose() {
        uiAtlas = null;
    }
}
