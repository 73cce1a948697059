package yo.lib.model.weather;

import rs.lib.locale.Localizer;
import rs.lib.unit.UnitManager;

import yo.lib.model.weather.model.Weather;

/**
 * Weather values as text in the current units.
 */
public class WeatherUtil {
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final String[] DIRECTION_NAMES = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};

    /**
     * "?" when the temperature is missing or expired; else e.g. "13°", "13 °C" with the unit, or
     * "+13°" with the sign.
     */
    public static String formatTemperature(Weather weather, boolean withUnit, boolean withSign) {
        float t = weather.temperature.getValue();
        if (Float.isNaN(t) || weather.isExpired()) return "?";
        String s = UnitManager.getInstance().format("temperature", t, withUnit);
        if (withSign && !s.startsWith("-") && !s.matches("0\\D*")) s = "+" + s;
        return withUnit ? s : s + "°";
    }

    /** The compass point the wind blows from, e.g. "NW" (short) or "northwest", with "315°" added when asked. */
    public static String formatWindDirection(float degrees, boolean isShort, boolean withDegrees) {
        int i = Math.round(((degrees % 360 + 360) % 360) / 45) % 8;
        String s = Localizer.get(isShort ? DIRECTIONS[i] : DIRECTION_NAMES[i]);
        return withDegrees ? s + " " + Math.round(degrees) + "°" : s;
    }
}
