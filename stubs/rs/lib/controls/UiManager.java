// Stand-in for the engine's UI manager of a stage: the density scale, the skin's values and fonts, and the UI textures attached to layers.
package rs.lib.controls;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import rs.lib.event.Signal;
import rs.lib.pixi.UiLayer;
import rs.lib.text.FontStyle;
import rs.lib.ui.UiLoadTask;

public class UiManager {
    public static class FontManager {
        private final FontStyle myDefaultStyle;

        FontManager(float dpiScale) {
            myDefaultStyle = new FontStyle(16 * dpiScale, 0xffffffff);
        }

        public FontStyle getDefaultStyle() {
            return myDefaultStyle;
        }
    }

    public final float dpiScale = Resources.getSystem().getDisplayMetrics().density;
    public final FontManager fontManager = new FontManager(dpiScale);
    /** Dispatched when the skin's values change. */
    public final Signal onChange = new Signal();
    private final Map<UiLayer, UiLoadTask> myAttached = new HashMap<>();

    public void attach(UiLayer layer, UiLoadTask task) {
        myAttached.put(layer, task);
    }

    /** The skin's colour by name: the text colour "color" is white. */
    public int getColor(String name) {
        return 0xffffff;
    }

    /** The skin's number by name: "alpha" is opaque. */
    public float getFloat(String name) {
        return 1;
    }
}
