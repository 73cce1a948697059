/*
 * Tests the forecast home-screen widget through Robolectric's ShadowAppWidgetManager. It reuses
 * NotificationControllerTest's setUp and tearDown for the home location and its weather, and that
 * class's static settle to let work finish. Each test creates a widget with the forecast layout,
 * then sends the broadcasts a launcher would send or clicks rendered views, and inspects the views
 * built for the widget. resize reports a size of 300–320 by 110–200, which makes the timetable
 * visible where the default size hides it. group looks up views of the first widget only.
 */
package yo.widget.forecast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import yo.app.R;
import yo.host.Host;
import yo.host.notification.NotificationControllerTest;

@RunWith(RobolectricTestRunner.class)
public class ForecastWidgetTest {
    /**
     * An instance of another test class, used here only as a fixture for its setup and teardown.
     */
    private final NotificationControllerTest home = new NotificationControllerTest();
    private Context context;
    private ShadowAppWidgetManager widgets;
    private int id;

    @Before
    public void setUp() throws Exception {
        home.setUp();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Each test starts with one forecast widget, whose id is kept for group and the checks.
        id = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        NotificationControllerTest.settle(40);
    }

    @After
    public void tearDown() {
        home.tearDown();
    }

    private ViewGroup group(int id) {
        return widgets.getViewFor(this.id).findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void resize(int widget) throws Exception {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(widget, options);
        // Robolectric's manager stores the options, and the provider also gets the options-changed
        // broadcast a launcher would send, explicitly addressed to it.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(context, ForecastWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        NotificationControllerTest.settle(2);
    }

    @Test
    public void otherWidgetFollowsTimeTappedForResolvedHomeId() throws Exception {
        // Both widgets are put on day index 1 and resized; tapping the first timetable cell of the
        // first widget must also highlight the first cell of the other, since both show the same
        // home location.
        int other = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        for (int w : new int[] {id, other}) {
            Host.getInstance().getCacheManager().setSelectedDayIndex(w, 1);
            resize(w);
        }
        group(R.id.timetable).getChildAt(0).performClick();
        NotificationControllerTest.settle(2);
        assertNotNull(((ViewGroup) widgets.getViewFor(other).findViewById(R.id.timetable)).getChildAt(0).getBackground());
    }

    @Test
    public void deletedWidgetNoLongerFollowsRotation() throws Exception {
        resize(id);
        // After the deleted broadcast, a rotation to landscape is sent; the views last built for
        // the deleted widget must stay as they were, with the timetable still visible.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, ForecastWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        NotificationControllerTest.settle(2);
        RuntimeEnvironment.setQualifiers("+land");
        RuntimeEnvironment.getApplication().onConfigurationChanged(context.getResources().getConfiguration());
        NotificationControllerTest.settle(2);
        assertEquals(View.VISIBLE, group(R.id.timetable).getVisibility());
    }

    @Test
    public void showsForecastResizesAndSelectsTappedDay() throws Exception {
        // At the default size there are four day items, the third labelled "Wed 2", and the
        // timetable is hidden.
        assertEquals("London", text(widgets.getViewFor(id), R.id.location_name));
        assertEquals(4, group(R.id.forecast_items).getChildCount());
        assertEquals("Wed 2", text(group(R.id.forecast_items).getChildAt(2), R.id.day_name));
        assertEquals(View.GONE, group(R.id.timetable).getVisibility());

        resize(id);
        assertEquals(View.VISIBLE, group(R.id.timetable).getVisibility());

        // Tapping the second day fills the timetable with three cells, the second showing "12:00",
        // and gives only the tapped day a background.
        group(R.id.forecast_items).getChildAt(1).performClick();
        NotificationControllerTest.settle(2);
        assertEquals(3, group(R.id.timetable).getChildCount());
        assertEquals("12:00", text(group(R.id.timetable).getChildAt(1), R.id.day_name));
        assertNotNull(group(R.id.forecast_items).getChildAt(1).getBackground());
        assertNull(group(R.id.forecast_items).getChildAt(0).getBackground());
    }
}
