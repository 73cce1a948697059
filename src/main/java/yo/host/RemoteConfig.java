package yo.host;

import android.app.Activity;

/**
 * The app's remotely set values. No remote configuration service is reached here, so the built-in
 * values stay and start() has nothing to fetch.
 */
public class RemoteConfig {
    public void start(Activity activity) {
    }
}
