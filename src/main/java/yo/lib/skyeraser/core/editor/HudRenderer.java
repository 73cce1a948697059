package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import rs.lib.geom.Size;

/**
 * Draws the HUD (the app's screen with the parts its UI covers) over the crop editor. The screen
 * frame is the largest rect of the HUD's proportions that fits the view inside the margin,
 * centred; the photo area outside it is dimmed.
 */
public class HudRenderer {
    private final Rect frame;
    private final Rect viewBounds;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private Bitmap hud;

    public HudRenderer(Context context, MatrixEditor editor, int orientation, Bitmap hud, Rect viewBounds) {
        this.hud = hud;
        this.viewBounds = new Rect(viewBounds);
        dimPaint.setColor(0x99000000);
        float aspect;
        if (hud != null) {
            aspect = (float) hud.getWidth() / hud.getHeight();
        } else {
            aspect = orientation == Configuration.ORIENTATION_LANDSCAPE ? 16f / 9f : 9f / 16f;
        }
        int margin = editor.getMargin();
        Rect area = new Rect(viewBounds);
        area.inset(margin, margin);
        int w = area.width();
        int h = Math.round(w / aspect);
        if (h > area.height()) {
            h = area.height();
            w = Math.round(h * aspect);
        }
        w = Math.max(0, w);
        h = Math.max(0, h);
        int left = area.centerX() - w / 2;
        int top = area.centerY() - h / 2;
        frame = new Rect(left, top, left + w, top + h);
    }

    /**
     * A new object each time, in view pixels.
     */
    public Size computeUndisclosedSize() {
        Size size = new Size();
        size.width = frame.width();
        size.height = frame.height();
        return size;
    }

    public Rect getPreviewFrameRect() {
        return new Rect(frame);
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(viewBounds.left, viewBounds.top, viewBounds.right, frame.top, dimPaint);
        canvas.drawRect(viewBounds.left, frame.bottom, viewBounds.right, viewBounds.bottom, dimPaint);
        canvas.drawRect(viewBounds.left, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, viewBounds.right, frame.bottom, dimPaint);
        if (hud != null && !hud.isRecycled()) {
            canvas.drawBitmap(hud, null, frame, paint);
        }
    }

    public void release() {
        if (hud != null) {
            hud.recycle();
            hud = null;
        }
    }
}
