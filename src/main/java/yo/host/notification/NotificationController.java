/*
 * Keeps the ongoing notification with id 30 in step with feature flags, app options and the home
 * location's weather. start creates a current and a forecast NotificationModel, renders once, and
 * then listens for option changes and for forecast-item broadcasts. update switches listeners and
 * weather auto-update only when the enabled state flips, then rebuilds a ForecastNotification and
 * posts it. A forecast-item broadcast moves the forecast moment to a day, a time or live, and
 * records the selected item. A five-minute timer then returns a non-live moment to live. A
 * repeated tap that changes nothing opens the main activity instead.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import rs.lib.LibContext;
import rs.lib.Log2;
import rs.lib.Screen;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.MomentDates;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.settings.storage.AppOptions;
import yo.host.settings.storage.FeatureFlags;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;

public class NotificationController {
    /**
     * 5 minutes, that is 300000 ms. This is how long a non-live selection stays before
     * timeChangeListener returns the forecast to live.
     */
    private static final long updateInterval = TimeUnit.MINUTES.toMillis(5);

    /**
     * Both models are null until start. currentModel feeds the collapsed row. forecastModel feeds
     * the forecast strip and is the only one whose moment broadcasts and the timer change.
     */
    private NotificationModel currentModel;
    private NotificationModel forecastModel;
    private ItemSelectReceiver itemSelectReceiver;

    /**
     * On each timer tick, clears the selected item and puts the forecast moment back to live. The
     * moment is applied before invalidateAll and apply so the model reads the new time. The moment is
     * then copied into selectedMoment and the notification is redrawn.
     */
    private final EventListener timeChangeListener  = new EventListener(){
        @Override
        public void onEvent(Event event) {
            selectedItemId = 0;
            Moment m = forecastModel.getMomentModel().moment;
            m.setLive();
            m.apply();
            forecastModel.getMomentModel().invalidateAll();
            forecastModel.getMomentModel().apply();
            selectedMoment.assign(m);
            update();
        }
    };

    /**
     * The listener is attached once here, but it only fires while onIntent has the timer running
     * for a non-live moment.
     */
    public NotificationController() {
        updateTimer.onTick.add(timeChangeListener);
    }

    /**
     * Any change to app options reposts the notification with the current flags.
     */
    private EventListener optionsChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };

    /**
     * Attached in updateModel when the notification becomes enabled, so every moment-model change
     * reposts the notification. It is detached again on disable.
     */
    private EventListener modelChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };
    /**
     * Last enabled state committed by update. updateModel compares against it so that listener and
     * auto-update changes happen only on a transition.
     */
    private boolean enabled = false;
    /**
     * Location id from the last broadcast that changed the selection; onIntent uses it to
     * recognise a repeated tap.
     */
    private String lastLocationId = null;
    private Moment selectedMoment = new Moment();
    /**
     * Passed to ForecastNotification.setSelectedIndex on every render. It is reset to 0 when the
     * timer returns the forecast to live.
     */
    private int selectedItemId = 0;
    private final Timer updateTimer = new Timer(updateInterval, 1);

    /**
     * Meant to be called once. A second call only logs an error and then replaces both models.
     */
    public void start() {
        if (currentModel != null) {
            Log2.error("NotificationController.start() called for the second time");
        }

        currentModel = new NotificationModel();
        forecastModel = new NotificationModel();
        // Renders the initial state before option and broadcast listeners exist, so the first
        // notification reflects the flags read at start.
        update();

        AppOptions.getMainThreadInstance().onChange.add(optionsChangeListener);
        itemSelectReceiver = new ItemSelectReceiver();
        // Registered on the application context, so delivery does not depend on any activity's
        // lifetime.
        LibContext.getInstance().getContext().getApplicationContext().registerReceiver(itemSelectReceiver,
                new IntentFilter("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED"));
    }

    /**
     * Recomputes the same enabled value as update. Before Lollipop, the status-bar icon flag must
     * also be on. When disabling, it cancels notification 30, detaches modelChangeListener and
     * stops weather auto-update. When enabling, it attaches the listener if forecast is true,
     * points the location at the home id and, outside test mode, turns on auto-update with the
     * long retry intervals.
     */
    private void updateModel(NotificationModel model, boolean forecast) {
        Location location = model.getLocation();
        location.name = "Notification";

        LocationWeather weather = location.weather;
        CurrentWeather current = weather.current;

        ForecastWeather forecastWeather = weather.forecast;
        MomentModel momentModel = model.getMomentModel();

        boolean enabled = FeatureFlags.isNotificationEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) enabled = enabled && FeatureFlags.isStatusBarIconEnabled();

        // For example, if the flags turn on while this.enabled is still false, both models take
        // the enable branch in the same update. Neither model repeats it on later updates, because
        // this.enabled is then true.
        if (this.enabled != enabled) {
            if (!enabled) {
                cancelNotification();
                momentModel.onChange.remove(modelChangeListener);
                current.setAutoUpdate(false);
                forecastWeather.setAutoUpdate(false);
            }
            else {
                if (forecast)
                    momentModel.onChange.add(modelChangeListener);
                location.setLocationId(Location.ID_HOME);
                if (!Log2.testMode) {
                    current.metar.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
                    current.setAutoUpdate(true);
                    forecastWeather.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
                    forecastWeather.setAutoUpdate(true);
                }
            }
        }
    }

    private void updateForecast() {
        updateModel(forecastModel, true);
    }

    private void updateCurrent() {
        updateModel(currentModel, true);
    }

    private void update() {
        long t = System.currentTimeMillis();
        boolean enabled = FeatureFlags.isNotificationEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) enabled = enabled && FeatureFlags.isStatusBarIconEnabled();

        // Both models are updated before this.enabled is assigned, so both see the previous value
        // and switch together.
        updateCurrent();
        updateForecast();

        this.enabled = enabled;
        // While disabled, nothing is rendered; updateModel has already cancelled the notification
        // on the transition.
        if (enabled) {
            render();
        }

        if (Log2.debug) Log2.log("NotificationController", "update: finished in %d ms", System.currentTimeMillis() - t);
    }

    /**
     * Builds one notification from the renderer's content and posts it under the given id,
     * replacing any notification already shown with that id.
     */
    private void showNotification(int id, NotificationRenderer renderer) {
        Context context = LibContext.getInstance().getContext();
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8 shows only notifications of a channel; creating an existing one changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.createNotificationChannel(new NotificationChannel("weather", "Weather", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "weather");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Priority depends on the status-bar icon flag: high when it is on, minimum when it is
            // off. The call is skipped below Jelly Bean.
            builder.setPriority(FeatureFlags.isStatusBarIconEnabled()
                            ? NotificationCompat.PRIORITY_HIGH
                            : NotificationCompat.PRIORITY_MIN
            );
        }

        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        // Hidden from the lock screen only when the lock-screen flag is off and the device runs
        // Lollipop or later; otherwise it is public.
        builder.setVisibility(!FeatureFlags.isLockScreenVisible() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? NotificationCompat.VISIBILITY_SECRET
                : NotificationCompat.VISIBILITY_PUBLIC);

        renderer.populate(builder);

        // Tapping the notification body opens MainActivity with request code 0, separate from the
        // forecast items' own intents.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(false);
        // Ongoing and not auto-cancelled, so it stays until cancelNotification() removes id 30.
        builder.setOngoing(true);

        Notification notification;
        // If build throws a NullPointerException, nothing is posted and whatever notification is
        // already shown stays unchanged.
        try {
            notification = builder.build();
        } catch (NullPointerException npe) {
            return;
        }

        // MIUI: enable the customized status bar icon
        if (Screen.isMiui) {
            // Any reflection failure is ignored, and the notification is still posted without the
            // MIUI flag.
            try {
                Field extraNotification = notification.getClass().getDeclaredField("extraNotification");
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Method setCustomizedIconMethod = miuiNotificationClass.getMethod("setCustomizedIcon", boolean.class);
                Object miuiNotification = extraNotification.get(notification);
                setCustomizedIconMethod.invoke(miuiNotification, true);
            } catch (Exception e) {
            }
        }

        long t = System.currentTimeMillis();
        notificationManager.notify(id, notification);
        if (Log2.debug) Log2.log("NotificationController", "showNotification: notify finished in %d ms", System.currentTimeMillis() - t);
    }

    /**
     * A new ForecastNotification is created on every render, so theme flags and the
     * forecast-visibility flag are read afresh each time.
     */
    private void render() {
        long t = System.currentTimeMillis();
        ForecastNotification notification = new ForecastNotification(currentModel, forecastModel);
        notification.setBigContentVisible(FeatureFlags.isForecastVisible());
        notification.setSelectedIndex(selectedItemId);
        // Id 30 must match the id cancelled in cancelNotification().
        showNotification(30, notification);
        if (Log2.debug) Log2.log("NotificationController", "render: finished in %d ms", System.currentTimeMillis() - t);
    }

    private void cancelNotification() {
        Context context = LibContext.getInstance().getContext();
        NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(30);
    }

    private void log(String message, Object... args) {
        Log2.log("NotificationController::" + String.format(message, args));
    }

    /**
     * Handles a forecast-item broadcast. Broadcasts without a locationId, or arriving before
     * start, are ignored.
     */
    private void onIntent(Intent intent) {
        long t = System.currentTimeMillis();
        Bundle bundle = intent.getExtras();
        String locationId = bundle.getString("locationId");
        if (locationId == null) return;
        String dateString = bundle.getString("date");
        // The extras are applied in order of precedence: a date moves the moment to that day,
        // otherwise a time moves it to that instant, and with neither it goes back to live.
        // changed records whether the moment actually moved.
        Date date = MomentDates.parseDate(dateString);
        String timeString = bundle.getString("time");
        Date time = MomentDates.parseTime(timeString);
        MomentModel momentModel;
        Moment moment;

        if (forecastModel == null) return;
        momentModel = forecastModel.getMomentModel();
        moment = momentModel.moment;

        boolean changed = false;
        if (date != null) {
            // A date counts as a change when it names another day, or when the same day is shown
            // at a day part other than "day". For example, tapping today while viewing this
            // evening sets changed and calls setLocalDay.
            if (MomentDates.getDayDelta(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
                changed = true;
                moment.setLocalDay(date);
            }
        }
        else if (time != null) {
            if (moment.getLocalTimeMs() != time.getTime()) {
                changed = true;
                moment.setLocalTime(time);
            }
        }
        else {
            if (!moment.isLive()) {
                changed = true;
                moment.setLive();
            }
        }

        // Broadcasts without an item id stop here, before the moment is applied or the timer is
        // touched.
        if (!intent.hasExtra("extra_item_id")) {
            Log2.log("NotificationController", "onIntent: selected item id missing!!!");
            return;
        }
        selectedItemId = intent.getExtras().getInt("extra_item_id");

        // Same order as the timer listener: the moment is applied first, then the model is
        // invalidated and recomputed from it.
        moment.apply();
        momentModel.invalidateAll();
        momentModel.apply();
        if (Log2.debug) Log2.log("NotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - t);
        // A non-live moment restarts the timer, so the forecast returns to live five minutes after
        // the latest tap. Going back to live stops a running timer.
        if (!momentModel.moment.isLive()) {
            updateTimer.reset();
            updateTimer.start();
        }
        else {
            if (updateTimer.isRunning()) {
                updateTimer.stop();
            }
        }
        // Resolves the stored id so that a broadcast carrying the resolved form of the last
        // location also counts as a match.
        String currentLocationId = Host.getInstance().getHostManager().getLocationManager().resolveId(lastLocationId);

        // A tap that changed nothing, for a location matching the last one, opens the app with the
        // broadcast's date and time. Otherwise the tap only changes the selection, which is
        // remembered for the next comparison.
        if (!changed && (StringUtil.equals(lastLocationId, locationId)
                || StringUtil.equals(currentLocationId, locationId))) {
            openActivity(dateString, timeString);
        }
        else {
            lastLocationId = locationId;
            selectedMoment.assign(moment);
        }
    }

    private void openActivity(String dateString, String timeString) {
        Context context = LibContext.getInstance().getContext();
        context.startActivity(createIntent(context, forecastModel, dateString, timeString));
    }

    /**
     * Shared with ForecastNotification. dateString and timeString may be null and are stored as
     * given. FLAG_ACTIVITY_NEW_TASK is needed because openActivity starts the activity from a
     * non-activity context.
     */
    public static Intent createIntent(Context context, NotificationModel model, String dateString, String timeString) {
        String locationId = model.getLocation().getLocationId();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("open");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", dateString);
        intent.putExtra("time", timeString);
        return intent;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, like the option and
     * model listeners that also call update.
     */
    private class ItemSelectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive: intent=%s", intent);
            onIntent(intent);
        }
    }
}
