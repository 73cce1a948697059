package yo.wallpaper.view;

import rs.lib.pixi.Stage;

import yo.wallpaper.Wallpaper;

/**
 * The stage view drawn with GL: the stage covers the renderer's stage.
 */
public class GlStageView extends StageView {
    private final Wallpaper.WallpaperEngine myEngine;

    public GlStageView(Wallpaper.WallpaperEngine engine) {
        myEngine = engine;
    }

    @Override
    protected void doApply() {
        Stage root = myEngine.getStageHolder().getStage();
        stage.setBounds(0, 0, root.getWidth(), root.getHeight());
    }
}
