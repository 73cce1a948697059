// Stand-in for the engine's unit manager: the unit systems, the current one, and formatting of values.
package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.event.Signal;

public class UnitManager {
    private static final UnitManager ourInstance = new UnitManager();
    public final Signal onChange = new Signal();
    private final Map<String, UnitSystem> mySystems = new LinkedHashMap<>();
    private UnitSystem myCurrentSystem;

    public static UnitManager getInstance() {
        return ourInstance;
    }

    private UnitManager() {
        add(new UnitSystem("metric", "sea", "c", "mps", "mbar", "km", "mm_h"));
        add(new UnitSystem("imperial", "sea", "f", "mph", "inhg", "mile", "in_h"));
        add(new UnitSystem("custom", "sea", "c", "mps", "mbar", "km", "mm_h"));
        // The units of the weather data the server sends.
        add(new UnitSystem("cwf", "sea", "c", "mps", "mbar", "km", "mm_h"));
        myCurrentSystem = mySystems.get("metric");
    }

    private void add(UnitSystem system) {
        mySystems.put(system.getId(), system);
    }

    /** One of "metric", "imperial", "custom" and "cwf". */
    public UnitSystem getUnitSystem(String id) {
        return mySystems.get(id);
    }

    public UnitSystem getCurrentUnitSystem() {
        return myCurrentSystem;
    }

    public void setCurrentUnitSystem(String id) {
        myCurrentSystem = mySystems.get(id);
    }

    /**
     * Converts a value of the property from the weather data's unit ("cwf") to the current unit and
     * rounds it for display, e.g. format("temperature", 20, true) is "68 °F" in the imperial system.
     */
    public String format(String property, float value, boolean withUnit) {
        String unit = myCurrentSystem.getUnit(property);
        float v = UnitConverter.getInstance().convert(mySystems.get("cwf").getUnit(property), unit, value);
        String s = String.format(Locale.US, "%." + Units.all.get(unit).digits + "f", v);
        if (s.matches("-0(\\.0*)?")) s = s.substring(1);
        return withUnit ? s + " " + UnitLabels.get(unit) : s;
    }
}
