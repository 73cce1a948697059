package yo.wallpaper.view;

import android.graphics.Rect;

import yo.wallpaper.Wallpaper;

/**
 * The stage view for devices without GLES 2: the stage covers the wallpaper's surface.
 */
public class SimpleStageView extends StageView {
    private final Wallpaper.WallpaperEngine myEngine;

    public SimpleStageView(Wallpaper.WallpaperEngine engine) {
        myEngine = engine;
    }

    @Override
    protected void doApply() {
        Rect frame = myEngine.getSurfaceHolder().getSurfaceFrame();
        stage.setBounds(0, 0, frame.width(), frame.height());
    }
}
