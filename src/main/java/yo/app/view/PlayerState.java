package yo.app.view;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.pixi.PixiRenderer;
import rs.lib.thread.ThreadController;

import yo.app.AppController;

/**
 * The view the app's stage plays in. Its renderer (which also plays the sounds) draws nothing and
 * runs on the main looper: the surface is there once the view is attached, its size is the view's,
 * and touches go to the stage. Paused, it asks for no frames.
 */
public class PlayerState extends View {
    /** Dispatched on the renderer's thread when the surface is ready. */
    public final EventDispatcher surfaceCreated = new EventDispatcher();
    /** Dispatched when the user plays with the view. */
    public final EventDispatcher changeEvent = new EventDispatcher();
    public final PixiRenderer renderer;
    private final ThreadController myThreadController = new ThreadController(Looper.getMainLooper());
    private boolean myIsPaused;
    private int myDebugFlags;

    public PlayerState(AppController app) {
        super(app.getContext());
        renderer = new PixiRenderer(myThreadController, "app");
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    public void setDebugFlags(int flags) {
        myDebugFlags = flags;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        myThreadController.post(new Runnable() {
            public void run() {
                renderer.onSurfaceCreated(null, null);
                surfaceCreated.dispatch(new Event("surfaceCreated"));
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        myThreadController.post(new Runnable() {
            public void run() {
                renderer.onSurfaceChanged(null, w, h);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final MotionEvent e = MotionEvent.obtain(event);
        myThreadController.post(new Runnable() {
            public void run() {
                renderer.getStage().handleTouchEvent(e, e.getEventTime());
                e.recycle();
            }
        });
        changeEvent.dispatch(new Event("change"));
        return true;
    }

    public void onPause() {
        myIsPaused = true;
    }

    public void onResume() {
        myIsPaused = false;
    }

    public boolean isPaused() {
        return myIsPaused;
    }
}
