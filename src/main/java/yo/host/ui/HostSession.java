package yo.host.ui;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * One run of the weather stage on a host's screen: the subclass makes the stage, start() shows the
 * loaded landscape on it.
 */
public abstract class HostSession {
    protected YoStage stage;
    private boolean myIsStarted;

    public YoStage getStage() {
        return stage;
    }

    /** A landscape that failed to load leaves the sky alone. */
    public void start(LandscapeLoadTask landscapeTask) {
        stage.selectLandscape(landscapeTask.getError() == null ? landscapeTask.landscape : null);
        stage.init();
        myIsStarted = true;
    }

    public boolean isStarted() {
        return myIsStarted;
    }

    public void dispose() {
        myIsStarted = false;
        stage = null;
    }
}
