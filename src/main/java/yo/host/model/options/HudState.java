package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.LibContext;

/**
 * Whether the main screen's HUD panel is open, kept in the app's options across launches.
 */
public class HudState {
    private static SharedPreferences prefs() {
        return LibContext.getInstance().getContext().getSharedPreferences("options", Context.MODE_PRIVATE);
    }

    public static boolean isHudOpen() {
        return prefs().getBoolean("hud", false);
    }

    public static void setHudOpen(boolean open) {
        prefs().edit().putBoolean("hud", open).apply();
    }
}
