package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom bar tool: an icon over an optional caption. Both follow the button's pressed, selected
 * and enabled states; without a background from the layout a selected button is lit.
 */
public class BottomBarButton extends LinearLayout {
    private final ImageView icon;
    private final TextView caption;

    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        if (getBackground() == null) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(0x40FFFFFF));
            setBackground(background);
        }
        icon = new ImageView(context);
        icon.setDuplicateParentStateEnabled(true);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        caption = new TextView(context);
        caption.setDuplicateParentStateEnabled(true);
        caption.setGravity(Gravity.CENTER);
        caption.setVisibility(GONE);
        addView(caption, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Null hides the caption.
     */
    public void setCaption(String text) {
        caption.setText(text);
        caption.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setButtonDrawable(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    /**
     * A disabled button is dimmed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
