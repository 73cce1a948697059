package yo.app.view.landscape;

/**
 * The landscape editing screen over the main screen. Nothing in this build opens it, so the
 * screen manager has none.
 */
public abstract class LandscapeEditor {
    /** Reads the landscape and purchases again. */
    public abstract void refresh();

    public abstract void close();
}
