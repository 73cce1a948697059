package yo.lib.skyeraser.data.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.AsyncTaskLoader;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Fills in a missing horizon level, in full-resolution pixels, and delivers the PhotoData. The
 * horizon is the lowest row of the mask that holds sky, as for PNG sources in PhotoIO; without
 * sky it is the middle of the photo.
 */
public class PhotoDataLoader extends AsyncTaskLoader<Object> {
    private PhotoData photoData;

    public PhotoDataLoader(Context context) {
        super(context);
    }

    public void setPhotoData(PhotoData photoData) {
        this.photoData = photoData;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        LandscapeInfo info = photoData.landscapeInfo;
        if (!info.isHorizonLevelSet()) {
            int level = findLowestSkyRow(photoData.bitmap);
            if (level == -1) {
                level = photoData.previewBitmap.getHeight() / 2;
            }
            info.setHorizonLevel(level * photoData.sampleSize);
        }
        return photoData;
    }

    private static int findLowestSkyRow(Bitmap mask) {
        int width = mask.getWidth();
        int[] row = new int[width];
        for (int y = mask.getHeight() - 1; y >= 0; y--) {
            mask.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if (Color.alpha(pixel) != 0) {
                    return y;
                }
            }
        }
        return -1;
    }
}
