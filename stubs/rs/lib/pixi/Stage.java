// Stand-in for the engine's pixi stage: the root of a renderer's display tree; keeps children, size, background colour and touch events, draws nothing.
package rs.lib.pixi;

import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

import rs.lib.display.DisplayStage;
import rs.lib.event.DataEvent;
import rs.lib.event.Signal;
import rs.lib.render.RenderContext;
import rs.lib.ui.UiLoadTask;

public class Stage extends DisplayStage {
    private static Stage ourInstance;

    /** Attaches loaded UI textures to UI layers. */
    public static class UiManager {
        private final Map<UiLayer, UiLoadTask> myAttached = new HashMap<>();

        public void attach(UiLayer layer, UiLoadTask task) {
            myAttached.put(layer, task);
        }
    }

    public String name;
    /** Dispatches a DataEvent "touch" carrying the MotionEvent, valid during the dispatch only. */
    public final Signal onTouch = new Signal();
    private final RenderContext myRenderContext = new RenderContext();
    private final UiManager myUiManager = new UiManager();
    private int myBackgroundColor;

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
    }
}
