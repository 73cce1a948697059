// Stand-in for the engine's GL thread controller: runs work on a GLSurfaceView's GL thread.
package rs.lib.thread;

import android.opengl.GLSurfaceView;

public class GlThreadController extends ThreadController {
    private final GLSurfaceView myView;
    private volatile Thread myThread;

    public GlThreadController(GLSurfaceView view) {
        super(null);
        myView = view;
    }

    @Override
    public void post(final Runnable runnable) {
        myView.queueEvent(new Runnable() {
            public void run() {
                myThread = Thread.currentThread();
                runnable.run();
            }
        });
    }

    /** The GL thread, known once a posted runnable has run on it; null before. */
    @Override
    public Thread getThread() {
        return myThread;
    }
}
