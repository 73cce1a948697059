/*
 * Keeps undo history as a linked chain of commands reached from topCommand, where each command
 * renders by asking its previous one and adding its own change. Every save wraps its input in a
 * command linked to the current top, and appendCommand makes that command the new top and drops
 * the cached render. getRedBitmap renders lazily and caches the result until the next append or
 * undo. Undo pops the top only when its status is OK.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;

import yo.lib.skyeraser.core.ResultCode;
import yo.lib.skyeraser.util.Logger;

public class UndoHolderImpl implements UndoHolder {

    /**
     * Gates only the memory log line; the heap figures are still computed on every call.
     */
    public static boolean loggingEnabled = false;

    @Nullable
    private Command topCommand = null;
    @Nullable
    private Bitmap cachedRedBitmap = null;

    @Override
    public int size() {
        return topCommand == null ? 0 : topCommand.getDepth();
    }

    @Override
    public ResultCode undo() {
        Logger.debug("UNDO_HOLDER_NEW", "undo: size=%d (before undo)", size());

        ResultCode resultCode;
        // An empty holder reports OK and changes nothing.
        if (topCommand == null) {
            resultCode = ResultCode.OK;
        } else {
            resultCode = topCommand.getStatus();
            // Any status other than OK leaves the top and the cache untouched and is returned as
            // the reason. For example, an InitBitmapCommand still holding NOTHING is never popped.
            switch (resultCode) {
                case OK:
                    // The popped command leaves the chain without being recycled.
                    topCommand = topCommand.getPrevious();
                    recycleCachedBitmap();
            }
            //debug purposes
            logMemoryConsumption();
        }
        return resultCode;
    }

    @Override
    public boolean isEmpty() {
        // A lone command, such as the initial bitmap, counts as empty, so the UI treats the base
        // image as not undoable.
        return topCommand == null || topCommand.getPrevious() == null;
    }

    @Override
    public void savePath(Path path, Paint paint, Paint highlightPaint, int offsetY, int offsetX) {
        Logger.debug("UNDO_HOLDER_NEW", "savePath");
        appendCommand(new PathCommand(path, paint, offsetX, offsetY, topCommand));
    }


    @Override
    public void saveInitialBitmap(Bitmap bitmap) {
        Logger.debug("UNDO_HOLDER_NEW", "initRedBitmap");
        checkBitmaps(bitmap);
        appendCommand(new InitBitmapCommand(bitmap, topCommand));
    }

    @Override
    public Bitmap getRedBitmap() {
        // Renders the whole chain only on a cache miss. The cached bitmap is recycled by the next
        // append, undo or recycleBitmaps, so callers must not keep using it after those.
        return topCommand == null ? null : (cachedRedBitmap == null ? (cachedRedBitmap = topCommand.render()) : cachedRedBitmap);
    }

    @Override
    public void commitColorKill(Bitmap bitmap) {
        Logger.debug("UNDO_HOLDER_NEW", "commitColorKill");
        checkBitmaps(bitmap);
        appendCommand(new SimpleBitmapCommand(bitmap, topCommand));

    }

    @Override
    public void recycleBitmaps() {
        Logger.debug("UNDO_HOLDER_NEW", "recycleBitmaps");
        // Walks from top to bottom and recycles each command; topCommand itself stays set.
        for (Command cmd = topCommand; cmd != null; cmd = cmd.getPrevious()) {
            cmd.recycle();
        }
        recycleCachedBitmap();
    }

    @Override
    public void setRedBitmap(Bitmap bitmap) {
        Logger.debug("UNDO_HOLDER_NEW", "setCachedRedBitmap");
        checkBitmaps(bitmap);
        recycleCachedBitmap();
        // Only the top command is recycled. A new InitBitmapCommand with no previous then becomes
        // the top, so all earlier history is unreachable.
        if (topCommand != null) {
            topCommand.recycle();
        }
        appendCommand(new InitBitmapCommand(bitmap, null));
    }


    @Override
    public void saveCommand(Command command) {
        Logger.debug("UNDO_HOLDER_NEW", "saveCommand");
        // Links the command onto the current top, replacing whatever previous it had.
        command.setPrevious(topCommand);//set old cmd as previous
        appendCommand(command);
    }

    protected void appendCommand(Command command) {
        //debug purposes
        logMemoryConsumption();
        //recycle cached bitmap, since now it's not a latest
        recycleCachedBitmap();
        //set latest
        this.topCommand = command;

        Logger.debug("UNDO_HOLDER_NEW", "appendCommand: command=%s, size=%d", command, size());
    }

    public void recycleCachedBitmap() {
        if (cachedRedBitmap != null) {
            cachedRedBitmap.recycle();
            cachedRedBitmap = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void logMemoryConsumption() {
        if (topCommand != null) {
        }
        final Runtime runtime = Runtime.getRuntime();
        long maxHeapSize = runtime.maxMemory() / 1024 / 1024;
        long currentHeapSize = runtime.totalMemory() / 1024 / 1024;
        long currentHeapFree = runtime.freeMemory() / 1024 / 1024;
        int cutoutMaskSize = topCommand != null ? topCommand.getDepth() : 0;
        if (loggingEnabled) {
            Logger.debug("UNDO_HOLDER_NEW", "logMemoryConsumption: Total(Mb): " + maxHeapSize + " Current heap(Mb): " + currentHeapSize + " Current heap free(Mb): " + currentHeapFree + " \nCutout mask size: " + cutoutMaskSize);
        }
    }

    /**
     * Throws IllegalArgumentException for a null or recycled bitmap before any state changes, so a
     * rejected save leaves the chain and the cache as they were.
     */
    private static void checkBitmaps(Bitmap... bitmaps) {
        for (Bitmap bmp : bitmaps) {
            if (bmp == null || bmp.isRecycled()) {
                throw new IllegalArgumentException("Passed invalid bitmap: " + bmp);
            }
        }
    }

}
