// Stand-in for the engine's unit system: the unit of each property and the pressure level.
package rs.lib.unit;

import java.util.HashMap;
import java.util.Map;

import rs.lib.event.Event;

public class UnitSystem {
    private final String myId;
    private final Map<String, String> myUnits = new HashMap<>();
    private String myPressureLevel;

    /** units: temperature, wind_speed, pressure, distance and rain_rate unit ids, in that order. */
    UnitSystem(String id, String pressureLevel, String... units) {
        myId = id;
        myPressureLevel = pressureLevel;
        String[] properties = {"temperature", "wind_speed", "pressure", "distance", "rain_rate"};
        for (int i = 0; i < properties.length; i++) myUnits.put(properties[i], units[i]);
    }

    public String getId() {
        return myId;
    }

    public String getUnit(String property) {
        return myUnits.get(property);
    }

    public void setUnit(String property, String unit) {
        myUnits.put(property, unit);
    }

    /** "sea" or "location": where the pressure is reduced to. */
    public String getPressureLevel() {
        return myPressureLevel;
    }

    public void setPressureLevel(String level) {
        myPressureLevel = level;
    }

    /** Takes over the units and pressure level of another system. */
    public void assign(UnitSystem other) {
        myUnits.putAll(other.myUnits);
        myPressureLevel = other.myPressureLevel;
    }

    /** Puts edits into effect: tells UnitManager's listeners that the units may have changed. */
    public void apply() {
        UnitManager.getInstance().onChange.dispatch(new Event("change"));
    }
}
