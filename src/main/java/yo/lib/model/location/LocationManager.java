package yo.lib.model.location;

import android.content.Context;

/**
 * Owns the app's locations.
 */
public class LocationManager {
    private final Context context;

    public LocationManager(Context context) {
        this.context = context;
    }
}
