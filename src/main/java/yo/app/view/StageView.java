package yo.app.view;

import rs.lib.controls.UiManager;
import rs.lib.display.DisplayObjectContainer;

import yo.app.AppController;
import yo.lib.stage.YoStage;

/**
 * Shows the weather stage over the whole player, under the main screen's HUD.
 */
public class StageView extends DisplayObjectContainer {
    public YoStage yoStage;
    private final AppController myApp;

    public StageView(AppController app) {
        myApp = app;
    }

    /** Lays the stage out again to the player's size. */
    public void invalidate() {
        if (yoStage == null) return;
        if (yoStage.getParent() != this) addChild(yoStage);
        rs.lib.pixi.Stage root = myApp.getAppView().getStage();
        yoStage.setBounds(0, 0, root.getWidth(), root.getHeight());
    }

    /** The view of the weather on the stage: this view. */
    public StageView getWeatherView() {
        return this;
    }

    public void refresh() {
        invalidate();
    }

    public UiManager getSkin() {
        return myApp.getAppView().getStage().getUiManager();
    }
}
