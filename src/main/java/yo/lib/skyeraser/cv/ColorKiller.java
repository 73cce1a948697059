/*
 * Marks pixels of a source bitmap that resemble a picked color by writing a fixed mask color into
 * a result bitmap. It can do this through the native routine at one point (eraseAt) or through the
 * Java flood fill in PixelFiller (floodErase). Callers supply the source, result and overlay
 * bitmaps, then a reference color. The HSV bounds of that color are sent to the native side and
 * shared with PixelFiller. Threshold setters forward each change to native code at once, and
 * overlay pixels are kept out of the result in both paths.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.IntRange;

public class ColorKiller {

    public static final int[] defaultHsvRange;
    private static final String tag;

    static {
        // Binds the native methods below; if the library cannot be loaded, class initialization
        // fails with UnsatisfiedLinkError and no instance can be made.
        System.loadLibrary("hsv");
        defaultHsvRange = new int[]{40, 10, 10};
        tag = ColorKiller.class.getCanonicalName();
    }

    private final int maskColor;
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private Bitmap overlayBitmap;

    float hueRange = 15;
    float saturationRange = 0.80f;
    float valueRange = 0.80f;
    private float hueThreshold = 70;
    private float saturationThreshold = 0.15f;
    private float valueThreshold = 70;
    private int compositeThreshold = 50;
    /**
     * Built from the composite threshold, but its HSV bounds stay null until setReferenceColor
     * runs.
     */
    private HsvThresholds thresholds = new HsvThresholds(compositeThreshold);

    public ColorKiller(int maskColor) {
        this.maskColor = maskColor;
        refreshThresholds();
    }

    public int getCompositeThreshold() {
        return compositeThreshold;
    }

    /**
     * Sets the native composite value first, then replaces the thresholds and sends their levels
     * to native code. The new instance has no bounds, so setReferenceColor must run again before
     * floodErase. Example: 50 gives a scaled level of 63.75.
     */
    public void setCompositeThreshold(@IntRange(from = 0, to = 0xFF) int newCompositeThreshold) {
        compositeThreshold = newCompositeThreshold;
        updateCompositeThreshold(compositeThreshold);
        thresholds = new HsvThresholds(compositeThreshold);
        updateThresholdValues(thresholds.getBaseLevel(), thresholds.getBlendAmount(),
                thresholds.getScaledLevel());
        // PixelFiller holds thresholds in a static field, so the instance most recently set by any
        // ColorKiller is the one every flood fill uses.
        PixelFiller.setThresholds(thresholds);
    }

    private native void processHsv(Bitmap source, Bitmap output, Bitmap overlay, int x, int y,
                                   int color);
    private native void updateHSVThresholds(float minH, float maxH, float minS,
                                            float maxS, float minV, float maxV);
    private native void updateThresholdValues(float baseLevel, float blendAmount, float scaledLevel);
    private native void updateCompositeThreshold(int compositeThreshold);

    public boolean eraseAt(float x, float y) {
        // Returns false and does nothing when no source is set or the point lies outside it;
        // resultBitmap must already be set, since its size is read.
        if (sourceBitmap == null)
            return false;

        final int h = sourceBitmap.getHeight();
        final int w = sourceBitmap.getWidth();

        // The cast truncates toward zero, so x = -0.5 becomes 0 and passes the bounds check, while
        // x = -1.2 becomes -1 and is rejected.
        final int pixelX = (int) x, pixelY = (int) y;

        if (pixelY < 0 || pixelY >= h || pixelX < 0 || pixelX >= w)
            return false;

        processHsv(sourceBitmap, resultBitmap, null, pixelX, pixelY, maskColor);

        // create a fresh result bitmap
        resultBitmap = Bitmap.createBitmap(resultBitmap.getWidth(),
                resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        processHsv(sourceBitmap, resultBitmap, null, pixelX, pixelY, maskColor);

        // cut the overlay out of the result
        if (overlayBitmap != null) {
            final Canvas canvas = new Canvas(resultBitmap);
            Paint pMask = new Paint();
            // DST_OUT clears result pixels where the overlay is opaque and fades them where it is
            // partly transparent.
            pMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(overlayBitmap, 0, 0, pMask);
        }

        return true;
    }

    /**
     * Needs result, source and overlay bitmaps, since floodFill reads all three, and a reference
     * color set after the last setCompositeThreshold; the result becomes a new bitmap of the old
     * one's size.
     */
    public void floodErase(Point point) {
        this.resultBitmap = Bitmap.createBitmap(resultBitmap.getWidth(),
                resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        PixelFiller.floodFill(point, sourceBitmap, resultBitmap, overlayBitmap, maskColor);
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public void setResultBitmap(Bitmap bitmap) {
        resultBitmap = bitmap;
    }

    private void refreshThresholds() {
        updateThresholdValues(getHueThreshold(), getSaturationThreshold(), getValueThreshold());
    }

    public float getHueThreshold() {
        return hueThreshold;
    }

    public void setHueThreshold(float hueThreshold) {
        this.hueThreshold = hueThreshold;
        refreshThresholds();
    }

    public float getSaturationThreshold() {
        return saturationThreshold;
    }

    public void setSaturationThreshold(float saturationThreshold) {
        this.saturationThreshold = saturationThreshold;
        refreshThresholds();
    }

    public float getValueThreshold() {
        return valueThreshold;
    }

    public void setValueThreshold(float valueThreshold) {
        this.valueThreshold = valueThreshold;
        refreshThresholds();
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    /**
     * Recomputes the bounds, shares them with PixelFiller, then sends the min and max of hue,
     * saturation and value to native code as six floats.
     */
    public void setReferenceColor(int referenceColor) {
        thresholds.setReferenceColor(referenceColor);
        PixelFiller.setThresholds(thresholds);

        float minH = thresholds.getMinHsv()[0], maxH = thresholds.getMaxHsv()[0];
        float minS = thresholds.getMinHsv()[1], maxS = thresholds.getMaxHsv()[1];
        float minV = thresholds.getMinHsv()[2], maxV = thresholds.getMaxHsv()[2];

        updateHSVThresholds(minH, maxH, minS, maxS, minV, maxV);
    }

    public void recycleOverlay() {
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    public void recycleAll() {
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        recycleOverlay();
    }
}
