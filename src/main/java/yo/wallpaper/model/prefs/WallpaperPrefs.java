package yo.wallpaper.model.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.LibContext;

/**
 * The wallpaper's own settings, kept in the SharedPreferences file "wallpaper".
 */
public class WallpaperPrefs {
    public static final String FULL_SCREEN_DISABLED = "fullScreenDisabled";
    public static final String DARK_GLASS = "darkGlass";
    /** The landscape string of the landscape chosen for the wallpaper. */
    public static final String LANDSCAPE_ID = "landscapeId";
    /** The landscape stays centred instead of scrolling with the home screens. */
    public static final String SCROLL_LOCKED = "scrollLocked";

    public static SharedPreferences getPrefs() {
        return LibContext.getInstance().getContext().getSharedPreferences("wallpaper", Context.MODE_PRIVATE);
    }

    public static boolean isFullScreenDisabled() {
        return getPrefs().getBoolean(FULL_SCREEN_DISABLED, false);
    }

    public static boolean isDarkGlass() {
        return getPrefs().getBoolean(DARK_GLASS, false);
    }

    /** Null when no landscape is chosen. */
    public static String getLandscapeId() {
        return getPrefs().getString(LANDSCAPE_ID, null);
    }

    public static boolean isScrollLocked() {
        return getPrefs().getBoolean(SCROLL_LOCKED, false);
    }
}
