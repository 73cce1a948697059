package yo.app.view;

import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;

import yo.app.AppController;
import yo.app.view.screen.ScreenController;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The app's view: the player and, on its renderer's stage, the stage view, the main screen and the
 * wait screen.
 */
public class AppView {
    public PlayerState playerState;
    public WaitScreen waitScreen;
    public final StageView stageView;
    public ScreenController mainScreen;

    public AppView(AppController app) {
        stageView = new StageView(app);
    }

    public Stage getStage() {
        return playerState == null ? null : playerState.renderer.getStage();
    }

    public PixiRenderer getPixiRenderer() {
        return playerState == null ? null : playerState.renderer;
    }

    public StageView getStageView() {
        return stageView;
    }

    /** Puts the stage view on the stage, under what is there (the wait screen). */
    public void initStage() {
        Stage stage = getStage();
        stage.getChildren().add(0, stageView);
        stageView.parent = stage;
    }

    public void dispose() {
        if (mainScreen != null) mainScreen.dispose();
        mainScreen = null;
        playerState = null;
    }
}
