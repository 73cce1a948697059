/*
 * Makes square thumbnails: a center-cropped copy of the preview, with the photo's bitmap, when
 * present, tinted a fixed color and drawn on top at partial opacity.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;

import yo.lib.skyeraser.core.PhotoData;

public class ThumbnailComposer {
    /**
     * Picks the smaller ratio so the bitmap fits inside both sides: 400×200 into 100×100 gives
     * min(0.5, 0.25) = 0.25.
     */
    public static float computeFitScale(Bitmap bitmap, int width, int height) {
        final float fw = bitmap.getWidth(), fh = bitmap.getHeight();
        float heightScale = height / fh;
        float widthScale = width / fw;
        return Math.min(heightScale, widthScale);
    }

    public static Bitmap composeThumbnail(PhotoData photo, int size) {
        // Both thumbnails are center-cropped to the same square, so they line up pixel for pixel.
        // A mutable copy, since extractThumbnail may hand back the (immutable) source itself.
        Bitmap montage = ThumbnailUtils.extractThumbnail(photo.previewBitmap, size, size).copy(Bitmap.Config.ARGB_8888, true);
        if (photo.bitmap == null) {
            return montage;
        }
        Bitmap mask = ThumbnailUtils.extractThumbnail(photo.bitmap, size, size);
        Bitmap alpha = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Paint tintPaint = new Paint();
        // SRC_IN keeps the bitmap's alpha and replaces its color with the tint.
        tintPaint.setColorFilter(new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN));
        new Canvas(alpha).drawBitmap(mask, 0, 0, tintPaint);

        Canvas canvas = new Canvas(montage);
        Paint pThumb = new Paint();
        // An alpha of 180 out of 255 makes the tinted layer about 71% opaque.
        pThumb.setAlpha(180);
        canvas.drawBitmap(alpha, 0, 0, pThumb);

        return montage;
    }
}
