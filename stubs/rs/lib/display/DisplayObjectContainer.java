// Stand-in for the engine's display container: keeps its children, draws nothing.
package rs.lib.display;

import java.util.ArrayList;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
    private final List<DisplayObject> myChildren = new ArrayList<>();

    public void addChild(DisplayObject child) {
        myChildren.add(child);
        child.myParent = this;
    }

    public List<DisplayObject> getChildren() {
        return myChildren;
    }
}
