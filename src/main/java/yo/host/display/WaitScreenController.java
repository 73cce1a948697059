package yo.host.display;

import rs.lib.pixi.PixiRenderer;

import yo.lib.ui.screen.wait.WaitScreen;

/**
 * Runs the wait screen shown on a renderer's stage while a host's screen loads.
 */
public class WaitScreenController {
    public String name;
    private final WaitScreen myScreen = new WaitScreen();

    public WaitScreenController(PixiRenderer renderer) {
    }

    public WaitScreen getScreen() {
        return myScreen;
    }

    /** Shows the progress page. */
    public void start() {
        myScreen.setPage(myScreen.requestProgressPage());
    }
}
