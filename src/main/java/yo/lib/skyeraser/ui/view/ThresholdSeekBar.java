/*
 * Wraps a seek bar with range 0..255 that listens to its own changes and forwards only user-made
 * moves to a single ThresholdChangeListener, so setValue can move it from code without a callback.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar for the colour-kill threshold, 0..255. Only moves made by the user reach the listener.
 */
public class ThresholdSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    public interface ThresholdChangeListener {
        void onThresholdChanged(int value);
    }

    private ThresholdChangeListener listener;

    public ThresholdSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(255);
        // The bar registers itself as its own change listener, so any later
        // setOnSeekBarChangeListener call would replace it and stop the forwarding.
        setOnSeekBarChangeListener(this);
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public void setThresholdChangeListener(ThresholdChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress from setValue arrives with fromUser false, so code-set values never echo
        // back; with no listener set, user moves are dropped.
        if (fromUser && listener != null) {
            listener.onThresholdChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
