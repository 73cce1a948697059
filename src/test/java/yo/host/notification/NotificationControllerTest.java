/*
 * Checks the ongoing weather notification against a local weather server. Each test starts the
 * server, makes London home and reads the posted notification by inflating its small and big
 * remote views. Options change through shared singletons: the unit system, AppOptions,
 * FeatureFlags and LocationManager. settle() runs the main looper after each change so the
 * notification is rebuilt before the next read.
 */
package yo.host.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.unit.UnitManager;
import yo.app.R;
import yo.host.Host;
import yo.host.settings.storage.AppOptions;
import yo.host.settings.storage.FeatureFlags;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    private HttpServer server;
    private Context context;

    /** The weather server replacement answers London (2643743); it becomes home as geo location would make it. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. The URL stored next points the app at that
        // port, so it has to be written before any load starts.
        server = WeatherServer.start(new File("src/test/resources/weather"), 0);
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // The info load runs asynchronously. The loop below gives it up to 200 rounds of about 20
        // ms, because addFirstAutoDetectedLocation needs the loaded info rather than null.
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2643743"));
        task.start();
        for (int i = 0; i < 200 && task.getInfo() == null; i++) settle(1);
        LocationManager lm = Host.getInstance().getHostManager().getLocationManager();
        lm.addFirstAutoDetectedLocation(task.getInfo());
        // apply() commits the new home. The 40 settle rounds that follow, about 0.8 s, let the
        // notification be posted before any test reads it.
        lm.apply();
        settle(40);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The unit system is a process-wide singleton, so a test that switches to imperial must
        // not leave it set for the next test.
        UnitManager.getInstance().setCurrentUnitSystem("metric");
    }

    /**
     * Each round runs what is queued on the main looper, then sleeps 20 ms so work on other
     * threads can post its results. n rounds therefore take about n × 20 ms.
     */
    public static void settle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private Notification notification() {
        // Returns null when no notification with that id is posted, which the last checks of the
        // options test rely on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ViewGroup items() {
        // The expanded view is inflated anew on each call, so every read sees the latest posted
        // notification.
        return notification().bigContentView.apply(context, null).findViewById(R.id.forecast_items);
    }

    private static int background(View v) {
        // A view without a solid colour background yields 0, which is how the tests express "not
        // highlighted".
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    @Test
    public void showsHomeWeatherAndFollowsOptions() throws Exception {
        View content = notification().contentView.apply(context, null);
        assertEquals("Partly cloudy. London", text(content, R.id.top));
        assertEquals("Wind 4-9 m/s (W)", text(content, R.id.bottom));
        assertEquals("+13°", text(content, R.id.temperature));
        // Here +13° shows with t13. After switching to imperial, 13 × 9/5 + 32 = 55.4 shows as
        // +55° with t55.
        assertEquals(R.drawable.t13, notification().getSmallIcon().getResId());
        assertEquals(4, items().getChildCount());
        assertEquals("Tue 1", text(items().getChildAt(1), R.id.day_name));
        assertEquals("11°/6°", text(items().getChildAt(1), R.id.temperature));

        UnitManager.getInstance().setCurrentUnitSystem("imperial");
        // Invalidating AppOptions is what makes the notification pick up the new unit system.
        AppOptions.getMainThreadInstance().invalidate();
        settle(2);
        assertEquals(R.drawable.t55, notification().getSmallIcon().getResId());
        assertEquals("+55°", text(notification().contentView.apply(context, null), R.id.temperature));

        FeatureFlags.set(FeatureFlags.FORECAST_VISIBLE, false);
        settle(2);
        // Hiding the forecast drops the expanded view entirely, and turning the notification flag
        // off then removes the notification.
        assertNull(notification().bigContentView);
        FeatureFlags.set(FeatureFlags.NOTIFICATION, false);
        settle(2);
        assertNull(notification());
    }

    /** A restart (options, host and known places made anew from the store): home, places and selection come back, and the notification shows at once. */
    @Test
    public void placesComeBackAfterRestartAndNotificationShowsHome() throws Exception {
        // Selecting London and invalidating AppOptions stores the selection, so the restart below
        // has something to restore.
        Host.getInstance().getHostManager().getLocationManager().setSelectedId("2643743");
        AppOptions.getMainThreadInstance().invalidate();
        settle(2);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With all notifications cancelled above, a notification seen after init must have been
        // posted by the restarted host. The loop clears the state that init rebuilds from the
        // store.
        for (Object[] f : new Object[][] {{AppOptions.class, "ourInstance", null}, {LocationInfoCollection.class, "myInfos", LocationInfoCollection.geti()}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            // AppOptions.ourInstance is static, so its receiver is null and the field is cleared.
            // myInfos belongs to the collection singleton and is replaced by an empty map, so
            // places have to be read back from the store.
            field.set(f[2], f[2] == null ? null : new HashMap<>());
        }
        Method init = Host.class.getDeclaredMethod("init", Context.class);
        init.setAccessible(true);
        // init is a private static method, hence the null receiver.
        init.invoke(null, context);
        LocationManager lm = Host.getInstance().getHostManager().getLocationManager();
        assertEquals("2643743", lm.getHomeId());
        assertEquals("2643743", lm.getSelectedId());
        assertEquals(Arrays.asList("2643743"), lm.getIds());
        for (int i = 0; i < 200 && notification() == null; i++) settle(1);
        assertEquals("Partly cloudy. London", text(notification().contentView.apply(context, null), R.id.top));
    }

    @Test
    public void tappedForecastDayIsSelectedUntilFiveMinutesPass() throws Exception {
        // Day 0 starts highlighted, and tapping day 2 moves the highlight to it.
        assertNotEquals(0, background(items().getChildAt(0)));
        items().getChildAt(2).performClick();
        settle(2);
        assertEquals(0, background(items().getChildAt(0)));
        assertEquals(0xFF658AA4, background(items().getChildAt(2)));

        // Advancing the looper clock by five minutes ends the tapped selection, and the highlight
        // goes back to day 0.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(0, background(items().getChildAt(2)));
        assertEquals(0xFF658AA4, background(items().getChildAt(0)));
    }
}
