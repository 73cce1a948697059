/*
 * Turns one-pointer drags into translations applied to a target matrix, letting
 * MatrixEditor.adjustMatrix change or reject each step first. One pointer id is followed; when
 * that pointer lifts, tracking moves to another pointer and the last position is re-based so the
 * matrix does not jump. pause and resume let other gesture handling take over mid-gesture, with
 * resume re-reading the position from the event it is given. Up and cancel events clear all state.
 */
package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import yo.lib.skyeraser.core.editor.MatrixEditor;

public class TouchMoveHelper {
    private final MatrixEditor editor;
    private final Matrix targetMatrix;
    /**
     * Rebuilt on every move and replaced by the adjusted matrix whenever the editor returns one.
     */
    private Matrix dragMatrix = new Matrix();
    private float lastX;
    private float lastY;
    private float[] matrixValues = new float[9];
    private Point pointerUpPoint;
    private boolean active = false;
    /**
     * The value -1 means no pointer is tracked.
     */
    private int pointerId = -1;

    public TouchMoveHelper(Matrix targetMatrix, MatrixEditor editor) {
        this.targetMatrix = targetMatrix;
        this.editor = editor;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                active = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            case MotionEvent.ACTION_MOVE:
                // While paused, moves are ignored and reported as unhandled.
                if (!active) {
                    return false;
                }
                int pointerIndex = event.findPointerIndex(pointerId);
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // Delta from the last recorded position; for example, lastX 100 and a new x of 112
                // give dx 12.
                float dx = event.getX(pointerIndex) - lastX;
                float dy = event.getY(pointerIndex) - lastY;
                dragMatrix.reset();
                dragMatrix.postTranslate(dx, dy);
                Matrix adjustedMatrix = editor.adjustMatrix(dragMatrix);
                // A null result rejects the step and leaves the target matrix unchanged, yet lastX
                // and lastY still advance below, so the rejected delta is not applied later.
                if (adjustedMatrix != null) {
                    targetMatrix.postConcat(adjustedMatrix);
                    dragMatrix = adjustedMatrix;
                    adjustedMatrix.getValues(matrixValues);
                }
                lastX = x;
                lastY = y;
                return adjustedMatrix != null;
            case MotionEvent.ACTION_POINTER_UP:
                // Falls through into default, so a pointer-up is always reported as unhandled.
                handlePointerUp(event);
            default:
                return false;
        }
    }

    private void handlePointerUp(MotionEvent event) {
        // When the tracked pointer lifts, the other of the first two pointers takes over (index 1
        // if index 0 lifted, otherwise index 0). Otherwise the tracked pointer's position is
        // re-read, so the next move's delta starts from where it is now.
        int actionIndex = event.getActionIndex();
        if (event.getPointerId(actionIndex) == pointerId) {
            pointerUpPoint = new Point();
            pointerUpPoint.set((int)event.getX(actionIndex), (int)event.getY(actionIndex));
            pointerId = (actionIndex == 0) ? event.getPointerId(1) : event.getPointerId(0);
            int pointerIndex = event.findPointerIndex(pointerId);
            lastX = event.getX(pointerIndex);
            lastY = event.getY(pointerIndex);
            Logger.log("TouchMoveHelper", "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", pointerIndex, lastX, lastY);
            return;
        }
        int pointerIndex = event.findPointerIndex(pointerId);
        lastX = event.getX(pointerIndex);
        lastY = event.getY(pointerIndex);
    }

    /**
     * Re-bases the last position from a move event or handles a pointer-up before reactivating, so
     * the first drag after resuming does not include movement made while paused.
     */
    public void resume(MotionEvent event) {
        Logger.log("TouchMoveHelper", "resume: event=%s", event);
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(pointerId);
                lastX = event.getX(pointerIndex);
                lastY = event.getY(pointerIndex);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
               handlePointerUp(event);
               break;
        }
        active = true;
    }

    public void pause() {
        Logger.log("TouchMoveHelper", "pause");
        active = false;
    }

    public void reset() {
        active = false;
        lastX = 0.0f;
        lastY = 0.0f;
        pointerId = -1;
        pointerUpPoint = null;
    }

    public boolean isActive() {
        return active;
    }
}
