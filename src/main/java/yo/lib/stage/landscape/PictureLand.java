package yo.lib.stage.landscape;

import java.util.List;

import rs.lib.display.BaseTexture;
import rs.lib.display.Image;
import rs.lib.task.Task;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.picture.PictureLandscapeTextureLoadTask;

/**
 * The land of a picture landscape: one image whose texture is the photo with the sky cut out.
 */
public class PictureLand extends LandscapePart {
    public PictureLand(String name) {
        super(name);
    }

    @Override
    protected void collectPreloadTasks(YoStage stage, LandscapeInfo info, List<Task> tasks) {
        BaseTexture texture = new BaseTexture(stage.getThreadController());
        getContentContainer().addChild(new Image(texture));
        tasks.add(new PictureLandscapeTextureLoadTask.Builder(texture, info).create());
    }
}
