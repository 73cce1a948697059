// Stand-in for the engine's UI control: a display container with a size, layout hooks, visibility, focus and pointer events; draws nothing.
package rs.lib.controls;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointerEvent;
import rs.lib.event.Signal;
import rs.lib.pixi.Stage;
import rs.lib.thread.ThreadController;

public abstract class Control extends DisplayObjectContainer {
    /** The stage the control is on, found by validate(); null before. */
    public Stage stage;
    public boolean supportsRtl;
    public final Signal onVisibleChange = new Signal();
    /** PointerEvents of the presses on the control. */
    public final Signal onMotion = new Signal();
    protected float width = Float.NaN;
    protected float height = Float.NaN;
    /** The size the layout found, used while no size is set. */
    protected float contentWidth;
    protected float contentHeight;
    private boolean myIsInitialized;
    private boolean myIsInvalid = true;
    private boolean myIsInteractive;
    private boolean myIsFocusable;
    private boolean myIsFocused;

    public void init() {
        if (myIsInitialized) return;
        myIsInitialized = true;
        doInit();
    }

    protected void doInit() {
    }

    protected void doLayout() {
    }

    protected void doDispose() {
    }

    public void invalidate() {
        myIsInvalid = true;
    }

    /** Lays the control and the controls in it out, where they were invalidated. */
    public void validate() {
        init();
        DisplayObject p = this;
        while (p != null && !(p instanceof Stage)) p = p.parent;
        stage = (Stage) p;
        if (myIsInvalid) {
            myIsInvalid = false;
            doLayout();
        }
        for (DisplayObject child : children) {
            if (child instanceof Control) ((Control) child).validate();
        }
    }

    public void dispose() {
        doDispose();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible == isVisible()) return;
        super.setVisible(visible);
        onVisibleChange.dispatch(null);
    }

    public void setWidth(float value) {
        if (width == value) return;
        width = value;
        invalidate();
    }

    public void setHeight(float value) {
        if (height == value) return;
        height = value;
        invalidate();
    }

    @Override
    public float getWidth() {
        return Float.isNaN(width) ? contentWidth : width;
    }

    @Override
    public float getHeight() {
        return Float.isNaN(height) ? contentHeight : height;
    }

    public boolean hitTest(float x, float y) {
        return isVisible() && x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
    }

    /** The topmost interactive control under the point (local coordinates), or null. */
    public Control hitControl(float x, float y) {
        if (!isVisible()) return null;
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            Control hit = child instanceof Control ? ((Control) child).hitControl(x - child.getX(), y - child.getY()) : null;
            if (hit != null) return hit;
        }
        return myIsInteractive && hitTest(x, y) ? this : null;
    }

    /** Gives the press to the control, in its coordinates. */
    public void dispatchPointer(PointerEvent e, float stageX, float stageY) {
        for (DisplayObject p = this; p != null; p = p.parent) {
            stageX -= p.getX();
            stageY -= p.getY();
        }
        e.localX = stageX;
        e.localY = stageY;
        onMotion.dispatch(e);
    }

    public void setInteractive(boolean interactive) {
        myIsInteractive = interactive;
    }

    public boolean isInteractive() {
        return myIsInteractive;
    }

    public void setFocusable(boolean focusable) {
        myIsFocusable = focusable;
    }

    public void setFocused(boolean focused) {
        myIsFocused = focused && myIsFocusable;
    }

    public boolean isFocused() {
        return myIsFocused;
    }

    public ThreadController getThreadController() {
        return stage.threadController;
    }
}
