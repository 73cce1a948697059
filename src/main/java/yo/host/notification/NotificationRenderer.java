/*
 * Draws the one-row current-weather layout for a NotificationModel: weather icon, sky text with
 * location name, a wind line, temperature and an optional configure button. Colors come from the
 * theme chosen in the constructor. populate sets this row as the collapsed content and picks a
 * small status-bar icon whose drawable name encodes the rounded temperature. Subclasses call
 * populate first and then add their own views.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.CallSuper;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.LibContext;
import rs.lib.locale.Localizer;
import rs.lib.unit.UnitConverter;
import rs.lib.unit.UnitLabels;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.util.NumberUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.settings.storage.FeatureFlags;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.ui.weather.WeatherIcon;
import yo.widget.util.RemoteViewsUtil;

public class NotificationRenderer {
    /**
     * Only topColor and bottomColor can stay null, which happens for the default theme. Null skips
     * setTextColor, so the layout's own text colors remain.
     */
    private Integer backgroundColor;
    private Integer topColor;
    private Integer bottomColor;

    protected NotificationModel model;
    private boolean configurable;

    public NotificationRenderer(NotificationModel model) {
        this.model = model;

        switch (FeatureFlags.getTheme()) {
            case "day":
                backgroundColor = 0xFFFFFFFF;
                topColor = 0xDE000000;
                bottomColor = 0x8A000000;
                break;
            case "night":
                backgroundColor = 0xFF000000;
                topColor = 0xFFFFFFFF;
                bottomColor = 0xB3FFFFFF;
                break;
            case "default":
            default:
                backgroundColor = 0;
                break;
        }
    }

    @CallSuper
    public void populate(NotificationCompat.Builder builder) {
        builder.setContent(createContentView());
        builder.setSmallIcon(getSmallIconId());
    }

    /**
     * Fills a view with ids from notification_layout; both the collapsed and the expanded row use
     * it. The icon name falls back to "ic_yowindow" when the picker returns -1. The icon and its
     * background are hidden when the picker returns WeatherIcon.UNSUPPORTED.
     */
    protected void fillViews(RemoteViews remoteViews) {
        Context context = LibContext.getInstance().getContext();
        MomentModel momentModel = model.getMomentModel();
        Weather weather = momentModel.weather;
        Host host = Host.getInstance();
        String name = "ic_yowindow";
        final boolean isNight = momentModel.isNight();
        int iconId = host.getHostManager().getWeatherIconPicker().pickForDayTime(weather, isNight);
        if (iconId != -1) name = "weather_icons_color_large_" + (NumberUtil.zeroPad(iconId));
        boolean iconExists = iconId != WeatherIcon.UNSUPPORTED;
        // getIdentifier returns 0 when no drawable has that name.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        remoteViews.setImageViewResource(R.id.weather_icon, resId);
        remoteViews.setViewVisibility(R.id.weather_icon, iconExists ? View.VISIBLE : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.weather_icon_background, iconExists ? View.VISIBLE : View.INVISIBLE);
        Location location = model.getLocation();
        String locationId = location.getLocationId();
        String locationName = "?";
        // Without a location id the name shows as "?", and getInfo is not called.
        if (locationId != null) {
            locationName = location.getInfo().getName();
        }
        String skyText = "";
        if (weather.have && !weather.isExpired()) {
            String key = weather.sky.description.getValue();
            if (key != null && !"".equals(key))
                skyText = SkyDescriptionLocale.get(key) + ". ";
        }
        String line1 = skyText + locationName;
        String line2 = "";
        if (weather.have && !weather.isExpired()) {
            String windSpeedString = formatWind(weather);
            if (windSpeedString != null)
                line2 = Localizer.get("Wind") + " " + windSpeedString;
        }
        remoteViews.setTextViewText(R.id.top, line1);
        if (topColor != null) remoteViews.setTextColor(R.id.top, topColor);
        remoteViews.setTextViewText(R.id.bottom, line2);
        if (bottomColor != null) remoteViews.setTextColor(R.id.bottom, bottomColor);

        String temperature = WeatherUtil.formatTemperature(weather, false, true);
        remoteViews.setTextViewText(R.id.temperature, temperature);
        if (bottomColor != null) remoteViews.setTextColor(R.id.temperature, bottomColor);

        if (backgroundColor != null) {
            RemoteViewsUtil.setBackgroundColor(remoteViews, R.id.notification_layout, backgroundColor);
        }
        // Shown only while setConfigurable(true) is in effect, which ForecastNotification sets
        // just for its expanded row.
        remoteViews.setViewVisibility(R.id.configure, configurable ? View.VISIBLE : View.GONE);

        Intent intent = new Intent(context, NotificationSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 20 keeps this PendingIntent apart from the body intent posted with code 0
        // in NotificationController.
        int requestCode = 20;
        PendingIntent configIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.configure, configIntent);
    }

    /**
     * The filled row is placed inside the standard layout's container. Any existing children are
     * removed first so the row appears only once.
     */
    public RemoteViews createContentView() {
        Context context = LibContext.getInstance().getContext();
        RemoteViews standardView = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
        RemoteViews wrapper = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

        fillViews(wrapper);

        standardView.removeAllViews(R.id.notification_container);
        standardView.addView(R.id.notification_container, wrapper);
        return standardView;
    }

    /**
     * Builds the speed, with the gust range added when the gust differs from the speed by more
     * than 0.01. Then come the unit label and either "Variable" or the direction in brackets. For
     * example, speed 5 and gust 8 give both values joined by "-", then the unit, then the
     * direction. Negative values are shown by their absolute value.
     */
    protected String formatWind(Weather weather) {
        Wind wind = weather.wind;
        float windSpeed = wind.speed.getValue();
        if (Float.isNaN(windSpeed)) return null;

        UnitManager unitManager = UnitManager.getInstance();
        String speedString = unitManager.format("wind_speed", Math.abs(windSpeed), false);

        float gust = wind.gustsSpeed.getValue();
        if (!Float.isNaN(gust) && Math.abs(Math.abs(windSpeed) - Math.abs(gust)) > 0.01) {
            speedString += "-" + unitManager.format("wind_speed", Math.abs(gust), false);
        }
        speedString += " " + UnitLabels.get(unitManager.getCurrentUnitSystem().getUnit("wind_speed"));
        if (wind.direction.variable) {
            speedString += " " + Localizer.get("Variable");
        } else {
            float windDirection = wind.direction.getValue();
            if (!Float.isNaN(windDirection)) {
                String directionString = WeatherUtil.formatWindDirection(windDirection, true, false);
                speedString += " (" + directionString + ")";
            }
        }
        return speedString;
    }

    public int getSmallIconId() {
        Context context = LibContext.getInstance().getContext();
        String name = getTemperatureIconName();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Converts the temperature from the "cwf" unit system into the current one. Expired weather is
     * treated as NaN, which gives "ic_yowindow_transparent". Other values are clamped to the range
     * -60 to 130 and rounded. For example, 21.6 gives "t22", -3.4 gives "t_3", 140 gives "t130"
     * and -75 gives "t_60".
     */
    protected String getTemperatureIconName() {
        Weather weather = model.getMomentModel().weather;
        float t = weather.temperature.getValue();
        int value;
        String name;
        UnitSystem cwfSystem = UnitManager.getInstance().getUnitSystem("cwf");
        String destUnit = UnitManager.getInstance().getCurrentUnitSystem().getUnit("temperature");
        String originUnit = cwfSystem.getUnit("temperature");
        float tc = UnitConverter.getInstance().convert(originUnit, destUnit, t);
        if (weather.isExpired()) tc = Float.NaN;
        if (!Float.isNaN(tc)) {
            if (tc >= 0) {
                if (tc > 130) value = 130;
                else value = Math.round(tc);
            }
            else {
                if (tc < -60) value = -60;
                else value = Math.round(tc);
            }
            if (value >= 0) name = "t" + Integer.toString(value);
            else name = "t_" + Integer.toString(Math.abs(value));
        }
        else {
            name = "ic_yowindow_transparent";
        }
        return name;
    }

    /**
     * Read by fillViews to decide whether the configure button is visible.
     */
    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }
}
