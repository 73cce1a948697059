/*
 * Makes three white font styles once, scaled by the render context's screen density, and hands
 * them out until dispose() drops them.
 */
package yo.host.ui;

import android.util.DisplayMetrics;

import rs.lib.render.RenderContext;
import rs.lib.text.FontStyle;

/**
 * The font styles of the host's screens, white and sized for the render context's screen density.
 */
public class FontStyles {
    private FontStyle myMedium;
    private FontStyle mySmall;
    private FontStyle myTemperature;

    public FontStyles(RenderContext context) {
        DisplayMetrics metrics = context.getScreenMetrics();
        // Without screen metrics the density falls back to 1, so the sizes stay at their base
        // values. At density 2 the medium style is 36, the small 28 and the temperature 80.
        float density = metrics == null ? 1 : metrics.density;
        myMedium = new FontStyle(18 * density, 0xffffffff);
        mySmall = new FontStyle(14 * density, 0xffffffff);
        myTemperature = new FontStyle(40 * density, 0xffffffff);
    }

    public FontStyle getMediumFontStyle() {
        return myMedium;
    }

    public FontStyle getSmallFontStyle() {
        return mySmall;
    }

    public FontStyle getTemperatureFontStyle() {
        return myTemperature;
    }

    /**
     * After this call the getters return null.
     */
    public void dispose() {
        myMedium = null;
        mySmall = null;
        myTemperature = null;
    }
}
