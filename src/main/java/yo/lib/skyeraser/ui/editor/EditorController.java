/*
 * Forwards editor actions to a ColorKiller and hands its result bitmap back to a DrawingView.
 * loadBitmap takes the result bitmap from its argument and the source bitmap from the view's
 * current photo. showResult later pushes whatever result the ColorKiller holds into the view.
 */
package yo.lib.skyeraser.ui.editor;

import android.graphics.Bitmap;
import android.graphics.Point;

import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.cv.ColorKiller;

public class EditorController {
    private ColorKiller colorKiller;
    private DrawingView drawingView;

    public EditorController(ColorKiller colorKiller, DrawingView drawingView) {
        this.colorKiller = colorKiller;
        this.drawingView = drawingView;
    }

    public void onTouchAt(float x, float y) {
        if (!colorKiller.eraseAt(x, y)) {
        }
    }

    public void loadBitmap(Bitmap bitmap) {
        colorKiller.setResultBitmap(bitmap);
        colorKiller.setSourceBitmap(drawingView.getPhoto());
    }

    /**
     * Result and source are set through loadBitmap first, and only then the overlay.
     */
    public void loadBitmaps(Bitmap bitmap, Bitmap overlay) {
        loadBitmap(bitmap);
        colorKiller.setOverlayBitmap(overlay);
    }

    public void showResult() {
        drawingView.applyColorKillResult(colorKiller.getResultBitmap());
    }

    public void setReferenceColor(int color) {
        colorKiller.setReferenceColor(color);
    }

    public void applyPoint(Point point) {
        colorKiller.floodErase(point);
    }

    /**
     * Only the overlay is recycled here; the result and source bitmaps stay set on the
     * ColorKiller.
     */
    public void resetEditor() {
        colorKiller.recycleOverlay();
    }
}
