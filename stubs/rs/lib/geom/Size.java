// Stand-in for the engine's 2D size.
package rs.lib.geom;

public class Size {
    public float width;
    public float height;
}
