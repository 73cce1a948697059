// Stand-in for the engine's texture load task: nothing is drawn, so its texture is there at once.
package rs.lib.pixi;

import rs.lib.display.Texture;
import rs.lib.task.Task;

public class TextureTask extends Task {
    private final Texture myTexture;

    public TextureTask(Texture texture) {
        myTexture = texture;
    }

    public Texture getTexture() {
        return myTexture;
    }
}
