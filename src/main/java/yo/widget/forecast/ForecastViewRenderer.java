/*
 * createRemoteViews does the work: it reads the forecast into days, works out how many day cells
 * fit the width, adds a cell per day, then fills the timetable for the selected day. The setters
 * only store state (width, selection, options, timetable, buttons), which each createRemoteViews
 * call reads afresh, so they must be called before it. Both kinds of cell share setIcon,
 * setDivider and select. Forecast times are shifted by the location's time-zone offset and then
 * read through the device Calendar, so their fields show the location's local time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rs.lib.json.JsonUtil;
import rs.lib.locale.Localizer;
import rs.lib.time.MomentDates;
import rs.lib.unit.UnitManager;

import yo.app.R;
import yo.host.Host;
import yo.host.settings.storage.ForecastOptions;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.util.RemoteViewsUtil;

/**
 * The forecast strip of the notification and of the widget: a cell a day, today (live) first, as
 * many as the width holds; the selected day highlighted and, with the timetable visible, the
 * forecast intervals of the selected day below. The forecast is the location's "intervals/interval"
 * list, each interval {"start": GMT date, "temperature", "sky", "wind"} lasting until the next.
 */
public class ForecastViewRenderer {
    public static final int DEFAULT_BACKGROUND_COLOR = 0x80263238;
    /**
     * Selection colour when monochrome is on or no accent colour is set.
     */
    private static final int MONOCHROME_SELECTION_COLOR = 0x40ffffff;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, since Sunday is 1.
     */
    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /** The tap of day itemId; the final (last) day gets isFinal. */
    public interface ItemIntentProvider {
        PendingIntent createItemIntent(int itemId, boolean isFinal, LocationInfo info, Date date);
    }

    /** Adds its own parts to each RemoteViews made. */
    public interface Listener {
        void setupRemoteViews(RemoteViews views);
    }

    /** Colours of 0 keep the layout's. */
    public static class Settings {
        public int layoutId;
        public int liveDayCellLayoutId;
        public int dayCellLayoutId;
        public int timeCellLayoutId;
        /** The drawable of WeatherIcon 0; the others follow it. */
        public int iconStartId;
        public int dividerColor;
        public int defaultBackgroundColor;
        public int backgroundColor;
        public int accentColor;
        public int textColor;
        public int secondaryTextColor;
        public boolean showLocationName = true;
        public boolean clickable = true;
        public boolean showDividers;
        public boolean monochrome;
        public boolean showBackground;
    }

    /**
     * start is already shifted to the location's local time; weather is read from the interval's
     * JSON node.
     */
    private static class Interval {
        Date start;
        final Weather weather = new Weather();
    }

    /**
     * date is local midnight of the day; intervals keep the order of the forecast.
     */
    private static class Day {
        Date date;
        final ArrayList<Interval> intervals = new ArrayList<>();
    }

    private final Context myContext;
    private final MomentModel myMomentModel;
    private final Location myLocation;
    private final Settings mySettings;
    private final ItemIntentProvider myItemIntentProvider;
    private final ForecastWidget.DayIntentProvider myDayIntentProvider;
    /**
     * Defaults until setOptions; daysCount caps the number of day cells.
     */
    private ForecastOptions myOptions = new ForecastOptions();
    private Listener myListener;
    private int myExtraWidth;
    private int myTemperatureVisibility = View.VISIBLE;
    /**
     * Index of the highlighted day cell and of the day whose intervals fill the timetable; an
     * index at or past the cell count shows no timetable.
     */
    private int mySelectedIndex;
    private int myWidth;
    private int myHeight;
    private boolean myIsTimetableVisible;
    private int myButtonsLayoutId;

    public ForecastViewRenderer(Context context, MomentModel momentModel, Location location, Settings settings,
                                ItemIntentProvider itemIntentProvider, ForecastWidget.DayIntentProvider dayIntentProvider) {
        myContext = context;
        myMomentModel = momentModel;
        myLocation = location;
        mySettings = settings;
        myItemIntentProvider = itemIntentProvider;
        myDayIntentProvider = dayIntentProvider;
    }

