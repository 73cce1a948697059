// Stand-in for the engine's GL wallpaper service: its engine runs the renderer's calls on a GL thread of its own (a plain looper thread) and draws nothing.
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GlWallpaperService extends WallpaperService {

    public class GlEngine extends Engine {
        private HandlerThread myGlThread;
        private Handler myGlHandler;
        private GLSurfaceView.Renderer myRenderer;
        private int myEglContextClientVersion;
        private int myRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        private int myDebugFlags;

        public void setEglContextClientVersion(int version) {
            myEglContextClientVersion = version;
        }

        /** Starts the GL thread, as GLSurfaceView.setRenderer does. */
        public void setRenderer(GLSurfaceView.Renderer renderer) {
            myRenderer = renderer;
            myGlThread = new HandlerThread("GLThread");
            myGlThread.start();
            myGlHandler = new Handler(myGlThread.getLooper());
        }

        public void setRenderMode(int mode) {
            myRenderMode = mode;
        }

        public void setDebugFlags(int flags) {
            myDebugFlags = flags;
        }

        /** The GL thread's looper; null before setRenderer(). */
        public Looper getGlLooper() {
            return myGlThread == null ? null : myGlThread.getLooper();
        }

        /** Runs the work on the GL thread; dropped once the engine is destroyed. */
        public void queueEvent(Runnable runnable) {
            myGlHandler.post(runnable);
        }

        public void requestRender() {
            queueEvent(new Runnable() {
                public void run() {
                    myRenderer.onDrawFrame(null);
                }
            });
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            queueEvent(new Runnable() {
                public void run() {
                    myRenderer.onSurfaceCreated(null, null);
                }
            });
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
            super.onSurfaceChanged(holder, format, width, height);
            queueEvent(new Runnable() {
                public void run() {
                    myRenderer.onSurfaceChanged(null, width, height);
                }
            });
        }

        /** A shown wallpaper resumes rendering, a hidden one pauses it. */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) onResume();
            else onPause();
        }

        /** Rendering stops while paused; nothing is drawn here, so there is nothing to stop. */
        public void onPause() {
        }

        public void onResume() {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (myGlThread != null) myGlThread.quit();
        }
    }
}
