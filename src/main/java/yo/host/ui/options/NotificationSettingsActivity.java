/*
 * Builds one checkbox per notification flag. Each box starts from the flag's current value in
 * FeatureFlags and writes its flag back under its key as soon as it is toggled, so closing the
 * screen needs no save step.
 */
package yo.host.ui.options;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import rs.lib.locale.Localizer;

import yo.host.settings.storage.FeatureFlags;

/**
 * The notification's switches: on/off, the temperature in the status bar, the forecast.
 */
public class NotificationSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The label is passed unlocalized, because add() runs it through Localizer.
        add(layout, FeatureFlags.NOTIFICATION, "Weather notification", FeatureFlags.isNotificationEnabled());
        add(layout, FeatureFlags.STATUS_BAR_ICON, "Temperature in the status bar", FeatureFlags.isStatusBarIconEnabled());
        add(layout, FeatureFlags.FORECAST_VISIBLE, "Forecast", FeatureFlags.isForecastVisible());
        setContentView(layout);
        setTitle(Localizer.get("Notification"));
    }

    /**
     * key is final so that the listener created inside can capture it.
     */
    private void add(LinearLayout layout, final String key, String text, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(Localizer.get(text));
        // The box is checked before the listener is attached, so setting its starting state does
        // not write the flag back.
        box.setChecked(checked);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                FeatureFlags.set(key, isChecked);
            }
        });
        layout.addView(box);
    }
}
