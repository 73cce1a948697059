// Stand-in for the engine's GL renderer: reports the surface and its size to the stage, draws nothing.
package rs.lib.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.display.DisplayStage;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;

public class GlRenderer implements GLSurfaceView.Renderer {
    public final Signal onSurfaceCreated = new Signal();
    public final DisplayStage stage = new DisplayStage();
    private final ThreadController myThreadController;

    /** The name only labels the renderer in the engine's debugging. */
    public GlRenderer(ThreadController threadController, String name) {
        myThreadController = threadController;
    }

    /** The controller of the GL thread this renderer runs on. */
    public ThreadController getThreadController() {
        return myThreadController;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreated.dispatch(new Event("surfaceCreated"));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        stage.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
