package yo.host.settings.storage;

import android.content.SharedPreferences;

/**
 * The notification's switches, stored with AppOptions; a change is saved and announced on
 * AppOptions.onChange.
 */
public class FeatureFlags {
    public static final String NOTIFICATION = "notification";
    public static final String STATUS_BAR_ICON = "notification.statusBarIcon";
    public static final String FORECAST_VISIBLE = "notification.forecast";

    private static SharedPreferences prefs() {
        return AppOptions.getMainThreadInstance().myPrefs;
    }

    public static boolean isNotificationEnabled() {
        return prefs().getBoolean(NOTIFICATION, true);
    }

    /** The temperature in the status bar. */
    public static boolean isStatusBarIconEnabled() {
        return prefs().getBoolean(STATUS_BAR_ICON, true);
    }

    public static boolean isLockScreenVisible() {
        return prefs().getBoolean("notification.lockScreen", true);
    }

    public static boolean isForecastVisible() {
        return prefs().getBoolean(FORECAST_VISIBLE, true);
    }

    /** "day", "night" or "default" (the system's colours). */
    public static String getTheme() {
        return prefs().getString("notification.theme", "default");
    }

    /** One of the keys above. */
    public static void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
        AppOptions.getMainThreadInstance().invalidate();
    }
}
