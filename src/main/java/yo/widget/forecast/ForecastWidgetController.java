/*
 * Drives a forecast home-screen widget by building a monochrome ForecastViewRenderer, sizing it
 * from the widget's options bundle (or fixed sizes on API 15 and below), and pushing its
 * RemoteViews through AppWidgetManager. Taps on cells become PendingIntents carrying location,
 * date, time and item extras, and onReceive reads them back to move the shared moment, store the
 * selected day in the CacheManager and select the location. onStart subscribes to moment changes
 * and cache location events, which request updates unless updates are paused, and onStop removes
 * them along with the orientation listener. Sizes are rechecked at construction, on option changes
 * and on orientation changes.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;

import rs.lib.LibContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.MomentDates;
import rs.lib.util.DisplaySize;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.LocationEvent;
import yo.host.widget.CacheManager;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WidgetController;
import yo.widget.WidgetData;

public class ForecastWidgetController extends WidgetController implements Host.OrientationListener, ForecastViewRenderer.Listener {
    /**
     * Raw sizes in dips from the last options bundle; it is only assigned on API 16 and up or by
     * onAppWidgetOptionsChanged, and refreshWidgetSize needs it to be set.
     */
    private WidgetOptions widgetOptions;
    private final ForecastViewRenderer renderer;

    /**
     * Any change of the moment model asks for a redraw, except while updatesPaused is set.
     */
    private EventListener onChangeListener = new EventListener() {
        public void onEvent(Event event) {
            if (updatesPaused) {
                return;
            }
            requestUpdate();
        }
    };

    private EventListener locationChangeListener = new EventListener() {
        public void onEvent(Event event) {
            LocationEvent e = (LocationEvent) event;
            // Ignores cache events for any other location, matched by its id or its resolved id.
            if (!e.locationId.equalsIgnoreCase(widgetModel.getLocation().getLocationId())
                    && !e.locationId.equalsIgnoreCase(widgetModel.getLocation().getResolvedId())) {
                return; // event is for another location
            }

            // Reached only for an event about this widget's location; the moment either returns to
            // live time or takes the event's local time.
            Moment moment = widgetModel.getMomentModel().moment;
            Location location = widgetModel.getLocation();

            if (!StringUtil.equals(location.getLocationId(), e.locationId)
                    && !StringUtil.equals(location.getResolvedId(), e.locationId)) {
                moment.setLive();
                moment.apply();
                return;
            }
            // The event's id matches one of the location's ids, so the widget follows the local
            // time the event reports.
            moment.updateTime(e.localTime);
        }
    };

    public ForecastWidgetController(Context context, WidgetData widgetData) {
        super(context, widgetData);
        ForecastViewRenderer.ItemIntentProvider itemIntentProvider = new ForecastViewRenderer.ItemIntentProvider() {
            @Override
            public PendingIntent createItemIntent(int itemIndex, boolean isActivity, LocationInfo location, Date dayDate) {
                // A broadcast carries the cell index as extra_item_id, which onReceive stores as
                // the selected day; the location extras add the widget id, location id and the
                // formatted date.
                Intent intent = createIntent(isActivity, itemIndex);
                putLocationExtras(intent, dayDate);
                // PendingIntents with equal intents and request codes are the same object, so each
                // call takes a code from nextRequestCode to give each cell its own extras under
                // FLAG_UPDATE_CURRENT.
                return createPendingIntent(intent, isActivity, nextRequestCode());
            }
        };
        ForecastWidget.DayIntentProvider dayIntentProvider = new ForecastWidget.DayIntentProvider() {
            @Override
            public PendingIntent createDayIntent(int itemIndex, boolean isActivity, LocationInfo location, Date dayDate) {
                // An item id of -1 makes onReceive leave the stored selected day as it is, and the
                // update extras carry a time instead of a date.
                Intent intent = createIntent(isActivity, -1);
                putUpdateExtras(intent, location, dayDate);
                return createPendingIntent(intent, isActivity, nextRequestCode());
            }
        };
        ForecastViewRenderer.Settings rendererOptions = new ForecastViewRenderer.Settings();
        rendererOptions.monochrome = true;
        // Semi-transparent white in ARGB, shared by the primary and secondary text.
        int color = 0xccffffff;
        rendererOptions.textColor = color;
        // OR-ing in 0xff000000 forces the default background colour to full opacity whatever alpha
        // it had.
        rendererOptions.backgroundColor = 0xff000000 | ForecastViewRenderer.DEFAULT_BACKGROUND_COLOR;
        rendererOptions.secondaryTextColor = color;

        rendererOptions.layoutId = R.layout.forecast_widget_layout;
        rendererOptions.liveDayCellLayoutId = R.layout.forecast_monochrome_live_day_cell;
        rendererOptions.dayCellLayoutId = R.layout.forecast_monochrome_day_cell;
        rendererOptions.timeCellLayoutId = R.layout.forecast_monochrome_time_cell;
        rendererOptions.iconStartId = R.drawable.weather_icons_00;

        rendererOptions.showBackground = true;
        this.renderer = new ForecastViewRenderer(context, this.widgetModel.getMomentModel(), this.widgetModel.getLocation(), rendererOptions, itemIntentProvider, dayIntentProvider);
        int width;
        int height;
        boolean hasTimetable;
        int minHeightDips;
        // The options bundle from getAppWidgetOptions exists only from API 16, which is why the
        // comparison is strictly greater than ICE_CREAM_SANDWICH_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Bundle options = AppWidgetManager.getInstance(this.context).getAppWidgetOptions(widgetData.widgetId);
            this.widgetOptions = new WidgetOptions(options);
            WidgetOptions adjusted = checkProblemWidgetSize(this.widgetOptions);
            minHeightDips = adjusted.minHeight;
            width = LayoutUtils.convertDipToPixels(this.context, adjusted.minWidth);
            height = LayoutUtils.convertDipToPixels(this.context, minHeightDips);
            // The timetable row is shown only when the adjusted height reaches 124 dips.
            hasTimetable = isLargeHeight(height);
        }
        else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) LibContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            // Older platforms give no size, so the width is a fixed 640 or 320 pixels, the height
            // is 110 dips, and the timetable is always shown.
            if (DisplaySize.isTablet(this.context)) {
                width = 640;
            }
            else {
                width = 320;
            }
            height = LayoutUtils.convertDipToPixels(this.context, 110);
            hasTimetable = true;
        }
        this.renderer.setWidth(width);
        this.renderer.setHeight(height);
        this.renderer.setTimetableVisible(hasTimetable);
        this.renderer.setButtonsLayoutId(R.layout.forecast_buttons_cell_layout);
        this.renderer.setListener(this);
        initialized = true;
    }

    /**
     * Returns a corrected copy of the options. A minimum width wider than the display's shorter
     * side, or zero or less, counts as suspicious; in portrait it is replaced by the display width
     * minus one forecast cell, in dips. For example, 720 px wide, density 2 and a 100 px cell give
     * (720 - 100) / 2 = 310 dips.
     */
    private WidgetOptions checkProblemWidgetSize(WidgetOptions options) {
        log("ForecastWidgetController", "checkProblemWidgetSize: %s", options);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int optionWidth = LayoutUtils.convertDipToPixels(context, options.minWidth);
        int minDisplaySize = Math.min(dm.widthPixels, dm.heightPixels);
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isSuspiciousDevice = optionWidth > minDisplaySize || optionWidth <= 0;
        // Works on a copy so that widgetOptions keeps the raw bundle values and every later check
        // starts again from them.
        WidgetOptions adjustedOptions = options.copy();
        // Registers this controller for orientation changes, which re-run this check through
        // onOrientationChanged, until onStop removes it.
        Host.getInstance().addOrientationListener(this);

        log("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
        if (isSuspiciousDevice && isPortrait) {
            int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            int customMinWidth = (int)((dm.widthPixels - cellWidth)/dm.density);

            StringBuilder b = new StringBuilder();
            b.append(String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", options.maxWidth, options.maxHeight, options.minWidth, options.minHeight));
            b.append(",");
            b.append(String.format("display:w=%d,h=%d,den=%f", dm.widthPixels, dm.heightPixels, dm.density));
            b.append(",");
            b.append("customMinWidth="+customMinWidth);
            DisplaySize.appendInfo(context, b);

            // Reports the raw options, display metrics and computed width as an analytics debug
            // event so that odd launcher sizes can be seen.
            Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("debug")
                .setAction("suspicious widget bounds 2")
                .setLabel(b.toString())
                .build());

            adjustedOptions.minWidth = customMinWidth;
            log("ForecastWidgetController", "checkProblemWidgetSize: display:w=%d,h=%d,den=%f, customMinWidth=%d", dm.widthPixels, dm.heightPixels, dm.density, customMinWidth);
        }

        // In portrait the maximum height is taken as the height, so the portrait layout is sized
        // by the taller bound, while landscape keeps the minimum height.
        if (isPortrait) {
            adjustedOptions.minHeight = options.maxHeight;
        }

        log("ForecastWidgetController", "checkProblemWidgetSize: using %s", adjustedOptions);

        return adjustedOptions;
    }

    private PendingIntent createPendingIntent(Intent intent, boolean isActivity, int requestCode) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping the old ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent;
        if (isActivity) {
            pendingIntent = PendingIntent.getActivity(getContext(), requestCode, intent, flags);
        }
        else {
            pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, flags);
        }
        return pendingIntent;
    }

    /**
     * Activity intents open MainActivity with action "open" and no item id, while broadcasts go to
     * ForecastWidgetProvider as APPWIDGET_UPDATE with extra_item_id, which onReceive reads back.
     */
    private Intent createIntent(boolean isActivity, int id) {
        Intent intent;
        if (isActivity) {
            intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("open");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else {
            intent = new Intent(getContext(), ForecastWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("extra_item_id", id);
        }
        return intent;
    }

    /**
     * Only a date is put here and no time, so onReceive takes its day branch for these intents.
     */
    private void putLocationExtras(Intent intent, Date date) {
        intent.putExtra("appWidgetId", widgetModel.getWidgetData().widgetId);
        intent.putExtra("locationId", widgetModel.getLocation().getLocationId());
        intent.putExtra("date", MomentDates.formatDate(date));
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        super.onAppWidgetOptionsChanged(newOptions);

        log("ForecastWidgetController", "onAppWidgetOptionsChanged");
        // The stored options are replaced before refreshWidgetSize reads them, so the new size is
        // used.
        this.widgetOptions = new WidgetOptions(newOptions);
        refreshWidgetSize();
    }

    /**
     * Recomputes the pixel size and the timetable visibility from the stored options, and redraws
     * only when the width or height differs from what the renderer last had.
     */
    private void refreshWidgetSize() {
        WidgetOptions adjusted = checkProblemWidgetSize(this.widgetOptions);
        int width = LayoutUtils.convertDipToPixels(context, adjusted.minWidth);
        int lastWidth = this.renderer.getWidth();
        int minHeightDips = adjusted.minHeight;
        int lastHeight = this.renderer.getHeight();
        int height = LayoutUtils.convertDipToPixels(context, minHeightDips);
        boolean isLargeHeight = isLargeHeight(height);
        this.renderer.setTimetableVisible(isLargeHeight);
        this.renderer.setWidth(width);
        this.renderer.setHeight(height);
        // For example, turning the screen while the adjusted size stays 620x248 px changes nothing
        // on screen here, whereas a new width redraws at once.
        if (lastWidth != width || lastHeight != height) {
            this.updateRemoteViews();
        }
    }

    /**
     * The 124-dip threshold is converted at the current density, for example 248 px at density 2.
     */
    private boolean isLargeHeight(int height) {
        int checkSize = 124;
        return height >= LayoutUtils.convertDipToPixels(context, checkSize);
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        log("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);

        // On API 15 and below there are no options to resize from, so orientation changes are
        // ignored.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            refreshWidgetSize();
            onUpdate();
        }
    }

    /**
     * Carries the location's own id and, only when a date is given, its formatted time; with no
     * time extra onReceive puts the moment back to live time.
     */
    protected void putUpdateExtras(Intent intent, LocationInfo locationInfo, Date date) {
        intent.putExtra("locationId", locationInfo.getId());
        if (date != null) {
            String timeText = MomentDates.formatTime(date);
            intent.putExtra("time", timeText);
        }
        intent.putExtra("appWidgetId", this.widgetModel.getWidgetData().widgetId);
    }


    @Override
    protected void onStart() {
        // An update is requested first, then both listeners are attached, so later moment and
        // cache events keep the widget current until onStop.
        requestUpdate();
        this.widgetModel.getMomentModel().onChange.add(this.onChangeListener);
        Host.getInstance().getCacheManager().onChange.add(this.locationChangeListener);
    }

    @Override
    protected void onStop() {
        // Detaches everything onStart attached, plus the orientation listener that
        // checkProblemWidgetSize registered.
        this.widgetModel.getMomentModel().onChange.remove(this.onChangeListener);
        Host.getInstance().getCacheManager().onChange.remove(this.locationChangeListener);
        Host.getInstance().removeOrientationListener(this);
    }

    @Override
    public void setupRemoteViews(RemoteViews views) {
        setupBaseRemoteViews(views);

        // Bumps the shared request code so the configuration PendingIntent does not coincide with
        // one made earlier.
        requestCode++;
        Intent intent = createActivityIntent(ForecastWidgetConfigurationActivity.class);
        views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    protected void updateRemoteViews() {
        CacheManager cacheManager = Host.getInstance().getCacheManager();
        // The selected day is kept per widget id in the CacheManager, so it is still there after
        // the controller is recreated.
        int selectedDayIndex = cacheManager.getSelectedDayIndex(widgetModel.getWidgetData().widgetId);
        log("ForecastWidgetController", "doUpdateRemoteViews: id=%d, selectedDay=%d", widgetModel.getWidgetData().widgetId, selectedDayIndex);

        this.renderer.setSelectedIndex(selectedDayIndex);
        RemoteViews rv = this.renderer.createRemoteViews();
        AppWidgetManager.getInstance(context).updateAppWidget(getAppWidgetId(), rv);
    }

    @Override
    public void onReceive(Intent intent) {
        log("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", widgetModel.getWidgetData().widgetId, intent);

        Bundle b = intent.getExtras();
        String locationId = b.getString("locationId");
        // Intents without a location id, such as ones not built by this class, are dropped.
        if (locationId == null) return;
        String dateText = b.getString("date");
        Date date = MomentDates.parseDate(dateText);
        String timeText = b.getString("time");
        Date localTime = MomentDates.parseTime(timeText);
        log("ForecastWidgetController", "onReceive: dateText=" + dateText + ", timeText=" + timeText +"");
        log("ForecastWidgetController", "onReceive: date=" + date + ", localTime=" + localTime +"");

        if (widgetModel == null) {
            return;
        }
        MomentModel model = widgetModel.getMomentModel();
        Moment moment = model.moment;
        boolean hasChanged = false;
        // A date takes precedence over a time. A date causes a change only when it falls on
        // another day than the moment or the day part is not "day"; a time only when its
        // milliseconds differ; with neither, a moment that is not live returns to live.
        if (date != null) {
            if (MomentDates.getDayDelta(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
                moment.setLocalDay(date);
                hasChanged = true;
            }
        }
        else if (localTime != null) {
            if (moment.getLocalTimeMs() != localTime.getTime()) {
                moment.setLocalTime(localTime);
                hasChanged = true;
            }
        }
        else if (!moment.isLive()) {
            moment.setLive();
            hasChanged = true;
        }

        CacheManager cacheManager = Host.getInstance().getCacheManager();
        if (intent.hasExtra("extra_item_id")) {
            // A value of -1 comes from day intents and leaves the selection alone; any other index
            // is saved for this widget.
            if (intent.getIntExtra("extra_item_id", -1) != -1) {
                int selectedDayIndex = intent.getExtras().getInt("extra_item_id");
                cacheManager.setSelectedDayIndex(widgetModel.getWidgetData().widgetId, selectedDayIndex);
            }
        }
        String lastLocationId = cacheManager.getLastLocationId();
        String lastResolvedId = Host.getInstance().getHostManager().getLocationManager().resolveId(lastLocationId);
        // With the moment unchanged and the same location as last time, by id or resolved id, the
        // selection is reported unchanged and nothing is reapplied.
        if (!hasChanged && (StringUtil.equals(lastLocationId, locationId) || StringUtil.equals(lastResolvedId, locationId))) {
            onSelectionUnchanged(dateText, timeText);
            return;
        }
        // The location is selected with the moment before the moment is applied and every view of
        // the model is invalidated, so listeners redraw for the new location and time.
        cacheManager.selectLocation(locationId, moment);
        moment.apply();
        model.invalidateAll();
        model.apply();
    }

    @Override
    public void onUpdate() {
        if (updatesPaused) {
            return;
        }
        requestUpdate();
    }

    /**
     * Widget size bounds in dips, read from the standard options bundle keys; a missing key reads
     * as 0, which checkProblemWidgetSize treats as suspicious.
     */
    private static class WidgetOptions {
        private int maxWidth;
        private int minWidth;
        private int maxHeight;
        private int minHeight;

        public WidgetOptions(Bundle options) {
            this.maxWidth = options.getInt("appWidgetMaxWidth");
            this.minWidth = options.getInt("appWidgetMinWidth");
            this.maxHeight = options.getInt("appWidgetMaxHeight");
            this.minHeight = options.getInt("appWidgetMinHeight");
        }

        private WidgetOptions() {

        }

        public String toString() {
            return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", this.maxWidth, this.maxHeight, this.minWidth, this.minHeight);
        }

        /**
         * Field-by-field copy, so changes to the result never affect the source.
         */
        public WidgetOptions copy() {
            WidgetOptions options = new WidgetOptions();
            options.minWidth = this.minWidth;
            options.minHeight = this.minHeight;
            options.maxHeight = this.maxHeight;
            options.maxWidth = this.maxWidth;

            return options;
        }

        @Override
        public Object clone() {
            return this.copy();
        }
    }
}
