// Stand-in for the engine's 2D point.
package rs.lib.geom;

public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
