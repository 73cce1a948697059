package yo.host.settings.storage;

import android.content.SharedPreferences;

import java.util.Date;

/**
 * The app's own settings and usage records, stored with AppOptions: screen mode, sensors, what
 * the user has seen or done, launches and the last exit.
 */
public class AppSettings {
    private static SharedPreferences prefs() {
        return AppOptions.getMainThreadInstance().myPrefs;
    }

    private static boolean get(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static Date getLastExitTime() {
        long t = prefs().getLong("lastExitTime", 0);
        return t == 0 ? null : new Date(t);
    }

    public static void setLastExitTime(Date date) {
        prefs().edit().putLong("lastExitTime", date.getTime()).apply();
    }

    public static int getLaunchCount() {
        return prefs().getInt("launchCount", 0);
    }

    public static void setLaunchCount(int count) {
        prefs().edit().putInt("launchCount", count).apply();
    }

    /** Status and navigation bars come back on a swipe. */
    public static boolean isImmersiveMode() {
        return get("immersiveMode", true);
    }

    public static boolean isFullscreen() {
        return get("fullscreen", false);
    }

    public static boolean isShakeEnabled() {
        return get("shake", true);
    }

    public static boolean isOrientationEnabled() {
        return get("orientation", true);
    }

    public static boolean isWeatherInfoVisible() {
        return get("weatherInfoVisible", true);
    }

    public static boolean isWelcomeShown() {
        return get("welcomeShown", false);
    }

    public static void setWelcomeShown() {
        set("welcomeShown", true);
    }

    public static boolean isPromoShown() {
        return get("promoShown", false);
    }

    public static void setPromoShown() {
        set("promoShown", true);
    }

    /** The landscape organizer's gallery or camera button was used: the gallery guide is done. */
    public static boolean isGalleryButtonsDiscovered() {
        return get("galleryButtonsDiscovered", false);
    }

    public static void setGalleryButtonsDiscovered() {
        set("galleryButtonsDiscovered", true);
    }

    public static boolean isTutorialShown() {
        return get("tutorialShown", false);
    }

    public static boolean isLocationTutorialShown() {
        return get("locationTutorialShown", false);
    }

    public static boolean isPhotoLandscapeEnabled() {
        return get("photoLandscape", false);
    }

    public static void enablePhotoLandscape() {
        set("photoLandscape", true);
    }

    /** Nothing is kept in memory: each value is read from the store when asked for. */
    public static void resetCache() {
    }

    /** A built-in landscape the user chose. */
    public static void applyLandscapeUrl(String landscape) {
        prefs().edit().putString("landscape", landscape).apply();
    }

    public static boolean hasSelectedLandscape() {
        return prefs().getString("landscape", null) != null;
    }

    public static void recordLandscapeTap() {
        prefs().edit().putInt("landscapeTaps", prefs().getInt("landscapeTaps", 0) + 1).apply();
    }

    public static void showHud() {
        set("hud", true);
    }

    public static void hideHud() {
        set("hud", false);
    }

    public static void markRated() {
        set("rated", true);
    }

    public static void setVoteOfferShown(boolean shown) {
        set("voteOfferShown", shown);
    }

    public static boolean shouldShowUninstallFree() {
        return get("uninstallFree", true);
    }
}
