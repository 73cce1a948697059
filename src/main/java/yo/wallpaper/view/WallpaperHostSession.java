package yo.wallpaper.view;

import yo.host.ui.HostSession;
import yo.lib.stage.YoStage;
import yo.wallpaper.Wallpaper;

/**
 * The wallpaper's run of the weather stage: the stage follows the wallpaper's moment model on the
 * engine's renderer.
 */
public class WallpaperHostSession extends HostSession {
    public WallpaperHostSession(Wallpaper.WallpaperEngine engine) {
        stage = new YoStage(engine.getSettingsModel().getMomentModel(), engine.getStageHolder().renderer, null);
    }
}
