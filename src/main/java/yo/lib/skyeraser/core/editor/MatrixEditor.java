/*
 * Keeps the one matrix that maps the downsampled preview photo into the view, and each setter
 * rebuilds it. The frame is the undisclosed size centred in the view, or the whole view before
 * that size is set. Every matrix is clamped to a scale between just covering the frame and eight
 * times that, with no gap inside the frame. Touch code asks adjustMatrix for an allowed delta and
 * applies it itself.
 */
package yo.lib.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import rs.lib.geom.Size;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Owns the preview photo -> view matrix of the crop editor. The undisclosed area (the screen frame
 * of the HUD, centred in the view) must stay covered by the photo; pivot and sizes are reported in
 * full-resolution photo pixels (preview pixels times the real sample size).
 */
public class MatrixEditor {
    private static final float MAX_ZOOM = 8f;

    private final View view;
    private final Matrix matrix = new Matrix();
    private int viewWidth;
    private int viewHeight;
    private int photoWidth;
    private int photoHeight;
    private Size undisclosedSize;
    /**
     * Preview pixels times this give full-resolution pixels; values under 1 are stored as 1, so
     * dividing by it never divides by zero.
     */
    private int realPhotoSampleSize = 1;
    private LandscapeInfo.OrientationInfo orientationInfo;

    public MatrixEditor(View view) {
        this.view = view;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateMatrix();
    }

    public void setPhotoSize(int width, int height) {
        photoWidth = width;
        photoHeight = height;
        updateMatrix();
    }

    public void setUndisclosedSize(Size size) {
        undisclosedSize = size;
        updateMatrix();
    }

    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        this.realPhotoSampleSize = Math.max(1, realPhotoSampleSize);
        updateMatrix();
    }

    /**
     * null goes back to the default: the photo just covers the frame, centred.
     */
    public void setOrientationInfo(LandscapeInfo.OrientationInfo info) {
        orientationInfo = info;
        updateMatrix();
    }

    public boolean isTouchLocked() {
        // Touches wait until both the frame size and the photo width have been set.
        return undisclosedSize == null || photoWidth == 0;
    }

    public int getMargin() {
        return Math.round(8 * view.getResources().getDisplayMetrics().density);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * The undisclosed area in view coordinates.
     */
    public Rect getCropRect() {
        RectF frame = getFrame();
        return new Rect(Math.round(frame.left), Math.round(frame.top), Math.round(frame.right), Math.round(frame.bottom));
    }

    public float convertToPhotoSize(float viewSize) {
        // Example: 100 view pixels at scale 0.5 with sample size 2 cover 100 / 0.5 * 2 = 400
        // full-resolution pixels.
        return viewSize / getScale() * realPhotoSampleSize;
    }

    /**
     * The photo point under the centre of the undisclosed area.
     */
    public PointF getPhotoPivot() {
        RectF frame = getFrame();
        float[] point = {frame.centerX(), frame.centerY()};
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(point);
        return new PointF(point[0] * realPhotoSampleSize, point[1] * realPhotoSampleSize);
    }

    /**
     * View pixels per full-resolution photo pixel.
     */
    public float getPhotoScale() {
        return getScale() / realPhotoSampleSize;
    }

    /**
     * Returns the delta to post-concatenate to the matrix so that the result stays within the zoom
     * limits and keeps the frame covered, or null when nothing would change.
     */
    public Matrix adjustMatrix(Matrix delta) {
        Matrix candidate = new Matrix(matrix);
        candidate.postConcat(delta);
        clamp(candidate);
        // Matrix.equals compares values, so a clamp that undoes the whole gesture yields null and
        // no redraw.
        if (candidate.equals(matrix)) return null;
        Matrix result = new Matrix();
        // The result is the inverse of the matrix followed by the candidate, so
        // matrix.postConcat(result) gives exactly the candidate.
        matrix.invert(result);
        result.postConcat(candidate);
        return result;
    }

    public void invalidate() {
        view.invalidate();
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getFrame() {
        float w = undisclosedSize != null ? undisclosedSize.width : viewWidth;
        float h = undisclosedSize != null ? undisclosedSize.height : viewHeight;
        return new RectF((viewWidth - w) / 2, (viewHeight - h) / 2, (viewWidth + w) / 2, (viewHeight + h) / 2);
    }

    private float getMinScale() {
        RectF frame = getFrame();
        // The larger ratio covers both sides: a 300x500 frame over a 600x800 photo gives max(0.5,
        // 0.625) = 0.625, so the height just fits and the width spans 375.
        return Math.max(frame.width() / photoWidth, frame.height() / photoHeight);
    }

    private void updateMatrix() {
        matrix.reset();
        // While any size is zero the matrix stays identity, which also keeps getMinScale from
        // dividing by zero.
        if (photoWidth == 0 || photoHeight == 0 || viewWidth == 0 || viewHeight == 0) return;
        RectF frame = getFrame();
        LandscapeInfo.OrientationInfo info = orientationInfo;
        float scale = getMinScale();
        float pivotX = photoWidth / 2f, pivotY = photoHeight / 2f;
        if (info != null && info.getPivot() != null && info.getUndisclosedSize() != null && info.getUndisclosedSize().width > 0) {
            // A saved crop's full-resolution width, turned into preview pixels, is fitted to the
            // frame width: 1200 at sample size 2 is 600, so a 300-wide frame gives scale 0.5.
            scale = frame.width() / (info.getUndisclosedSize().width / realPhotoSampleSize);
            pivotX = info.getPivot().x / realPhotoSampleSize;
            pivotY = info.getPivot().y / realPhotoSampleSize;
        }
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - pivotX * scale, frame.centerY() - pivotY * scale);
        clamp(matrix);
        invalidate();
    }

    private void clamp(Matrix m) {
        if (photoWidth == 0 || photoHeight == 0) return;
        RectF frame = getFrame();
        float[] values = new float[9];
        m.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float minScale = getMinScale();
        // The scale is clamped first, about the frame centre, so the edge test below sees the
        // final size.
        float clamped = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale));
        if (clamped != scale) {
            m.postScale(clamped / scale, clamped / scale, frame.centerX(), frame.centerY());
        }
        RectF rect = new RectF(0, 0, photoWidth, photoHeight);
        m.mapRect(rect);
        // The scale is at least the minimum, so the photo is never smaller than the frame and at
        // most one edge per axis can leave a gap, which one shift closes.
        float dx = rect.left > frame.left ? frame.left - rect.left : (rect.right < frame.right ? frame.right - rect.right : 0);
        float dy = rect.top > frame.top ? frame.top - rect.top : (rect.bottom < frame.bottom ? frame.bottom - rect.bottom : 0);
        m.postTranslate(dx, dy);
    }
}
