/*
 * Drives the TV settings screen by the titles shown on its rows. find walks the view tree depth
 * first for a TextView with exactly that text, click presses its parent row and drains the main
 * looper, and description reads the parent's second child. One test picks Imperial, then overrides
 * single units, and checks row descriptions, UnitManager formatting and, once the activity is
 * destroyed, the "options" preferences. The other test checks UnitConverter conversions directly.
 * backToMetric resets the shared UnitManager instance after each test, so the chosen system does
 * not leak into other tests.
 */
package yo.tv.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rs.lib.unit.UnitConverter;
import rs.lib.unit.UnitManager;
import yo.tv.TvSettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class UnitsSettingsFragmentTest {
    private Activity act;

    @After
    public void backToMetric() {
        UnitManager.getInstance().setCurrentUnitSystem("metric");
    }

    private TextView find(View v, String text) {
        // Returns the first match in depth-first order, or null when no view in the subtree has
        // that exact text.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private void click(String title) {
        ((View) find(act.findViewById(android.R.id.content), title).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String description(String title) {
        // Relies on each row holding its title first and its description as the second child.
        return String.valueOf(((TextView) ((ViewGroup) find(act.findViewById(android.R.id.content), title).getParent()).getChildAt(1)).getText());
    }

    @Test
    public void choosingSystemAndUnitUpdatesRowsConversionsAndIsKept() {
        ActivityController<TvSettingsActivity> c = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        act = c.get();
        click("Unit system");
        click("Imperial");
        assertEquals("Imperial", description("Unit system"));
        assertEquals("Fahrenheit", description("Temperature"));
        assertEquals("Sea level", description("Pressure level"));
        // 20 °C gives 20 × 9/5 + 32 = 68 °F; passing true appends the unit.
        assertEquals("68 °F", UnitManager.getInstance().format("temperature", 20, true));

        click("Temperature");
        click("Celsius");
        click("Pressure level");
        click("Location level");
        // Overriding one unit after choosing a system turns the system into "Custom", while wind
        // speed keeps the Imperial mph.
        assertEquals("Custom", description("Unit system"));
        assertEquals("Celsius", description("Temperature"));
        assertEquals("Miles per hour", description("Wind speed"));
        assertEquals("Location level", description("Pressure level"));
        // The value is taken as metres per second: 10 m/s is about 22.37 mph, formatted as "22"
        // without a unit.
        assertEquals("22", UnitManager.getInstance().format("wind_speed", 10, false));

        // The choices are expected to reach the preferences by the time the activity is destroyed
        // and the looper drained.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = act.getSharedPreferences("options", 0);
        assertEquals("custom", prefs.getString("unitSystem", null));
        assertEquals("c", prefs.getString("unit.temperature", null));
        assertEquals("mph", prefs.getString("unit.wind_speed", null));
    }

    @Test
    public void conversionRules() {
        UnitConverter uc = UnitConverter.getInstance();
        // Worked values: 100 °C is 212 °F; −40 is the same in both scales; 10 m/s × 3.6 is 36
        // km/h; 29.92 inHg is about 1013.2 mbar.
        assertEquals(212f, uc.convert("c", "f", 100), 1e-3);
        assertEquals(-40f, uc.convert("f", "c", -40), 1e-3);
        assertEquals(36f, uc.convert("mps", "kph", 10), 1e-3);
        assertEquals(1013.2f, uc.convert("inhg", "mbar", 29.92f), 0.1);
        // NaN passes through a conversion unchanged.
        assertTrue(Float.isNaN(uc.convert("c", "f", Float.NaN)));
        try {
            // Converting between units of different quantities, here temperature and speed, must
            // throw IllegalArgumentException.
            uc.convert("c", "mph", 1);
            fail();
        } catch (IllegalArgumentException e) {
        }
        UnitManager.getInstance().setCurrentUnitSystem("metric");
        // −0.3 rounds to "0", not "-0".
        assertEquals("0", UnitManager.getInstance().format("temperature", -0.3f, false));
    }
}
