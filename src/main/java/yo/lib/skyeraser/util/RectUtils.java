/*
 * Static geometry helpers that write their results into the RectF or Matrix passed in.
 */
package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public final class RectUtils {
    // Grows rect, keeping its aspect ratio, until it covers bounds, then moves it so that bounds lie inside it.
    public static void fitInside(RectF rect, RectF bounds) {
        // A negative inset grows the rectangle. For example, a 100x50 rect against 200x100 bounds
        // has an aspect of 2 and dw of -100, so inset(-50, -25) makes it 200x100 around the same
        // centre.
        float aspectRatio = rect.width() / rect.height();
        if (rect.width() < bounds.width()) {
            float dw = rect.width() - bounds.width();
            rect.inset(dw / 2.0f, (dw / aspectRatio) / 2.0f);
        }
        if (rect.height() < bounds.height()) {
            float dh = rect.height() - bounds.height();
            rect.inset((dh * aspectRatio) / 2.0f, dh / 2.0f);
        }
        // The rectangle is shifted only when it already covers the bounds in both directions, so
        // that each edge of bounds falls inside it.
        if (rect.width() >= bounds.width() && rect.height() >= bounds.height()) {
            if (rect.left > bounds.left) {
                rect.offsetTo(bounds.left, rect.top);
            }
            if (rect.top > bounds.top) {
                rect.offsetTo(rect.left, bounds.top);
            }
            if (rect.right < bounds.right) {
                rect.offset(bounds.right - rect.right, 0.0f);
            }
            if (rect.bottom < bounds.bottom) {
                rect.offset(0.0f, bounds.bottom - rect.bottom);
            }
        }
    }

    /**
     * Linear blend per edge: fraction 0 gives from, 1 gives to, and 0.5 gives the midpoint.
     */
    public static void interpolateRect(RectF out, float fraction, RectF from, RectF to) {
        out.left = (fraction * to.left) + (from.left * (1.0f - fraction));
        out.top = (fraction * to.top) + (from.top * (1.0f - fraction));
        out.right = (fraction * to.right) + (from.right * (1.0f - fraction));
        out.bottom = (to.bottom * fraction) + (from.bottom * (1.0f - fraction));
    }

    /**
     * Scales uniformly by the width ratio alone and aligns the bottom edges. For example, with
     * width 100, height 50 and a destination 200 wide, 300 high at top 0, the scale is 2 and the Y
     * translation is 0 + 300 - 100 = 200, so the content's bottom lands at 300.
     */
    public static void fitMatrixToRect(int width, int height, Rect destinationRect, Matrix outMatrix) {
        float xScale = destinationRect.width() / ((float) width);
        float xTranslation = destinationRect.left;
        float yTranslation = destinationRect.top + destinationRect.height() - height * xScale;
        outMatrix.postScale(xScale, xScale);
        outMatrix.postTranslate(xTranslation, yTranslation);
    }
}
