/*
 * Each widget's location id is stored under "location." plus the widget id, so load and save use
 * one key per widget and widgets do not overwrite each other.
 */
package yo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import yo.lib.model.location.Location;

/**
 * A home-screen widget's id and the location it shows (home unless configured), kept in the
 * "widgets" preferences.
 */
public class WidgetData {
    public final int widgetId;
    /**
     * Stays home when load finds nothing saved.
     */
    public String locationId = Location.ID_HOME;

    public WidgetData(int widgetId) {
        this.widgetId = widgetId;
    }

    public static WidgetData load(Context context, int widgetId) {
        WidgetData data = new WidgetData(widgetId);
        data.locationId = prefs(context).getString("location." + widgetId, data.locationId);
        return data;
    }

    public void save(Context context) {
        // apply() writes in the background and does not report failure.
        prefs(context).edit().putString("location." + widgetId, locationId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }
}
