// Stand-in for the engine's texture load task: fills a texture; finishing work runs on the texture's thread.
package rs.lib.display;

import rs.lib.task.Task;
import rs.lib.thread.ThreadController;

public class TextureLoadTask extends Task {
    protected final BaseTexture myBaseTexture;
    protected final ThreadController myThreadController;

    public TextureLoadTask(BaseTexture texture) {
        myBaseTexture = texture;
        myThreadController = texture.getThreadController();
    }

    public static abstract class Builder {
        public abstract TextureLoadTask create();
    }
}
