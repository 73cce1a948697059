package yo.lib.model.location.geo;

import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Tells where the device is. The weather server detects the place of a request for "auto", so that
 * is what the monitor asks it.
 */
public class GeoLocationMonitor {
    public ServerLocationInfoRequest createRequest() {
        return new ServerLocationInfoRequest("auto");
    }
}
