/*
 * Hosts an OpenGL ES 2.0 surface that renders continuously through a GlRenderer driven by a
 * GlThreadController. When the renderer reports its surface created, the view sets created and
 * dispatches a "created" event on eventDispatcher, so callers can either poll the flag or listen
 * for the event.
 */
package yo.lib.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.gl.GlRenderer;
import rs.lib.thread.GlThreadController;
import rs.lib.thread.ThreadController;

public class EraserGLView extends GLSurfaceView {
    public EventDispatcher eventDispatcher;
    public boolean created;
    private EventListener createdListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            EraserGLView.this.created = true;
            EraserGLView.this.eventDispatcher.dispatch(new Event("created"));
        }
    };
    private boolean paused;
    private ThreadController threadController;
    public GlRenderer renderer;

    public EraserGLView(Context context) {
        super(context);
        this.paused = false;
        this.eventDispatcher = new EventDispatcher();
        this.created = false;
        this.threadController = new GlThreadController(this);
        // The client version must be set before setRenderer, which throws if called after it.
        setEGLContextClientVersion(2);
        this.renderer = new GlRenderer(this.threadController, "skyeraser");
        this.renderer.onSurfaceCreated.add(this.createdListener);
        setRenderer(this.renderer);
        // GLSurfaceView only accepts a render mode after setRenderer has been called.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public void onPause() {
        this.paused = true;
        super.onPause();
    }

    public void onResume() {
        if (this.paused) {
            this.paused = false;
        }
        super.onResume();
    }

    public ThreadController getThreadController() {
        return this.threadController;
    }
}
