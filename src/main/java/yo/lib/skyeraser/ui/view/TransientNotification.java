package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.lib.R;

/**
 * Hint banner shown over the editor; its text is the child TextView "message". The default style
 * is light text on dark, the alternate one dark text on amber for hints that need attention.
 */
public class TransientNotification extends LinearLayout {
    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyDefaultStyle() {
        applyStyle(0xCC000000, Color.WHITE);
    }

    public void applyAlternateStyle() {
        applyStyle(0xE6FFC107, Color.BLACK);
    }

    private void applyStyle(int background, int textColor) {
        setBackgroundColor(background);
        ((TextView) findViewById(R.id.message)).setTextColor(textColor);
    }
}
