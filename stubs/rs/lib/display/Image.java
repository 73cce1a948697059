// Stand-in for the engine's image (a textured quad): reads pixels from its texture, draws nothing.
package rs.lib.display;

public class Image extends DisplayObject {
    public final BaseTexture texture;

    public Image(BaseTexture texture) {
        this.texture = texture;
    }

    /** ARGB of the texture pixel. */
    public int readPixel(int x, int y) {
        return texture.getBitmap().getPixel(x, y);
    }
}