    public void setOptions(ForecastOptions options) {
        myOptions = options;
    }

    public void setListener(Listener listener) {
        myListener = listener;
    }

    /** Pixels more than the standard width. */
    public void setExtraWidth(int px) {
        myExtraWidth = px;
    }

    /** Of today's current temperature. */
    public void setTemperatureVisibility(int visibility) {
        myTemperatureVisibility = visibility;
    }

    public void setSelectedIndex(int index) {
        mySelectedIndex = index;
    }

    public int getWidth() {
        return myWidth;
    }

    /** Pixels; 0 is the standard width of 320 dp. */
    public void setWidth(int width) {
        myWidth = width;
    }

    public int getHeight() {
        return myHeight;
    }

    public void setHeight(int height) {
        myHeight = height;
    }

    public void setTimetableVisible(boolean visible) {
        myIsTimetableVisible = visible;
    }

    /** A cell after the days, 0 for none. */
    public void setButtonsLayoutId(int layoutId) {
        myButtonsLayoutId = layoutId;
    }

    public RemoteViews createRemoteViews() {
        Settings s = mySettings;
        RemoteViews views = new RemoteViews(myContext.getPackageName(), s.layoutId);
        if (s.showBackground || s.backgroundColor != 0) {
            RemoteViewsUtil.setBackgroundColor(views, R.id.forecast_root, s.backgroundColor != 0 ? s.backgroundColor : s.defaultBackgroundColor);
        }
        LocationInfo info = myLocation.getInfo();
        views.setViewVisibility(R.id.location_name, s.showLocationName ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.location_name, info == null ? "?" : info.getName());
        if (s.textColor != 0) views.setTextColor(R.id.location_name, s.textColor);

        ArrayList<Day> days = readDays(info);
        int cellWidth = myContext.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        int width = (myWidth > 0 ? myWidth : LayoutUtils.convertDipToPixels(myContext, 320)) + myExtraWidth;
        // For example, a width of 720 px with 100 px cells gives 7 cells, or 6 when a buttons cell
        // takes one slot.
        int count = width / cellWidth - (myButtonsLayoutId != 0 ? 1 : 0);
        // Capped by daysCount and by the days read, but never below 1; readDays always adds today,
        // so index 0 exists.
        count = Math.max(1, Math.min(count, Math.min(myOptions.daysCount, days.size())));
        views.removeAllViews(R.id.forecast_items);
        for (int i = 0; i < count; i++) {
            // Only the last cell drawn is passed as final.
            views.addView(R.id.forecast_items, createDayCell(i, days.get(i), i == count - 1, info));
        }
        if (myButtonsLayoutId != 0) views.addView(R.id.forecast_items, new RemoteViews(myContext.getPackageName(), myButtonsLayoutId));

        views.removeAllViews(R.id.timetable);
        // The timetable shows only when the selected day is among the cells drawn.
        boolean timetable = myIsTimetableVisible && mySelectedIndex < count;
        views.setViewVisibility(R.id.timetable, timetable ? View.VISIBLE : View.GONE);
        if (timetable) {
            ArrayList<Interval> intervals = days.get(mySelectedIndex).intervals;
            // Time cells are capped by the full width in cells, without the buttons slot taken
            // off.
            for (int i = 0; i < intervals.size() && i < width / cellWidth; i++) {
                views.addView(R.id.timetable, createTimeCell(i, intervals, info));
            }
        }
        if (myListener != null) myListener.setupRemoteViews(views);
        return views;
    }

