package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Overlay holding the progress_bar and progress_text children, centered one above the other. While
 * shown it takes every touch, so the editor below gets none.
 */
public class ProgressView extends LinearLayout {
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
