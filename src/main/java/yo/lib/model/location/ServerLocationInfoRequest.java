package yo.lib.model.location;

/**
 * Asks the weather server about one location id ("auto" lets the server pick the place).
 */
public class ServerLocationInfoRequest {
    public final String locationId;

    public ServerLocationInfoRequest(String locationId) {
        this.locationId = locationId;
    }
}
