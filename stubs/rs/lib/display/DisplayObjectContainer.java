// Stand-in for the engine's display container: keeps its children, draws nothing.
package rs.lib.display;

import java.util.ArrayList;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
    public final List<DisplayObject> children = new ArrayList<>();

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        if (child.parent instanceof DisplayObjectContainer) ((DisplayObjectContainer) child.parent).removeChild(child);
        children.add(index, child);
        child.parent = this;
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
    }

    public List<DisplayObject> getChildren() {
        return children;
    }
}
