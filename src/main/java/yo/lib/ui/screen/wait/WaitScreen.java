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

    /** The page shown; null when it is not the progress page. */
    public ProgressWaitPage getProgressPage() {
        return myProgressPage;
    }
}
