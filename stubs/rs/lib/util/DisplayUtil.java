// Stand-in for the engine's display helpers.
package rs.lib.util;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public class DisplayUtil {
    public static void addOrRemoveChild(DisplayObjectContainer parent, DisplayObject child, boolean add) {
        if (add && child.parent != parent) parent.addChild(child);
        else if (!add && child.parent == parent) parent.removeChild(child);
    }

    /** Sizes a control; other objects keep their own size. */
    public static void setSize(DisplayObject dob, float width, float height) {
        if (!(dob instanceof Control)) return;
        ((Control) dob).setWidth(width);
        ((Control) dob).setHeight(height);
    }
}
