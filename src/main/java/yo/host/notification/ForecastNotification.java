/*
 * Builds the ongoing weather notification that combines the current-weather row drawn by
 * NotificationRenderer with an expandable forecast strip drawn by ForecastViewRenderer. The strip
 * reads the forecast model's moment and location, while the row reads the current model. The
 * constructor wires two intent providers. A final forecast item opens the app on its date, and any
 * other item sends a broadcast inside the app that NotificationController handles. Day cells open
 * the app at a given time. populate attaches the expanded view only after
 * setBigContentVisible(true), embedding a current-weather row that shows the configure button.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.LibContext;
import rs.lib.time.MomentDates;
import rs.lib.util.DisplaySize;

import yo.app.R;
import yo.host.Host;
import yo.host.settings.storage.FeatureFlags;
import yo.lib.model.location.LocationInfo;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.forecast.ForecastViewRenderer;
import yo.widget.forecast.ForecastWidget;

public class ForecastNotification extends NotificationRenderer {
    private ForecastViewRenderer forecastView;
    private boolean showBigView;

    public ForecastNotification(NotificationModel model, NotificationModel forecastModel) {
        super(model);
        Context context = LibContext.getInstance().getContext();

        // Final items open the activity directly. Other items send a broadcast limited to this
        // package, carrying the current model's location id, the item id and the formatted date.
        // Each item gets request code itemId + 1. Equal intents that differ only in extras share
        // one PendingIntent, so with FLAG_UPDATE_CURRENT a single shared code would leave every
        // item carrying the last item's extras.
        ForecastViewRenderer.ItemIntentProvider itemIntentProvider = new ForecastViewRenderer.ItemIntentProvider() {
            @Override
            public PendingIntent createItemIntent(int itemId, boolean isFinal, LocationInfo info, Date date) {
                if (isFinal) {
                    return createDateIntent(date, getBroadcastRequestCode(itemId));
                }
                else {
                    Context context = LibContext.getInstance().getContext();
                    Intent intent = new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("locationId", ForecastNotification.this.model.getLocation().getLocationId());
                    intent.putExtra("extra_item_id", itemId);
                    intent.putExtra("date", MomentDates.formatDate(date));
                    return PendingIntent.getBroadcast(context,
                            getBroadcastRequestCode(itemId),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
        };

        // Starts from NotificationController.createIntent for the current model. putItemExtras
        // then replaces locationId with the tapped cell's location id and adds the time again when
        // a date is present. Request code type + 10 keeps one PendingIntent per day-cell type.
        ForecastWidget.DayIntentProvider dayIntentProvider = new ForecastWidget.DayIntentProvider() {
            @Override
            public PendingIntent createDayIntent(int type, boolean live, LocationInfo info, Date date) {
                Context context = LibContext.getInstance().getContext();
                String timeString = date == null ? null : MomentDates.formatTime(date);
                Intent intent = NotificationController.createIntent(context, model, null, timeString);
                putItemExtras(intent, info, date);
                return PendingIntent.getActivity(context, getActivityRequestCode(type), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        };

        ForecastViewRenderer.Settings renderSettings = createRenderSettings();

        forecastView = new ForecastViewRenderer(context, forecastModel.getMomentModel(), forecastModel.getLocation(), renderSettings, itemIntentProvider, dayIntentProvider);
        // Options and extra width must be set after construction and before populate calls
        // createRemoteViews.
        forecastView.setOptions(Host.getInstance().getHostManager().getOptions().getForecastOptions());

        int extraWidth = LayoutUtils.convertDipToPixels(context, DisplaySize.getExtraWidthDp(context));
        forecastView.setExtraWidth(extraWidth);
        // The forecast strip hides its own temperature, because the embedded current-weather row
        // already shows one.
        forecastView.setTemperatureVisibility(View.GONE);
    }

    protected void putItemExtras(Intent intent, LocationInfo info, Date date) {
        intent.putExtra("locationId", info.getId());
        if (date != null) intent.putExtra("time", MomentDates.formatTime(date));
    }

    /**
     * For example, type 0 gives request code 10 and type 2 gives 12.
     */
    protected int getActivityRequestCode(int type) {
        return type + 10;
    }

    /**
     * For example, item 0 gives request code 1, so item ids starting at 0 never produce code 0.
     */
    protected int getBroadcastRequestCode(int itemId) {
        return itemId + 1;
    }

    /**
     * Layout ids and colors are fixed except for the theme switch. The "day" and "night" themes
     * set background, accent and text colors. Any other theme keeps only the accent and uses
     * background 0, leaving the text color at the Settings default.
     */
    private ForecastViewRenderer.Settings createRenderSettings() {
        ForecastViewRenderer.Settings renderSettings = new ForecastViewRenderer.Settings();

        renderSettings.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
        renderSettings.dayCellLayoutId = R.layout.forecast_day_cell_layout;
        renderSettings.iconStartId = R.drawable.weather_icons_color_large_00;
        renderSettings.showLocationName = false;
        renderSettings.clickable = true;
        renderSettings.layoutId = R.layout.forecast_notification_layout;
        renderSettings.showDividers = true;
        renderSettings.dividerColor = 0x21FFFFFF;
        // ORing with 0xff000000 forces the default background to full opacity, whatever alpha
        // DEFAULT_BACKGROUND_COLOR carries.
        renderSettings.defaultBackgroundColor = ForecastViewRenderer.DEFAULT_BACKGROUND_COLOR | 0xff000000;

        switch (FeatureFlags.getTheme()) {
            case "day":
                renderSettings.backgroundColor = 0xFFFFFFFF;
                renderSettings.accentColor = 0xFF658AA4;
                renderSettings.textColor = 0x8A000000;
                break;
            case "night":
                renderSettings.backgroundColor = 0xFF000000;
                renderSettings.textColor = 0xB3FFFFFF;
                renderSettings.accentColor = 0xFF658AA4;
                break;
            default:
                renderSettings.accentColor = 0xFF658AA4;
                renderSettings.backgroundColor = 0;
                break;
        }

        return renderSettings;
    }

    /**
     * Opens the activity for the current model's location with only a date extra; the time extra
     * is null.
     */
    private PendingIntent createDateIntent(Date date, int requestCode) {
        Context context = LibContext.getInstance().getContext();

        String dateString = MomentDates.formatDate(date);
        Intent intent = NotificationController.createIntent(context, model, dateString, null);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void populate(NotificationCompat.Builder builder) {
        super.populate(builder);

        // When the big view is off, only the collapsed content and small icon set by
        // super.populate are used.
        if (showBigView) {
            RemoteViews forecastRemoteView = forecastView.createRemoteViews();
            addCurrentWeatherView(forecastRemoteView);
            builder.setCustomBigContentView(forecastRemoteView);
        }
    }

    private void addCurrentWeatherView(RemoteViews forecastRemoteView) {
        Context context = LibContext.getInstance().getContext();
        RemoteViews currentWeatherView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        // The configure button is shown only in this expanded copy of the row. The flag is cleared
        // afterwards so later fillViews calls, such as createContentView, hide it again.
        setConfigurable(true);
        fillViews(currentWeatherView);

        // The section is cleared before adding, so the embedded row appears exactly once in the
        // freshly created forecast views.
        forecastRemoteView.removeAllViews(R.id.current_weather_section);
        forecastRemoteView.addView(R.id.current_weather_section, currentWeatherView);

        setConfigurable(false);
    }

    public void setBigContentVisible(boolean isVisible) {
        showBigView = isVisible;
    }

    public void setSelectedIndex(int index) {
        forecastView.setSelectedIndex(index);
    }
}
