// Stand-in for the engine's colour transform: RGB multipliers; applying them to a display object draws nothing.
package rs.lib.color;

import rs.lib.display.DisplayObject;

public class ColorTransform {
    /** Red, green and blue multipliers, 1 each. */
    public static float[] create() {
        return new float[] {1, 1, 1};
    }

    public static void setColor(float[] transform, int rgb) {
        transform[0] = ((rgb >> 16) & 0xFF) / 255f;
        transform[1] = ((rgb >> 8) & 0xFF) / 255f;
        transform[2] = (rgb & 0xFF) / 255f;
    }

    public static void apply(DisplayObject dob, float[] transform) {
    }
}
