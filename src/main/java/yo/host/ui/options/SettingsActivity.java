package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import rs.lib.locale.Localizer;

/**
 * The settings menu. Each entry finishes with the result code the main screen acts on: 1 the store,
 * 3 onboarding, 4 the account helper, 5 the report, 6 dream settings.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localizer.get("Settings"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        add(layout, "Rate the app", 1);
        add(layout, "Getting started", 3);
        add(layout, "Account", 4);
        add(layout, "Send report", 5);
        add(layout, "Daydream", 6);
        setContentView(layout);
    }

    private void add(LinearLayout layout, String text, final int resultCode) {
        Button button = new Button(this);
        button.setText(Localizer.get(text));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(resultCode);
                finish();
            }
        });
        layout.addView(button);
    }
}
