// Stand-in for the engine's display object: a node of the display tree, drawing nothing.
package rs.lib.display;

public class DisplayObject {
    DisplayObject myParent;
    private boolean myIsVisible = true;

    public DisplayObject getParent() {
        return myParent;
    }

    public void setVisible(boolean visible) {
        myIsVisible = visible;
    }

    public boolean isVisible() {
        return myIsVisible;
    }
}
