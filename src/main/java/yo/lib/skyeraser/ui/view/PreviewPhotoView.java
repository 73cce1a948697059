package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo fitted into the view and, once a HorizonLevelListener is set, a horizon line the
 * user drags up and down. The level is kept in photo bitmap pixels.
 */
public class PreviewPhotoView extends View {
    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float level);
    }

    public interface ResizeListener {
        /**
         * The photo has been placed for the current view size.
         */
        void onSetupComplete();
    }

    private Bitmap photo;
    private final Matrix photoMatrix = new Matrix();
    private final RectF photoRect = new RectF();
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private float horizonLevel;
    private int maxHorizonThreshold;
    private boolean changes;
    private boolean setupPending;
    private float downY;
    private float downThumbY;
    private HorizonLevelListener horizonLevelListener;
    private ResizeListener resizeListener;

    public PreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(0xFF03A9F4);
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        setupPhoto();
        requestLayout();
        invalidate();
    }

    /**
     * Maps photo bitmap pixels to view coordinates.
     */
    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    /**
     * The photo's bounds in view coordinates.
     */
    public RectF getPhotoRect() {
        return photoRect;
    }

    /**
     * The horizon line's y in view coordinates.
     */
    public float getThumbVerticalPosition() {
        return photoRect.top + horizonLevel * getPhotoScale();
    }

    /**
     * Dragging stops at this view y, so the line stays below whatever covers the top of the view.
     */
    public void setMaxHorizonThreshold(int y) {
        maxHorizonThreshold = y;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(float level) {
        horizonLevel = level;
        invalidate();
    }

    /**
     * True once the user has moved the horizon.
     */
    public boolean hasChanges() {
        return changes;
    }

    public void setHorizonLevelListener(HorizonLevelListener listener) {
        horizonLevelListener = listener;
        invalidate();
    }

    public void setResizeListener(ResizeListener listener) {
        resizeListener = listener;
    }

    public void setColorFilter(ColorFilter filter) {
        photoPaint.setColorFilter(filter);
        invalidate();
    }

    private float getPhotoScale() {
        return photo == null ? 1 : photoRect.height() / photo.getHeight();
    }

    private void setupPhoto() {
        if (photo == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        photoRect.set(0, 0, photo.getWidth(), photo.getHeight());
        RectF bounds = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        photoMatrix.setRectToRect(photoRect, bounds, Matrix.ScaleToFit.CENTER);
        photoMatrix.mapRect(photoRect);
        setupPending = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setupPhoto();
    }

    /**
     * The listener hears of a new placement after layout, so one set right after setPhoto is told
     * too.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (setupPending) {
            setupPending = false;
            if (resizeListener != null) {
                resizeListener.onSetupComplete();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (photo == null || photo.isRecycled()) {
            return;
        }
        canvas.drawBitmap(photo, photoMatrix, photoPaint);
        if (horizonLevelListener != null) {
            float y = getThumbVerticalPosition();
            canvas.drawLine(photoRect.left, y, photoRect.right, y, linePaint);
            canvas.drawCircle(photoRect.right - thumbRadius, y, thumbRadius, thumbPaint);
        }
    }

    /**
     * Only the horizon editor takes touches; otherwise they go on to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (horizonLevelListener == null || photo == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downThumbY = getThumbVerticalPosition();
                return true;
            case MotionEvent.ACTION_MOVE:
                float top = Math.max(photoRect.top, maxHorizonThreshold);
                float y = Math.min(Math.max(downThumbY + event.getY() - downY, top), photoRect.bottom);
                horizonLevel = (y - photoRect.top) / getPhotoScale();
                changes = true;
                invalidate();
                horizonLevelListener.onHorizonLevelChanged(horizonLevel);
                return true;
        }
        return true;
    }
}
