// Stand-in for the engine's font style: a text size in pixels and a colour, drawing nothing.
package rs.lib.text;

public class FontStyle {
    public final float size;
    public final int color;

    public FontStyle(float size, int color) {
        this.size = size;
        this.color = color;
    }
}
