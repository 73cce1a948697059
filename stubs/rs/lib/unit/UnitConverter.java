// Stand-in for the engine's unit converter.
package rs.lib.unit;

public class UnitConverter {
    private static final UnitConverter ourInstance = new UnitConverter();

    public static UnitConverter getInstance() {
        return ourInstance;
    }

    /** Converts value from one unit of a property to another, through the property's base unit. */
    public float convert(String from, String to, float value) {
        if (from.equals(to)) return value;
        Units.Unit fromUnit = Units.all.get(from), toUnit = Units.all.get(to);
        if (!fromUnit.property.equals(toUnit.property)) throw new IllegalArgumentException(from + " is not convertible to " + to);
        return (float) ((value * fromUnit.factor + fromUnit.offset - toUnit.offset) / toUnit.factor);
    }
}
