// Stand-in for the engine's list of unit-bearing weather properties.
package rs.lib.unit;

public class UnitProperties {
    /** Property ids, in the order the settings screens show them. */
    public static final String[] ids = {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate"};
    /** Localizer keys of the property names, by index into ids. */
    public static final String[] names = {"Temperature", "Wind speed", "Pressure", "Pressure level", "Distance", "Rain rate"};
}
