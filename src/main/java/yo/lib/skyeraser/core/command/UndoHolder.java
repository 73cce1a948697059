package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;

import yo.lib.skyeraser.core.ResultCode;

/**
 * Stores paths, their paints and bitmaps and allows undoing that changes
 */
public interface UndoHolder {

    /**
     * @return stack height
     */
    int size();

    /**
     * Save path and its parameters.
     *
     * @param path  path without applied offset.
     */
    void savePath(Path path, Paint paint, Paint highlight, int offsetY, int offsetX);

    /**
     * Saves initial photo bitmap.
     */
    void saveInitialBitmap(Bitmap bitmap);

    /**
     * Saves arbitrary command on stack
     */
    void saveCommand(Command command);

    /**
     * Perform undo operation of command on stack
     *
     * @return result code
     */
    ResultCode undo();

    /**
     * @return true if it's not possible to undo. It's actually more like isEmpty.
     */
    boolean isEmpty();

    /**
     * Save color filled bitmap to command stack.
     */
    void commitColorKill(Bitmap bitmap);

    /**
     * Renders the top command; the result is cached until the command stack changes.
     *
     * @return red bitmap
     */
    Bitmap getRedBitmap();

    /**
     * @param bitmap sets cached red bitmap value and replaces initial bitmap(=> clears history).
     */
    void setRedBitmap(Bitmap bitmap);

    /**
     * Recycles all bitmaps created under the UndoHolder
     */
    void recycleBitmaps();

}
