package yo.wallpaper.view;

import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;

import yo.lib.ui.screen.wait.WaitScreen;
import yo.wallpaper.Wallpaper;

/**
 * What a wallpaper engine draws with: its renderer, whose stage holds the stage view and the wait
 * screen.
 */
public class StageHolder {
    public Wallpaper.WallpaperEngine engine;
    public PixiRenderer renderer;
    public StageView stageView;
    public WaitScreen waitScreen;

    public Stage getStage() {
        return renderer == null ? null : renderer.getStage();
    }

    public void dispose() {
        engine = null;
        renderer = null;
        stageView = null;
        waitScreen = null;
    }
}
