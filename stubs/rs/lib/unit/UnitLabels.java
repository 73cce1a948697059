// Stand-in for the engine's short unit labels shown after numbers.
package rs.lib.unit;

public class UnitLabels {
    /** The label written after a value, e.g. "m/s" for "mps". */
    public static String get(String unit) {
        return Units.all.get(unit).label;
    }
}
