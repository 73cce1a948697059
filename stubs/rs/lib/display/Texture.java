// Stand-in for the engine's texture: a named image region with a size, holding no pixels.
package rs.lib.display;

public class Texture {
    public final String name;
    public final float width;
    public final float height;

    public Texture(String name, float width, float height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}
