package yo.host.settings;

import android.content.SharedPreferences;

import rs.lib.LibContext;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * What the user has bought. Nothing can be bought here (no store), so it answers unpaid; only an
 * offer code sets the stored "unlimited" flag. updateSignal tells of a change.
 */
public class PurchaseManager {
    /** Forecast days an unpaid free edition shows. */
    public static final int FREE_DAYS_LIMIT = 3;
    public final Signal updateSignal = new Signal();

    private SharedPreferences prefs() {
        return LibContext.getInstance().getContext().getSharedPreferences("purchases", 0);
    }

    public boolean isUnlimitedPurchased() {
        return prefs().getBoolean("unlimited", false);
    }

    public void setUnlimitedPurchased(boolean value) {
        prefs().edit().putBoolean("unlimited", value).apply();
        updateSignal.dispatch(new Event("update"));
    }

    public boolean isFullAccess() {
        return AppConfig.edition == AppConfig.Edition.UNLIMITED || isUnlimitedPurchased();
    }

    /** 0: no limit. */
    public int getDaysLimit() {
        return isFullAccess() ? 0 : FREE_DAYS_LIMIT;
    }
}
