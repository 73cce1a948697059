package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import rs.lib.Log2;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.lib.model.location.weather.LocationWeather;

/**
 * Drives one home-screen widget: start() keeps its location's weather updated, requestUpdate()
 * redraws it once the current events are handled, taps arrive in onReceive().
 */
public abstract class WidgetController {
    protected final Context context;
    protected WidgetModel widgetModel;
    /** While set, changes do not redraw. */
    protected boolean updatesPaused;
    protected boolean initialized;
    /** The last PendingIntent request code; a widget's codes start at its id x 1000. */
    protected int requestCode;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final Runnable myUpdate = new Runnable() {
        public void run() {
            if (initialized) updateRemoteViews();
        }
    };

    public WidgetController(Context context, WidgetData widgetData) {
        this.context = context;
        widgetModel = new WidgetModel(widgetData);
        requestCode = widgetData.widgetId * 1000;
    }

    public Context getContext() {
        return context;
    }

    public void start() {
        LocationWeather weather = widgetModel.getLocation().weather;
        weather.current.setAutoUpdate(true);
        weather.forecast.setAutoUpdate(true);
        onStart();
    }

    public void stop() {
        onStop();
        myHandler.removeCallbacks(myUpdate);
        widgetModel.dispose();
    }

    protected int nextRequestCode() {
        return ++requestCode;
    }

    protected void log(String tag, String format, Object... args) {
        Log2.log(tag, format, args);
    }

    /** Several requests in a row give one redraw. */
    protected void requestUpdate() {
        myHandler.removeCallbacks(myUpdate);
        myHandler.post(myUpdate);
    }

    /** The widget's size changed; newOptions holds the AppWidgetManager size options in dp. */
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        log("WidgetController", "onAppWidgetOptionsChanged: widgetId=%d", getAppWidgetId());
    }

    /** The location name opens the main screen on the widget's location. */
    protected void setupBaseRemoteViews(RemoteViews views) {
        Intent intent = createActivityIntent(MainActivity.class);
        intent.setAction("open");
        intent.putExtra("locationId", widgetModel.getLocation().getLocationId());
        views.setOnClickPendingIntent(R.id.location_name, PendingIntent.getActivity(context, nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    protected Intent createActivityIntent(Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
        return intent;
    }

    public int getAppWidgetId() {
        return widgetModel.getWidgetData().widgetId;
    }

    /** A second tap on what is already shown opens the main screen there. */
    protected void onSelectionUnchanged(String dateText, String timeText) {
        Intent intent = createActivityIntent(MainActivity.class);
        intent.setAction("open");
        intent.putExtra("locationId", widgetModel.getLocation().getLocationId());
        intent.putExtra("date", dateText);
        intent.putExtra("time", timeText);
        context.startActivity(intent);
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void updateRemoteViews();

    /** A tap on the widget, broadcast to its provider. */
    public abstract void onReceive(Intent intent);

    /** The system asks for a redraw. */
    public abstract void onUpdate();
}
