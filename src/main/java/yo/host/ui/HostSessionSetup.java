package yo.host.ui;

import rs.lib.pixi.PixiRenderer;

import yo.lib.ui.screen.wait.WaitScreen;

/**
 * What a host session on a renderer is set up with: its name and the wait screen shown while it
 * loads, which the host's setup processor provides.
 */
public class HostSessionSetup {
    public final PixiRenderer renderer;
    public String name;
    private WaitScreen myWaitScreen;

    public HostSessionSetup(PixiRenderer renderer) {
        this.renderer = renderer;
    }

    public WaitScreen getWaitScreen() {
        return myWaitScreen;
    }

    public void setWaitScreen(WaitScreen waitScreen) {
        myWaitScreen = waitScreen;
    }
}
