package yo.app.view;

import yo.app.AppController;
import yo.host.ui.HostSession;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * The app's run of the weather stage: the stage follows the app's moment model on the player's
 * renderer; a landscape that failed to load is reported on the stage.
 */
public class AppStageLoader extends HostSession {
    public AppStageLoader(AppController app) {
        stage = new YoStage(app.getModel().getModel(), app.getAppView().getPixiRenderer(), null);
    }

    @Override
    public void start(LandscapeLoadTask landscapeTask) {
        super.start(landscapeTask);
        stage.setLandscapeError(landscapeTask.getError());
    }
}
