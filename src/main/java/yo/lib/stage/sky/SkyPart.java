package yo.lib.stage.sky;

import yo.lib.stage.landscape.LandscapePart;

/**
 * The sky behind the land; the stage's renderer paints it from the stage model.
 */
public class SkyPart extends LandscapePart {
    public SkyPart(String name) {
        super(name);
    }
}
