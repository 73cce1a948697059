// Stand-in for the engine's display object: a node of the display tree with a name, position, size, colour and alpha, drawing nothing.
package rs.lib.display;

public class DisplayObject {
    public String name;
    public DisplayObject parent;
    private boolean myIsVisible = true;
    private float myX;
    private float myY;
    private int myColor = 0xffffff;
    private float myAlpha = 1;

    public DisplayObject getParent() {
        return parent;
    }

    public void setVisible(boolean visible) {
        myIsVisible = visible;
    }

    public boolean isVisible() {
        return myIsVisible;
    }

    public void setX(float x) {
        myX = x;
    }

    public float getX() {
        return myX;
    }

    public void setY(float y) {
        myY = y;
    }

    public float getY() {
        return myY;
    }

    public float getWidth() {
        return 0;
    }

    public float getHeight() {
        return 0;
    }

    public void setColor(int color) {
        myColor = color;
    }

    public int getColor() {
        return myColor;
    }

    public void setAlpha(float alpha) {
        myAlpha = alpha;
    }

    public float getAlpha() {
        return myAlpha;
    }
}
