// Stand-in for the engine's horizontal layout: the visible children side by side, centred vertically (align 2), within a minimum height.
package rs.lib.controls.layout;

import java.util.List;

import rs.lib.controls.Container;
import rs.lib.display.DisplayObject;

public class HorizontalLayout extends Layout {
    public boolean fillHeight;
    private float myMinHeight;

    public void setVerticalAlign(int align) {
    }

    public void setMinHeight(float value) {
        myMinHeight = value;
    }

    @Override
    public void apply(Container c) {
        List<DisplayObject> list = visibleChildren(c);
        float h = 0;
        for (DisplayObject child : list) h = Math.max(h, child.getHeight());
        h = Math.max(h + paddingTop + paddingBottom, myMinHeight);
        float x = paddingLeft;
        for (DisplayObject child : list) {
            child.setX(x);
            child.setY((float) Math.floor((h - child.getHeight()) / 2));
            x += child.getWidth() + gap;
        }
        if (!list.isEmpty()) x -= gap;
        c.setContentSize(x + paddingRight, h);
    }
}
