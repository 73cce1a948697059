package yo.lib.radar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import rs.lib.locale.Localizer;

/**
 * The weather radar for "extra_lat"/"extra_long" (double, absent when unknown). No map service is
 * used here: the screen shows the place's coordinates.
 */
public class RadarActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localizer.get("Radar"));
        TextView text = new TextView(this);
        if (getIntent().hasExtra("extra_lat") && getIntent().hasExtra("extra_long")) {
            text.setText(String.format("%.4f, %.4f", getIntent().getDoubleExtra("extra_lat", 0), getIntent().getDoubleExtra("extra_long", 0)));
        } else {
            text.setText(Localizer.get("Location unknown"));
        }
        setContentView(text);
    }
}
