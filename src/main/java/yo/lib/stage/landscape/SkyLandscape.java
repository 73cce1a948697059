package yo.lib.stage.landscape;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.SkyPart;

/**
 * A landscape of sky only, with no land.
 */
public class SkyLandscape extends Landscape {
    public SkyLandscape(YoStage stage) {
        this.stage = stage;
        myRootPart.add(new SkyPart("sky"));
    }
}
