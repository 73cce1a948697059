/*
 * Draws a round magnifier patch of a source bitmap centred on the touch point. Each draw renders
 * the patch into one reused square mask bitmap by filling a white circle, drawing the scaled
 * source over it with SRC_IN so only source pixels inside the circle remain, and then outlining
 * the circle. The patch is drawn through the matrix set by setTransform, with an optional
 * crosshair at its centre. The setters only store state; nothing is rendered until draw, and after
 * releaseBitmap draw does nothing.
 */
package yo.lib.skyeraser.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import rs.lib.Screen;

public class BrushDrawable extends Drawable {
    private Bitmap sourceBitmap;
    private float touchX;
    private float touchY;
    private final Paint paint;
    private final Paint maskPaint;
    private final Paint fillPaint;
    private final Canvas maskCanvas;
    private Bitmap maskBitmap;
    private final Paint crosshairPaint;
    /**
     * Side of the square mask in pixels: a fifth of Screen.getSize(), so 1000 gives 200.
     */
    private final int size;
    private Matrix matrix;
    /**
     * Filled by setMatrix; only the first entry, the x scale, is read, in renderBrush.
     */
    private float[] matrixValues;
    private int offsetX;
    private int offsetY;
    private int offset;
    private Matrix transform;
    private Rect clipRect;
    private boolean crosshairVisible;
    private final Matrix tmpMatrix;

    public BrushDrawable() {
        this.matrixValues = new float[9];
        this.size = Screen.getSize() / 5;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStrokeWidth(1.0f);
        this.fillPaint.setColor(Color.WHITE);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.crosshairPaint = new Paint();
        this.crosshairPaint.setAntiAlias(false);
        this.crosshairPaint.setColor(Color.BLACK);
        this.crosshairPaint.setStyle(Paint.Style.STROKE);
        this.maskPaint = new Paint();
        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setDither(true);
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.tmpMatrix = new Matrix();
        this.maskBitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
        this.maskCanvas = new Canvas(this.maskBitmap);
    }

    /**
     * Frees the mask; renderBrush then returns null, so draw does nothing from then on, because
     * the mask is never created again.
     */
    public void releaseBitmap() {
        if (this.maskBitmap != null) {
            this.maskBitmap.recycle();
            this.maskBitmap = null;
        }
    }

    /**
     * Rebuilds the mask from the current touch point on every call; the source bitmap must be set
     * first, since its width is read.
     */
    public void draw(Canvas canvas) {
        Bitmap brush = renderBrush(this.sourceBitmap);
        if (brush != null) {
            drawBrushAt(canvas, this.offset, this.offset, brush);
        }
    }

    private void drawBrushAt(Canvas canvas, float left, float top, Bitmap brush) {
        // save and restore keep the transform from leaking into the caller's later drawing.
        canvas.save();
        canvas.concat(this.transform);
        canvas.drawBitmap(brush, left, top, null);
        if (this.crosshairVisible) {
            int centerX = (int) ((brush.getWidth() / 2) + left);
            int centerY = (int) ((brush.getHeight() / 2) + top);
            int halfLength = this.size / 10;
            canvas.drawLine(centerX, centerY - halfLength, centerX, centerY + halfLength, this.crosshairPaint);
            canvas.drawLine(centerX - halfLength, centerY, centerX + halfLength, centerY, this.crosshairPaint);
        }
        canvas.restore();
    }

    // Renders the part of the bitmap around the touch point into a circular mask.
    private Bitmap renderBrush(Bitmap bitmap) {
        if (this.maskBitmap == null) {
            return null;
        }
        // The mask is reused between draws, so the previous patch must be cleared before the
        // circle is filled again.
        this.maskBitmap.eraseColor(Color.TRANSPARENT);
        float radius = this.size / 2.0f;
        this.maskCanvas.drawCircle(radius, radius, radius, this.fillPaint);
        // Zoom factor: the bitmap's width over the mask side, plus the x scale from setMatrix,
        // applied about the mask centre. A 1000 px wide bitmap, a 200 px mask and an x scale of 1
        // give 5 + 1 = 6.
        float scale = (float) bitmap.getWidth() / this.size;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(this.matrixValues[0] + scale, this.matrixValues[0] + scale, this.size / 2, this.size / 2);
        float tX = this.touchX - this.offsetX;
        this.maskCanvas.save();
        this.maskCanvas.concat(scaleMatrix);
        // Puts the touch point, less the offset, at the mask centre. With touchX 300, offsetX 50
        // and radius 100, the bitmap is drawn at x -150.
        this.maskCanvas.drawBitmap(bitmap, -(tX - radius), -(this.touchY - this.offsetY - radius), this.maskPaint);
        this.maskCanvas.restore();
        // Outlines the circle with the crosshair paint, so setStrokeWidth sets the width of both
        // the ring and the crosshair.
        this.maskCanvas.drawCircle(radius, radius, radius, this.crosshairPaint);
        return this.maskBitmap;
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * Pixels outside the circle stay transparent.
     */
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public void setTouchPosition(float touchX, float touchY) {
        this.touchX = touchX;
        this.touchY = touchY;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.crosshairPaint.setStrokeWidth(strokeWidth);
    }

    public void setTransform(Matrix matrix) {
        this.transform = matrix;
    }

    public void setClipRect(Rect rect) {
        this.clipRect = rect;
    }

    public void setCrosshairVisible(boolean visible) {
        this.crosshairVisible = visible;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        matrix.getValues(this.matrixValues);
    }
}
