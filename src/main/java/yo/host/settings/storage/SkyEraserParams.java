package yo.host.settings.storage;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * The photo editor's finished steps (its LoadTracker keys), kept between its runs: given to it as
 * a Bundle of true values, and restored from the Bundle it returns.
 */
public class SkyEraserParams {
    private static SharedPreferences prefs() {
        return AppOptions.getMainThreadInstance().myPrefs;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        for (String key : prefs().getStringSet("skyEraser", new HashSet<String>())) b.putBoolean(key, true);
        return b;
    }

    public void restore(Bundle bundle) {
        Set<String> keys = new HashSet<>();
        for (String key : bundle.keySet()) if (bundle.getBoolean(key)) keys.add(key);
        prefs().edit().putStringSet("skyEraser", keys).apply();
    }
}
