// Stand-in for the engine's root display stage: keeps its children and size, draws nothing.
package rs.lib.display;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.Signal;

public class DisplayStage extends DisplayObject {
    public final Signal onResize = new Signal();
    private final List<DisplayObject> myChildren = new ArrayList<>();
    private float myWidth;
    private float myHeight;

    public void addChild(DisplayObject child) {
        myChildren.add(child);
        child.parent = this;
    }

    public void removeChild(DisplayObject child) {
        myChildren.remove(child);
        child.parent = null;
    }

    public List<DisplayObject> getChildren() {
        return myChildren;
    }

    /** Called by the renderer when the surface size changes. */
    public void setSize(float width, float height) {
        if (myWidth == width && myHeight == height) return;
        myWidth = width;
        myHeight = height;
        onResize.dispatch(new Event("resize"));
    }

    public float getWidth() {
        return myWidth;
    }

    public float getHeight() {
        return myHeight;
    }
}
