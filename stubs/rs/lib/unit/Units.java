// Stand-in for the engine's unit table: names, labels and conversion to each quantity's base unit.
package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Units {
    static class Unit {
        final String property, name, label;
        /** base = value * factor + offset; the base units are c, mps, mbar, km and mm_h. */
        final double factor, offset;
        final int digits;

        Unit(String property, String name, String label, double factor, double offset, int digits) {
            this.property = property;
            this.name = name;
            this.label = label;
            this.factor = factor;
            this.offset = offset;
            this.digits = digits;
        }
    }

    static final Map<String, Unit> all = new LinkedHashMap<>();

    private static void add(String id, String property, String name, String label, double factor, double offset, int digits) {
        all.put(id, new Unit(property, name, label, factor, offset, digits));
    }

    static {
        add("c", "temperature", "Celsius", "°C", 1, 0, 0);
        add("f", "temperature", "Fahrenheit", "°F", 5 / 9.0, -32 * 5 / 9.0, 0);
        add("mps", "wind_speed", "Meters per second", "m/s", 1, 0, 0);
        add("kph", "wind_speed", "Kilometers per hour", "km/h", 1 / 3.6, 0, 0);
        add("mph", "wind_speed", "Miles per hour", "mph", 0.44704, 0, 0);
        add("kn", "wind_speed", "Knots", "kn", 1852 / 3600.0, 0, 0);
        add("mbar", "pressure", "Millibars", "mbar", 1, 0, 0);
        add("mmhg", "pressure", "Millimeters of mercury", "mmHg", 1.333224, 0, 0);
        add("inhg", "pressure", "Inches of mercury", "inHg", 33.86389, 0, 2);
        add("km", "distance", "Kilometers", "km", 1, 0, 1);
        add("mile", "distance", "Miles", "mi", 1.609344, 0, 1);
        add("mm_h", "rain_rate", "Millimeters per hour", "mm/h", 1, 0, 1);
        add("in_h", "rain_rate", "Inches per hour", "in/h", 25.4, 0, 2);
    }

    /** The Localizer key naming the unit, e.g. "Celsius" for "c". */
    public static String getName(String unit) {
        return all.get(unit).name;
    }

    /** Unit ids of the property, in table order. */
    public static String[] getUnits(String property) {
        return all.keySet().stream().filter(id -> all.get(id).property.equals(property)).toArray(String[]::new);
    }
}
