// Stand-in for the engine's control layout: paddings, and placing a container's visible children.
package rs.lib.controls.layout;

import java.util.ArrayList;
import java.util.List;

import rs.lib.controls.Container;
import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;

public abstract class Layout {
    protected float paddingLeft;
    protected float paddingRight;
    protected float paddingTop;
    protected float paddingBottom;
    protected float gap;

    public void setPadding(float value) {
        paddingLeft = paddingRight = paddingTop = paddingBottom = value;
    }

    public void setPaddingLeft(float value) {
        paddingLeft = value;
    }

    public void setPaddingRight(float value) {
        paddingRight = value;
    }

    public void setPaddingTop(float value) {
        paddingTop = value;
    }

    public void setPaddingBottom(float value) {
        paddingBottom = value;
    }

    public void setGap(float value) {
        gap = value;
    }

    /** The visible children, laid out themselves first. */
    protected List<DisplayObject> visibleChildren(Container c) {
        List<DisplayObject> list = new ArrayList<>();
        for (DisplayObject child : c.children) {
            if (!child.isVisible()) continue;
            if (child instanceof Control) ((Control) child).validate();
            list.add(child);
        }
        return list;
    }

    public abstract void apply(Container c);
}
