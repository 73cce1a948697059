// Stand-in for the engine's pixi stage: the root of a renderer's display tree; keeps children, size, background colour and touch events, draws nothing.
package rs.lib.pixi;

import android.view.MotionEvent;

import rs.lib.controls.Control;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayStage;
import rs.lib.display.PointerEvent;
import rs.lib.event.DataEvent;
import rs.lib.event.Signal;
import rs.lib.render.RenderContext;
import rs.lib.thread.ThreadController;

public class Stage extends DisplayStage {
    private static Stage ourInstance;

    public String name;
    /** Dispatches a DataEvent "touch" carrying the MotionEvent, valid during the dispatch only. */
    public final Signal onTouch = new Signal();
    private final RenderContext myRenderContext = new RenderContext();
    private final UiManager myUiManager = new UiManager();
    private int myBackgroundColor;
    /** The controller of the renderer's thread. */
    public ThreadController threadController;
    /** The control a press went down on; it gets the press until it goes up. */
    private Control myPressed;

    public Stage() {
        ourInstance = this;
    }

    /** The stage made last. */
    public static Stage getInstance() {
        return ourInstance;
    }

    public RenderContext getRenderContext() {
        return myRenderContext;
    }

    public UiManager getUiManager() {
        return myUiManager;
    }

    public void setBackgroundColor(int color) {
        myBackgroundColor = color;
    }

    public void handleTouchEvent(MotionEvent event, long time) {
        onTouch.dispatch(new DataEvent("touch", event));
        float x = event.getX(), y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            myPressed = null;
            for (int i = getChildren().size() - 1; i >= 0 && myPressed == null; i--) {
                DisplayObject child = getChildren().get(i);
                if (child instanceof Control) myPressed = ((Control) child).hitControl(x - child.getX(), y - child.getY());
            }
        }
        Control target = myPressed;
        if (target == null) return;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) myPressed = null;
        target.dispatchPointer(new PointerEvent(action == MotionEvent.ACTION_DOWN ? "down" : action == MotionEvent.ACTION_MOVE ? "move" : "up"), x, y);
    }
}
