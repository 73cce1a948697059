// Stand-in for the engine's display stage: hit tests images; images sit at the origin unscaled, nothing is drawn.
package rs.lib.display;

import android.graphics.Bitmap;

public class Stage extends DisplayObject {
    public static abstract class ImageHitCallback {
        public abstract void process(Image image, int x, int y);
    }

    /** Calls back for every loaded image under the container that covers the stage point. */
    public void hitTestImages(DisplayObject dob, float x, float y, ImageHitCallback callback) {
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
                hitTestImages(child, x, y, callback);
            }
        } else if (dob instanceof Image) {
            Bitmap bitmap = ((Image) dob).texture.getBitmap();
            if (bitmap != null && x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
                callback.process((Image) dob, (int) x, (int) y);
            }
        }
    }
}
