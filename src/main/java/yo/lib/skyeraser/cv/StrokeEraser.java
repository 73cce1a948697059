/*
 * Erases along a stroke. At each touched point it builds a brush mask of the pixels inside a
 * circle whose color is within PixelFiller's channel tolerance of the center pixel, then adds that
 * mask to the current ColorEraseCommand. setUndoHolder must precede startPath, which creates the
 * command and saves it in the holder, and eraseAt must come between startPath and stopPath. The
 * circle shape is kept in maskPixels, while maskBitmap is cleared and redrawn for each point.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import yo.lib.skyeraser.core.command.ColorEraseCommand;
import yo.lib.skyeraser.core.command.UndoHolder;
import yo.lib.skyeraser.core.command.UndoHolderImpl;
import yo.lib.skyeraser.util.Logger;

public class StrokeEraser {
    private Paint paint;
    private Canvas maskCanvas;
    private Bitmap maskBitmap;
    private int[] maskPixels;
    private int strokeWidth;

    private UndoHolder undoHolder;
    private ColorEraseCommand currentPath;

    public StrokeEraser(float initialStrokeSize) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setColor(Color.RED);
        // SRC with anti-aliasing off writes plain opaque red, so each mask pixel is either red or
        // 0.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        setStrokeWidth(initialStrokeSize);
    }

    /**
     * With a stroke width of 10 this makes a 10×10 mask with a radius-5 circle centered at (5, 5).
     */
    private void buildMask() {
        recycleMask();
        final int r = Math.round(strokeWidth) / 2;
        final int w = Math.round(strokeWidth);
        maskBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);
        maskPixels = new int[w * w];

        maskCanvas.drawColor(Color.TRANSPARENT);
        int x = maskCanvas.getWidth() / 2, y = maskCanvas.getWidth() / 2;
        maskCanvas.drawCircle(x, y, r, paint);

        maskBitmap.getPixels(maskPixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(),
                maskBitmap.getHeight());
        // cleanup the original bitmap and keep only pixels
        maskBitmap.eraseColor(Color.TRANSPARENT);
    }

    public void recycleMask() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }
    }

    public void eraseAt(Bitmap sourceBmp, int xStart, int yStart) {
        Logger.log("SkyColorEraser", "eraseColor: bmpXStart=%d, bmpYStart=%d", xStart, yStart);
        final int r = Math.round(strokeWidth) / 2;
        final int l, t, rt, b;
        // The read area is clipped to the bitmap. For a bitmap 100 wide with x = 5 and r = 10,
        // left becomes 0 and right 15, while brushRect stays at -5..15.
        Rect srcRect = new Rect(((l = xStart - r) > 0 ? l : 0), ((t = yStart - r) > 0 ? t : 0),
                (rt = xStart + r) < sourceBmp.getWidth() ? rt : sourceBmp.getWidth(),
                (b = yStart + r) < sourceBmp.getHeight() ? b : sourceBmp.getHeight());
        Rect brushRect = new Rect(xStart - r, yStart - r, xStart + r, r + yStart);
        Rect bitmapRect = new Rect(0, 0, sourceBmp.getWidth(), sourceBmp.getHeight());

        if (!bitmapRect.contains(xStart, yStart)) {
            Logger.log("SkyColorEraser", "eraseColor: skipping point.");
            return;
        }

        int centerPixel = sourceBmp.getPixel(xStart, yStart);

        maskBitmap.eraseColor(Color.TRANSPARENT);
        int[] srcPixels = new int[srcRect.width() * srcRect.height()];
        int[] srcChannels = new int[4];
        int[] centerChannels = new int[4];
        sourceBmp.getPixels(srcPixels, 0, srcRect.width(), srcRect.left, srcRect.top,
                srcRect.width(), srcRect.height());

        // Counts the brush columns and rows that lie before the bitmap's edge: brushRect.left -5
        // and srcRect.left 0 give xOffset 5, so mask column 5 reads source column 0.
        int xOffset = brushRect.left < srcRect.left ? srcRect.left - brushRect.left : 0;
        int yOffset = brushRect.top < srcRect.top ? srcRect.top - brushRect.top : 0;

        for (int y = 0; y < maskCanvas.getHeight(); y++) {
            for (int x = 0; x < maskCanvas.getWidth(); x++) {
                int pixelIndex = x + y * maskCanvas.getWidth();
                if (maskPixels[pixelIndex] == 0) { // transparent no-op
                    continue;
                }

                final int targetY = y + brushRect.top;
                final int targetX = x + brushRect.left;

                // Rect.contains excludes the right and bottom edges, so pixels at x = width or y =
                // height are skipped as well.
                if (targetX < 0 || targetX > sourceBmp.getWidth() || targetY < 0 ||
                        targetY > sourceBmp.getHeight() || !bitmapRect.contains(targetX, targetY))
                    continue;

                final int srcPixel = srcPixels[x - xOffset + (y - yOffset) * srcRect.width()];

                PixelFiller.unpackBytes(srcPixel, srcChannels);
                PixelFiller.unpackBytes(centerPixel, centerChannels);
                // Each brush pixel is compared with the center pixel, not with its neighbors.
                int alpha = PixelFiller.withinTolerance(srcChannels, centerChannels);
                if (alpha > 0) {
                    maskCanvas.drawPoint(x, y, paint);
                }
            }
        }
        // The same maskBitmap object is passed on every call.
        currentPath.addPoint(xStart, yStart, maskBitmap);
        // The cached bitmap is released after each point only for UndoHolderImpl holders.
        if (undoHolder instanceof UndoHolderImpl) {
            ((UndoHolderImpl) undoHolder).recycleCachedBitmap();
        }
        Logger.log("SkyColorEraser", "eraseColor: finished");
    }

    public void setUndoHolder(UndoHolder undoHolder) {
        this.undoHolder = undoHolder;
    }

    /**
     * Truncates, then rounds odd widths up to even so the radius is exactly half: 7.9 becomes 8
     * and 10.5 becomes 10.
     */
    public void setStrokeWidth(float strokeWidth) {
        Logger.log("SkyColorEraser", "setStrokeWidth: strokeWidth=%f", strokeWidth);
        this.strokeWidth = (int) strokeWidth;
        if (this.strokeWidth % 2 != 0)
            this.strokeWidth += 1;
        buildMask();
    }

    public void startPath() {
        Logger.log("SkyColorEraser", "startPath");
        currentPath = new ColorEraseCommand();
        // The offset is the brush radius, half the even stroke width.
        currentPath.setOffset(strokeWidth / 2);
        // setUndoHolder must be called before startPath.
        undoHolder.saveCommand(currentPath);
    }

    public void stopPath() {
        Logger.log("SkyColorEraser", "stopPath");
        currentPath = null;
    }
}
