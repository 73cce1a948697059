// Stand-in for the engine's GL thread controller: runs work on a GLSurfaceView's or a GL wallpaper engine's GL thread.
package rs.lib.thread;

import android.opengl.GLSurfaceView;

import rs.lib.gl.GlWallpaperService;

public class GlThreadController extends ThreadController {
    private final GLSurfaceView myView;
    private final GlWallpaperService.GlEngine myEngine;
    private volatile Thread myThread;
    private volatile boolean myIsDisposing;

    public GlThreadController(GLSurfaceView view) {
        super(null);
        myView = view;
        myEngine = null;
    }

    public GlThreadController(GlWallpaperService.GlEngine engine) {
        super(null);
        myView = null;
        myEngine = engine;
    }

    @Override
    public void post(final Runnable runnable) {
        Runnable work = new Runnable() {
            public void run() {
                myThread = Thread.currentThread();
                if (myIsDisposing) return;
                runnable.run();
            }
        };
        if (myView != null) myView.queueEvent(work);
        else myEngine.queueEvent(work);
    }

    /** While disposing, work that has not run yet is dropped. */
    public void setDisposing(boolean disposing) {
        myIsDisposing = disposing;
    }

    public void dispose() {
        myIsDisposing = true;
    }

    /** The GL thread, known once a posted runnable has run on it; null before. */
    @Override
    public Thread getThread() {
        return myThread;
    }
}
