// Stand-in for the engine's vertical layout: the visible children one under another; align 5 puts them at the right edge.
package rs.lib.controls.layout;

import java.util.List;

import rs.lib.controls.Container;
import rs.lib.display.DisplayObject;

public class VerticalLayout extends Layout {
    private int myAlign;

    public void setAlign(int align) {
        myAlign = align;
    }

    @Override
    public void apply(Container c) {
        List<DisplayObject> list = visibleChildren(c);
        float w = 0;
        for (DisplayObject child : list) w = Math.max(w, child.getWidth());
        float y = paddingTop;
        for (DisplayObject child : list) {
            child.setX(paddingLeft + (myAlign == 5 ? w - child.getWidth() : 0));
            child.setY(y);
            y += child.getHeight() + gap;
        }
        if (!list.isEmpty()) y -= gap;
        c.setContentSize(paddingLeft + w + paddingRight, y + paddingBottom);
    }
}
