/*
 * Records color-eraser stamps as one command in a chain. Each addPoint stores a position and its
 * own copy of a mask under the next sequential key. render takes the previous command's bitmap and
 * draws every stored mask onto it, shifted up and left by offset. The constructor passes no
 * previous command, so one must be set before render; with none, render returns null.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.util.SparseIntArray;

import yo.lib.skyeraser.core.ResultCode;
import yo.lib.skyeraser.util.Logger;

/**
 * Represents color eraser action as command
 */
public class ColorEraseCommand extends Command {

    /**
     * Subtracted from both coordinates when drawing, e.g. with offset 20 a mask added at (100, 60)
     * is drawn with its top-left corner at (80, 40).
     */
    private int offset;

    private Bitmap baseBitmap;

    /**
     * Parallel arrays keyed 0, 1, 2… by addPoint, so key i in xCoords, yCoords and masks describes
     * the same stamp.
     */
    private SparseIntArray xCoords = new SparseIntArray();
    private SparseIntArray yCoords = new SparseIntArray();

    private SparseArray<Bitmap> masks = new SparseArray<>();

    public ColorEraseCommand() {
        super(null);
    }

    @Override
    public Bitmap render() {
        Bitmap bitmap = null;
        if (getPrevious() != null) {
            if (getPrevious() != null) {
                bitmap = getPrevious().render();
            }
            Canvas canvas = new Canvas();
            // Masks are drawn straight into the bitmap the previous command returns; no copy is
            // made first.
            canvas.setBitmap(bitmap);
            Logger.debug("SkyColorEraseCommand", "getResult: xSize=%d, ySize=%d, maskSize=%d",
                    xCoords.size(), yCoords.size(), masks.size());
            // Stops at the shortest of the three arrays, and a null mask at a key is skipped.
            for (int i = 0; i < xCoords.size(); i++) {
                int x = xCoords.get(i);
                if (i >= yCoords.size()) break;
                int y = yCoords.get(i);
                if (i >= masks.size()) break;
                Bitmap mask = masks.get(i);
                if (mask != null) {
                    canvas.drawBitmap(mask, x - offset, y - offset, null);
                }
            }
        }
        return bitmap;
    }

    @Override
    public ResultCode getStatus() {
        return ResultCode.OK;
    }

    @Override
    public void recycle() {
        super.recycle();
        if (baseBitmap != null) {
            baseBitmap.recycle();
        }
        // Keys run 0 to size-1, so get(index) reaches every stored mask copy.
        for (int index = 0; index < masks.size(); index++) {
            masks.get(index).recycle();
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void addPoint(int x, int y, Bitmap mask) {
        Logger.debug("SkyColorEraseCommand", "addPoint: x=%d, y=%d", x, y);
        xCoords.append(xCoords.size(), x);
        yCoords.append(yCoords.size(), y);
        // Keeps its own immutable ARGB_8888 copy, so the caller may reuse or recycle the passed
        // mask; recycle() recycles these copies.
        masks.append(masks.size(), mask.copy(Bitmap.Config.ARGB_8888, false));
    }


}
