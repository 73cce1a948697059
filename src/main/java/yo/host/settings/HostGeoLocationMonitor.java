package yo.host.settings;

import com.google.android.gms.common.ConnectionResult;

import yo.lib.model.location.geo.GeoLocationMonitor;

/**
 * The host's geo-location monitor. Play services connection failures go to its listener (the main
 * screen shows them); the stand-in services never fail.
 */
public class HostGeoLocationMonitor extends GeoLocationMonitor {
    private GeoLocationListener myListener;

    public interface GeoLocationListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public void setListener(GeoLocationListener listener) {
        myListener = listener;
    }
}
