// Stand-in for the engine's button skin: keeps whether the button is highlighted, drawing nothing.
package rs.lib.controls;

public class ButtonSkin {
    private boolean myIsHighlighted;

    public void startHighlight() {
        myIsHighlighted = true;
    }

    public void stopHighlight() {
        myIsHighlighted = false;
    }

    public boolean isHighlighted() {
        return myIsHighlighted;
    }
}
