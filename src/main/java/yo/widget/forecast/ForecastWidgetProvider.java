/*
 * Keeps one controller per widget id in Host's widgetControllers map and routes every widget
 * broadcast to it. A controller is created lazily from the widget's saved WidgetData and started
 * on first use. Updates, option changes and item taps then reach that same live object, and
 * deletion stops it and drops it from the map. The configuration activity relies on remove
 * followed by getController to rebuild a controller after its data changes.
 */
package yo.widget.forecast;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;
import yo.widget.WidgetController;
import yo.widget.WidgetData;

/**
 * The forecast widget's receiver: each widget id gets a ForecastWidgetController, kept in Host.
 * The widget's own taps come as APPWIDGET_UPDATE with "extra_item_id" and go to the controller.
 */
public class ForecastWidgetProvider extends AppWidgetProvider {
    /**
     * Returns the cached controller for the id, or builds, registers and starts one; a later call
     * for the same id gets the same object until remove is called.
     */
    static WidgetController getController(Context context, int widgetId) {
        WidgetController controller = Host.getInstance().widgetControllers.get(widgetId);
        if (controller == null) {
            // The application context is used because the controller stays in the map after this
            // broadcast ends.
            controller = new ForecastWidgetController(context.getApplicationContext(), WidgetData.load(context, widgetId));
            Host.getInstance().widgetControllers.put(widgetId, controller);
            controller.start();
        }
        return controller;
    }

    /**
     * An unknown id is a no-op; otherwise the entry leaves the map before stop, so a lookup made
     * during stop finds nothing.
     */
    static void remove(int widgetId) {
        WidgetController controller = Host.getInstance().widgetControllers.get(widgetId);
        if (controller == null) return;
        Host.getInstance().widgetControllers.remove(widgetId);
        controller.stop();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Item taps are intercepted before super.onReceive, which would dispatch an
        // APPWIDGET_UPDATE intent to onUpdate instead.
        if (intent.hasExtra("extra_item_id")) {
            // A missing widget id falls back to 0, which is then looked up or created like any
            // other id.
            getController(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)).onReceive(intent);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) getController(context, id).onUpdate();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        getController(context, appWidgetId).onAppWidgetOptionsChanged(newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) remove(id);
    }
}
