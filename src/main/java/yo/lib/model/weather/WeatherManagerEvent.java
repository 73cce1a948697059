/*
 * Carries the location and request ids of stored weather; ForecastWeather compares them with
 * FORECAST and its resolved id before it announces a change.
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

/**
 * Tells which location and request got new weather.
 */
public class WeatherManagerEvent extends Event {
    private final String myLocationId;
    private final String myRequestId;

    public WeatherManagerEvent(String type, String locationId, String requestId) {
        super(type);
        myLocationId = locationId;
        myRequestId = requestId;
    }

    public String getLocationId() {
        return myLocationId;
    }

    public String getRequestId() {
        return myRequestId;
    }
}
