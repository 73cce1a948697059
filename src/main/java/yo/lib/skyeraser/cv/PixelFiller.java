/*
 * Static color-matching helpers: byte unpacking and a max-channel tolerance test that StrokeEraser
 * uses per brush pixel, an average of a bitmap's top row, and a breadth-first flood fill. The fill
 * writes a color into a destination wherever the source's HSV lies inside the shared thresholds'
 * bounds. The visited array, queue and thresholds are static, so only one fill may run at a time.
 * setThresholds must have supplied an instance whose reference color is set, since the default
 * instance has no bounds.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

public class PixelFiller {

    private static boolean[] visited;
    private static Queue<Integer> queue;
    private static int[] tmpBufferA;
    private static int[] tmpBufferB;

    static {
        tmpBufferA = new int[4];
        tmpBufferB = new int[4];
    }

    private static int tolerance = 15;
    private static HsvThresholds thresholds = new HsvThresholds(15);

    /**
     * Splits an ARGB int lowest byte first: 0x80FF0000 gives [0, 0, 255, 128], so index 0 is blue
     * and index 3 is alpha.
     */
    public static void unpackBytes(int packed, int[] bytes) {
        bytes[0] = packed & 0xFF;
        bytes[1] = (packed >> 8) & 0xFF;
        bytes[2] = (packed >> 16) & 0xFF;
        bytes[3] = (packed >> 24) & 0xFF; // alpha
    }

    /**
     * Returns 255 when the largest per-channel difference is at most tolerance, else 0;
     * differences 3, 20, 0, 0 give a max of 20 and so 0.
     */
    public static int withinTolerance(int[] tmpBufA, int[] tmpBufB) {
        int max = 0;
        for (int i = 0; i < tmpBufA.length; i++) {
            final int diff = Math.abs(tmpBufA[i] - tmpBufB[i]);
            if (diff > max) {
                max = diff;
            }
        }
        return max <= tolerance ? 255 : 0;
    }

    /**
     * Averages only row 0 of the bitmap, and integer division truncates each channel; bitmaps
     * without alpha get alpha 255.
     */
    public static int averageColor(Bitmap bitmap) {
        boolean hasAlpha = bitmap.hasAlpha();
        int[] pixels = new int[bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);
        int a = 0, r = 0, g = 0, b = 0;
        for (int color : pixels) {
            r += color >> 16 & 0xFF;
            g += color >> 8 & 0xFF;
            b += color & 0xFF;
            if (hasAlpha)
                a += color >>> 24;
        }
        a = hasAlpha ? a / pixels.length : 255;
        r = r / pixels.length;
        g = g / pixels.length;
        b = b / pixels.length;
        return Color.argb(a, r, g, b);
    }


    /**
     * Marking a pixel when it is queued, not when it is processed, keeps it from entering the
     * queue twice when several neighbors reach it.
     */
    private static void enqueue(int pixel) {
        if (!visited[pixel]) {
            queue.add(pixel);
            visited[pixel] = true;
        }
    }

    /**
     * Breadth-first, 4-connected fill from point. Each matching pixel receives color as its
     * raw color int. All bitmaps must be at least the source size, and point must lie inside it.
     */
    public static void floodFill(Point point, Bitmap srcBitmap, Bitmap dstBitmap, Bitmap excludedBitmap, int color) {
        final int w = srcBitmap.getWidth();
        final int h = srcBitmap.getHeight();

        // initialize source pixel array
        int[] pixels = new int[srcBitmap.getWidth() * srcBitmap.getHeight()];
        srcBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // initialize destination pixel array
        int[] erasedPixels = new int[pixels.length];
        // Clearing first makes every pixel the fill does not reach come out transparent.
        dstBitmap.eraseColor(Color.TRANSPARENT);
        dstBitmap.getPixels(erasedPixels, 0, w, 0, 0, w, h);

        // pixels that are not transparent here are never written
        int[] excludedPixels = new int[srcBitmap.getWidth() * srcBitmap.getHeight()];
        excludedBitmap.getPixels(excludedPixels, 0, w, 0, 0, w, h);

        visited = new boolean[pixels.length];
        queue = new LinkedList<>();

        final int targetColor = pixels[point.y * w + point.x];
        float[] targetHSV = new float[3];
        float[] pixelHSV = new float[3];

        Color.colorToHSV(targetColor, targetHSV);
        enqueue(point.y * w + point.x);

        while (!queue.isEmpty()) {
            int pixelIdx = queue.remove();
            Color.colorToHSV(pixels[pixelIdx], pixelHSV);

            // Only pixels inside the bounds spread the fill to their neighbors; if the seed fails
            // the test, nothing is written.
            if (isInHsvRange(pixelHSV, targetHSV)) {
                int pixelY = pixelIdx / w;
                int pixelX = pixelIdx % w;

                if (pixelY - 1 > -1) {
                    enqueue(pixelIdx - w);
                }
                if (pixelX - 1 > -1) {
                    enqueue(pixelIdx - 1);
                }
                if (pixelX + 1 < w) {
                    enqueue(pixelIdx + 1);
                }
                if (pixelY + 1 < h) {
                    enqueue(pixelIdx + w);
                }

                // Overlay pixels other than 0 block the write but not the spread, so the fill can
                // pass under the overlay to matching pixels beyond it.
                if (excludedPixels[pixelIdx] == 0) {
                    erasedPixels[pixelIdx] = color;
                }
            }
        }
        dstBitmap.setPixels(erasedPixels, 0, w, 0, 0, w, h);
    }

    /**
     * Bounds are inclusive at both ends on all three channels.
     */
    private static boolean isInHsvRange(float[] pixel, float[] source) {
        return pixel[0] >= thresholds.getMinHsv()[0] && pixel[0] <= thresholds.getMaxHsv()[0] &&
                pixel[1] >= thresholds.getMinHsv()[1] && pixel[1] <= thresholds.getMaxHsv()[1] &&
                pixel[2] >= thresholds.getMinHsv()[2] && pixel[2] <= thresholds.getMaxHsv()[2];
    }

    public static void setThresholds(HsvThresholds thresholds) {
        PixelFiller.thresholds = thresholds;
    }
}
