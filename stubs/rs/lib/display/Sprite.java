// Stand-in for the engine's sprite: shows a texture at its size, drawing nothing.
package rs.lib.display;

public class Sprite extends DisplayObject {
    public final Texture texture;

    public Sprite(Texture texture) {
        this.texture = texture;
    }

    @Override
    public float getWidth() {
        return texture.width;
    }

    @Override
    public float getHeight() {
        return texture.height;
    }
}
