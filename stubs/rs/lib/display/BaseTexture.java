// Stand-in for the engine's GL texture: keeps a copy of the bitmap it is given (the caller may recycle its own).
package rs.lib.display;

import android.graphics.Bitmap;

import rs.lib.thread.ThreadController;

public class BaseTexture {
    private final ThreadController myThreadController;
    private Bitmap myBitmap;

    /** The controller of the renderer's thread the texture belongs to. */
    public BaseTexture(ThreadController threadController) {
        myThreadController = threadController;
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    public void setBitmap(Bitmap bitmap) {
        myBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Null until a bitmap is set. */
    public Bitmap getBitmap() {
        return myBitmap;
    }
}
