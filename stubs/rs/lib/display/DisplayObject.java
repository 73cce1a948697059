// Stand-in for the engine's display object: a node of the display tree, drawing nothing.
package rs.lib.display;

public class DisplayObject {
    DisplayObject myParent;

    public DisplayObject getParent() {
        return myParent;
    }
}
