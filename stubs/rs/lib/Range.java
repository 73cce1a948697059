// Stand-in for the engine's float range.
package rs.lib;

public class Range {
    private final float myMin;
    private final float myMax;

    public Range(float min, float max) {
        myMin = min;
        myMax = max;
    }

    public float getMin() {
        return myMin;
    }

    public float getMax() {
        return myMax;
    }
}
