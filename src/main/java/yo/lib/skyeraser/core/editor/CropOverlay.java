/*
 * Draws the photo through the MatrixEditor's matrix and edits that matrix from touches. Pinches
 * become a scale about the fingers' focus, which the editor clamps first; other events go to a
 * TouchMoveHelper built on the same matrix and editor. Each accepted change invalidates the
 * editor's view and then tells the listener, if one is set.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import yo.lib.skyeraser.util.TouchMoveHelper;

/**
 * Draws the photo under the editor's matrix and turns drags and pinches into matrix changes.
 */
public class CropOverlay {
    private final MatrixEditor editor;
    private final Bitmap photo;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final TouchMoveHelper moveHelper;
    private final ScaleGestureDetector scaleDetector;
    private boolean scaling = false;
    private Listener listener;

    public CropOverlay(Context context, MatrixEditor editor, Bitmap photo) {
        this.editor = editor;
        this.photo = photo;
        // The helper gets the very Matrix object that getMatrix returns, so its moves and the
        // pinch changes land in one matrix.
        moveHelper = new TouchMoveHelper(editor.getMatrix(), editor);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Matrix delta = new Matrix();
                delta.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                // The editor returns the delta that keeps the zoom limits and frame coverage, or
                // null when the clamped result equals the current matrix, in which case nothing is
                // redrawn.
                Matrix adjusted = CropOverlay.this.editor.adjustMatrix(delta);
                if (adjusted != null) {
                    CropOverlay.this.editor.getMatrix().postConcat(adjusted);
                    onChanged();
                }
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void draw(Canvas canvas) {
        if (!photo.isRecycled()) {
            canvas.drawBitmap(photo, editor.getMatrix(), paint);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress()) {
            // The drag waits while pinching and is re-based on the first event after it.
            moveHelper.pause();
            scaling = true;
            return true;
        }
        if (scaling) {
            scaling = false;
            // A fresh ACTION_DOWN starts a drag of its own, so only an event from a finger left
            // over from the pinch is used to resume.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                moveHelper.resume(event);
            }
        }
        if (moveHelper.onTouchEvent(event)) {
            onChanged();
        }
        return true;
    }

    private void onChanged() {
        editor.invalidate();
        if (listener != null) {
            listener.onGeometryChanged();
        }
    }

    public interface Listener {
        void onGeometryChanged();
    }
}
