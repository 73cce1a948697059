package yo.app.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The main screen; the notification and the widgets open it with action "open" and the extras
 * locationId, date and time. Its content, MainFragment, comes with the main screen.
 */
public class MainActivity extends AppCompatActivity {
}
