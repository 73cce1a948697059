package yo.lib.ui.screen.wait;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.text.FontStyle;

/**
 * The screen shown over a stage while it loads, with a page telling the progress. Its texts use
 * the font styles set on it.
 */
public class WaitScreen extends DisplayObjectContainer {
    public FontStyle mediumFontStyle;
    public FontStyle smallFontStyle;
    public FontStyle temperatureFontStyle;
    private final ProgressWaitPage myProgressPage = new ProgressWaitPage();

    public WaitScreen() {
        addChild(myProgressPage);
    }

    private DisplayObjectContainer myPage;

    public interface FinishCallback {
        void onFinish(boolean cancelled);
    }

    /** The page shown; null when it is not the progress page. */
    public ProgressWaitPage getProgressPage() {
        return myProgressPage;
    }

    /** The progress page, to be shown. */
    public ProgressWaitPage requestProgressPage() {
        return myProgressPage;
    }

    /** The page shown. */
    public void setPage(DisplayObjectContainer page) {
        myPage = page;
    }

    /** Hides the screen; nothing is drawn, so at once. */
    public void fadeOut(FinishCallback callback) {
        setVisible(false);
        callback.onFinish(false);
    }
}
