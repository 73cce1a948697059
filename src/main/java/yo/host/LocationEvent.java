package yo.host;

import java.util.Date;

import rs.lib.event.Event;

/**
 * A location was selected at a local time; a null time is live.
 */
public class LocationEvent extends Event {
    public final String locationId;
    public final Date localTime;

    public LocationEvent(String locationId, Date localTime) {
        super("change");
        this.locationId = locationId;
        this.localTime = localTime;
    }
}