    private RemoteViews createDayCell(int i, Day day, boolean isFinal, LocationInfo info) {
        Settings s = mySettings;
        // The first cell uses the live layout.
        RemoteViews cell = new RemoteViews(myContext.getPackageName(), i == 0 ? s.liveDayCellLayoutId : s.dayCellLayoutId);
        Calendar c = Calendar.getInstance();
        c.setTime(day.date);
        // Gives "Today" or a localised weekday plus day of month, for example "Mon 14".
        cell.setTextViewText(R.id.day_name, Localizer.get(i == 0 ? "Today" : WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1]) + (i == 0 ? "" : " " + c.get(Calendar.DAY_OF_MONTH)));
        Weather current = myLocation.weather.current.metar.getWeather();
        // Only today's cell can be live, and only while the current observation exists and has not
        // expired.
        boolean live = i == 0 && current.have && !current.isExpired();
        Interval noon = null;
        // Both start as NaN; every comparison with NaN is false, so the negated tests take the
        // first temperature and then keep the extremes, e.g. 12, 18, 15 gives min 12, max 18.
        float min = Float.NaN, max = Float.NaN;
        for (Interval interval : day.intervals) {
            float t = interval.weather.temperature.getValue();
            if (!(t >= min)) min = t;
            if (!(t <= max)) max = t;
            // Keeps the interval whose start is nearest 13:00, the earlier one on a tie; with
            // starts at 12:00 and 15:00, 12:00 (1 h away) wins.
            if (noon == null || Math.abs(hours(interval.start) - 13) < Math.abs(hours(noon.start) - 13)) noon = interval;
        }
        // The night icon is used only for live current weather; forecast days always use the day
        // icon.
        setIcon(cell, live ? current : noon == null ? null : noon.weather, live && myMomentModel.isNight());
        // "max/min", e.g. "18°/12°"; just the max when both are equal, empty when the day has no
        // intervals.
        String text = Float.isNaN(max) ? "" : format(max) + (min == max ? "" : "/" + format(min));
        if (i == 0) {
            // A live today shows the current temperature instead of the day's range; the
            // visibility set by setTemperatureVisibility applies to this cell only.
            if (live) text = WeatherUtil.formatTemperature(current, false, false);
            cell.setViewVisibility(R.id.temperature, myTemperatureVisibility);
        }
        cell.setTextViewText(R.id.temperature, text);
        if (s.textColor != 0) {
            cell.setTextColor(R.id.day_name, s.textColor);
            cell.setTextColor(R.id.temperature, s.textColor);
        }
        setDivider(cell, i);
        if (i == mySelectedIndex) select(cell);
        if (s.clickable && myItemIntentProvider != null) {
            cell.setOnClickPendingIntent(R.id.cell, myItemIntentProvider.createItemIntent(i, isFinal, info, day.date));
        }
        return cell;
    }

    private RemoteViews createTimeCell(int i, ArrayList<Interval> intervals, LocationInfo info) {
        Settings s = mySettings;
        Interval interval = intervals.get(i);
        RemoteViews cell = new RemoteViews(myContext.getPackageName(), s.timeCellLayoutId);
        Calendar c = Calendar.getInstance();
        c.setTime(interval.start);
        cell.setTextViewText(R.id.day_name, String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        float hour = hours(interval.start);
        // Night icons before 06:00 and from 21:00.
        setIcon(cell, interval.weather, hour < 6 || hour >= 21);
        float t = interval.weather.temperature.getValue();
        cell.setTextViewText(R.id.temperature, Float.isNaN(t) ? "" : format(t));
        int color = s.secondaryTextColor != 0 ? s.secondaryTextColor : s.textColor;
        if (color != 0) {
            cell.setTextColor(R.id.day_name, color);
            cell.setTextColor(R.id.temperature, color);
        }
        setDivider(cell, i);
        long now = localNow(info).getTime();
        // An interval lasts until the next one starts; the last one is given 3 hours.
        long end = i + 1 < intervals.size() ? intervals.get(i + 1).start.getTime() : interval.start.getTime() + 3 * 3600 * 1000;
        // Live when now falls in [start, end).
        boolean live = interval.start.getTime() <= now && now < end;
        long moment = myMomentModel.moment.getLocalTimeMs();
        // When the moment is live the interval holding now is selected, otherwise the one holding
        // the moment's local time.
        if (myMomentModel.moment.isLive() ? live : interval.start.getTime() <= moment && moment < end) select(cell);
        if (s.clickable && myDayIntentProvider != null) {
            // The live interval passes no date.
            cell.setOnClickPendingIntent(R.id.cell, myDayIntentProvider.createDayIntent(i, live, info, live ? null : interval.start));
        }
        return cell;
    }

    private void setIcon(RemoteViews cell, Weather weather, boolean night) {
        // -1 without weather; a negative pick hides the icon, otherwise it is an offset from
        // iconStartId, so the icon drawables must be consecutive.
        int icon = weather == null ? -1 : Host.getInstance().getHostManager().getWeatherIconPicker().pickForDayTime(weather, night);
        if (icon >= 0) cell.setImageViewResource(R.id.icon, mySettings.iconStartId + icon);
        // INVISIBLE keeps the icon's space, so cells stay aligned.
        cell.setViewVisibility(R.id.icon, icon >= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void setDivider(RemoteViews cell, int i) {
        // The first cell never gets a divider.
        boolean divider = mySettings.showDividers && i > 0;
        cell.setViewVisibility(R.id.divider, divider ? View.VISIBLE : View.GONE);
        if (divider) RemoteViewsUtil.setBackgroundColor(cell, R.id.divider, mySettings.dividerColor);
    }

    private void select(RemoteViews cell) {
        int color = mySettings.accentColor != 0 && !mySettings.monochrome ? mySettings.accentColor : MONOCHROME_SELECTION_COLOR;
        RemoteViewsUtil.setBackgroundColor(cell, R.id.cell, color);
    }

    private static String format(float temperature) {
        return UnitManager.getInstance().format("temperature", temperature, false) + "°";
    }

    private static float hours(Date d) {
        // Fractional local hours, e.g. 13:30 gives 13.5.
        return d.getHours() + d.getMinutes() / 60f;
    }

    /** The location's local time now (fields read as local time). */
    private static Date localNow(LocationInfo info) {
        // The offset is in hours and may be fractional: 5.5 adds 19,800,000 ms; without info no
        // shift is made.
        return new Date(MomentDates.now().getTime() + (long) ((info == null ? 0 : info.getTimeZone()) * 3600 * 1000));
    }

    /** Today, then the following days of the forecast, with the intervals in local time. */
    private ArrayList<Day> readDays(LocationInfo info) {
        ArrayList<Day> days = new ArrayList<>();
        Day today = new Day();
        today.date = dayStart(localNow(info));
        days.add(today);
        JSONArray array = JsonUtil.getArray(JsonUtil.getNode(myLocation.weather.forecast.getJson(), "intervals"), "interval", false);
        long offset = (long) ((info == null ? 0 : info.getTimeZone()) * 3600 * 1000);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject node = array.optJSONObject(i);
            Date start = MomentDates.parseDate(JsonUtil.getAttribute(node, "start"));
            // Intervals without a parsable start are skipped.
            if (start == null) continue;
            Interval interval = new Interval();
            interval.start = new Date(start.getTime() + offset);
            interval.weather.reflectJson(node);
            Date date = dayStart(interval.start);
            // Intervals before today's local midnight are dropped.
            if (date.before(today.date)) continue;
            // Intervals must come in time order: a date unlike the last day's starts a new day,
            // and today's intervals join the first entry. Dates without intervals get no day.
            Day day = days.get(days.size() - 1);
            if (!day.date.equals(date)) {
                day = new Day();
                day.date = date;
                days.add(day);
            }
            day.intervals.add(interval);
        }
        return days;
    }

    /**
     * Midnight in the device's default time zone, which matches the shifted dates read with the
     * same Calendar.
     */
    private static Date dayStart(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
