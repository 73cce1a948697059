// Stand-in for the engine's render context: the screen metrics and font styles a stage draws with; draws nothing.
package rs.lib.render;

import android.util.DisplayMetrics;

import yo.host.ui.FontStyles;

public class RenderContext {
    public FontStyles fontStyles;
    private DisplayMetrics myScreenMetrics;
    private int myScale;

    /** The HUD scale step the stage is drawn at. */
    public void setScale(int scale) {
        myScale = scale;
    }

    public void setScreenMetrics(DisplayMetrics metrics) {
        myScreenMetrics = metrics;
    }

    /** Null until set. */
    public DisplayMetrics getScreenMetrics() {
        return myScreenMetrics;
    }
}
