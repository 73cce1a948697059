/*
 * Builds a square thumbnail for a landscape off the UI thread and hands it to an LRU cache and an
 * optional listener. doInBackground takes three strings: the landscape path, a mask path or null,
 * and the thumbnail size. It first looks for a saved ".thumbnail" file. Otherwise it decodes the
 * photo and mask, from a zip or from separate files, tints the mask and blends it over the photo,
 * then saves the result as JPEG for next time. Both completion callbacks put the bitmap into the
 * cache, keyed by the landscape path, so setCache must be called before execute.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.Log2;
import rs.lib.bitmap.BitmapUtils;

import yo.lib.skyeraser.util.Logger;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class LandscapeThumbLoadTask extends AsyncTask<String,Void,Map.Entry<String,Bitmap>> {

    public static final String LOG_TAG = "LandscapeThumbLoadTask";

    private LruCache<String, Bitmap> myCache;
    private OnThumbResultListener myThumbResultListener;
    private String myThumbDir;
    private WeakReference<Activity> myActivity;

    /**
     * Alpha 180 of 255 draws the tinted mask at about 70% opacity over the photo.
     */
    private static Paint ourMaskPaint = new Paint();
    static {
        ourMaskPaint.setAlpha(180);
    }

    /**
     * SRC_IN with a fixed source colour keeps each mask pixel's alpha but replaces its colour, so
     * the mask becomes a one-colour shape.
     */
    private static Paint ourMaskConvertPaint = new Paint();
    static {
        ourMaskConvertPaint.setColorFilter(new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN));
    }

    public interface OnThumbResultListener {
        void onThumbReady(Bitmap bitmap);
    }

    @Override
    protected void onPostExecute(Map.Entry<String,Bitmap> thumb) {
        super.onPostExecute(thumb);
        // A null bitmap comes from a failed decode; it is not cached, so a later load of the same
        // path tries again.
        if(thumb != null) {
            if(thumb.getKey() == null || thumb.getValue() == null){
                Log2.warning("thumb key or value is null, skipped");
                return;
            }
            Logger.debug(LOG_TAG, "Put file thumb to cache. Key: " + thumb.getKey());
            myCache.put(thumb.getKey(), thumb.getValue());
            if(myThumbResultListener != null){
                myThumbResultListener.onThumbReady(thumb.getValue());
            }
        }
    }

    @Override
    protected void onCancelled(Map.Entry<String,Bitmap> thumb){
        if(thumb != null && thumb.getKey() != null && thumb.getValue() != null){
            myCache.put(thumb.getKey(), thumb.getValue());
        }
    }

    @Override
    protected Map.Entry<String,Bitmap> doInBackground(String... filePaths) {
        Logger.debug(LOG_TAG, "doInBackground:");
        long start = System.currentTimeMillis();

        Bitmap photo = null;
        Bitmap mask = null;

        // Parameter order is fixed: [0] landscape path, [1] mask path or null, [2] size as a
        // decimal string. parseInt throws NumberFormatException for any other text.
        String filePath = filePaths[0];
        File landscapeFile = new File(filePath);

        String maskPath = filePaths[1];
        int size = Integer.parseInt(filePaths[2]);
        // Without a separate mask file the landscape is a zip holding photo.jpg and mask.png
        boolean isZip = maskPath == null;

        File thumbFile = null;
        // Zip thumbnails live in myThumbDir, named after the archive, e.g. "/x/forest.zip" becomes
        // "<thumbDir>/forest.zip.thumbnail". Other thumbnails sit next to the photo file.
        if(isZip){
            thumbFile = new File(myThumbDir + File.separator + landscapeFile.getName() + ".thumbnail");
            File dir = thumbFile.getParentFile();
            if(!dir.exists()){ dir.mkdirs(); }
        } else {
            thumbFile = new File(filePath + ".thumbnail");
        }

        // A saved thumbnail is used as is, without checking its size, so changing the requested
        // size does not rebuild it; decodeFile may return null.
        if(thumbFile.exists()) {
            Logger.debug(LOG_TAG, "doInBackground: thumbnail file found. Loading from %s ...", thumbFile.getAbsolutePath());
            Bitmap thumb = BitmapFactory.decodeFile(thumbFile.getPath());
            return new AbstractMap.SimpleImmutableEntry<>(landscapeFile.toString(), thumb);
        } else {
            if (isZip) {
                FileInputStream landscapeStream = null;
                ZipInputStream zis = null;
                ZipEntry ze;
                try {
                    landscapeStream = new FileInputStream(landscapeFile);
                    zis = new ZipInputStream(landscapeStream);
                    // Only the two named entries are decoded and the rest are skipped. closeEntry
                    // runs in finally so the loop can advance even if a decode throws. An
                    // IOException ends the loop, keeping whatever was decoded so far.
                    while ((ze = zis.getNextEntry()) != null) {
                        try {
                            switch (ze.getName()) {
                                case "photo.jpg":
                                    photo = streamToThumb(zis, size);
                                    break;
                                case "mask.png":
                                    mask = streamToThumb(zis, size);
                            }
                        } finally {
                            zis.closeEntry();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeSilently(zis);
                }
            } else {
                // extractThumbnail center-crops and scales the full decoded image to exactly
                // size×size.
                Bitmap img = BitmapFactory.decodeFile(filePath);
                photo = ThumbnailUtils.extractThumbnail(img, size, size);

                if (maskPath != null) {
                    Bitmap maskImg = BitmapFactory.decodeFile(maskPath);
                    mask = ThumbnailUtils.extractThumbnail(maskImg, size, size);
                }
            }

            // The thumbnail is saved only when both photo and mask exist. A photo without a mask
            // is still returned and cached, but it is rebuilt from the source on every uncached
            // load.
            if (mask != null && photo != null) {
                if (!mask.isMutable()) mask = mask.copy(Bitmap.Config.ARGB_8888, true);
                if (!photo.isMutable()) photo = photo.copy(Bitmap.Config.ARGB_8888, true);
                Canvas maskCanvas = new Canvas(mask);
                // Drawing the mask onto itself needs a mutable mask; streamToThumb guarantees this
                // for zip input, the copies above for files (already thumbnail-sized ones decode
                // immutable).
                maskCanvas.drawBitmap(mask, 0, 0, ourMaskConvertPaint);
                Canvas thumbCanvas = new Canvas(photo);
                thumbCanvas.drawBitmap(mask, 0, 0, ourMaskPaint);
                try {
                    Logger.debug(LOG_TAG, "doInBackground: saving thumbnail to %s ...", thumbFile.getAbsolutePath());
                    FileOutputStream thumbStream = new FileOutputStream(thumbFile);
                    // Quality 100 JPEG; any alpha in the blended photo is lost in the saved file.
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);
                    thumbStream.close();
                } catch (IOException e) {
                    Logger.error(LOG_TAG, "doInBackground: saving thumbnail error: " + e.toString());
                    e.printStackTrace();
                }
            }

            long diff = System.currentTimeMillis() - start;
            Logger.debug(LOG_TAG, "doInBackground: %d ms", diff);

            // The photo may be null here if decoding failed, which onPostExecute then skips.
            return new AbstractMap.SimpleImmutableEntry<>(landscapeFile.toString(), photo);
        }
    }

    /**
     * readImage downsamples by a power of two and extractThumbnail crops to exactly size×size. The
     * result is then copied to a mutable ARGB_8888 bitmap and the immutable original is recycled
     * at once to free its memory.
     */
    private Bitmap streamToThumb(InputStream zis, int size) throws IOException {
        Bitmap res = readImage(zis, size, size);
        res = ThumbnailUtils.extractThumbnail(res, size, size);
        if(res != null && !res.isMutable()){
            Bitmap tmp = res.copy(Bitmap.Config.ARGB_8888, true);
            res.recycle();
            res = tmp;
        }
        return res;
    }

    /**
     * Rounds up to a power of two, as inSampleSize expects: 3 gives ceil(1.58)=2 and so 4, 4 stays
     * 4, and zero or negative gives 1.
     */
    private static int toNearestPower2(int size)
    {
        if (size <= 0) return 1;
        return (int)Math.pow(2, Math.ceil(Math.log(size) / Math.log(2)));
    }

    /**
     * Reads the stream several times through mark/reset: once for the bounds, once for the EXIF
     * rotation, once for the pixels. Non-markable streams are wrapped in a buffer. If the bounds
     * or EXIF pass reads past the 1 MiB mark limit, reset can fail with IOException.
     */
    public static Bitmap readImage(final InputStream stream, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;

        InputStream is = !stream.markSupported() ? new BufferedInputStream(stream) : stream;

        is.mark(1 * 1024 * 1024);
        BitmapFactory.decodeStream(is, null, boundsOptions);

        final int w = boundsOptions.outWidth;
        final int h = boundsOptions.outHeight;
        // Example: a 4000×3000 image with a 200 request gives 4000/200 = 20, rounded up to 32, so
        // it decodes at about 125×94. When the bounds are unknown, outWidth is -1 and the factor
        // falls to 1.
        int sampleSize = toNearestPower2(Math.round((float) Math.max(w, h) / Math.min(reqWidth, reqHeight)));
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        is.reset();

        // The stream must be rewound before and after the EXIF read so that the final decode
        // starts at the first byte.
        int orientation = ExifUtils.getRotation(is);
        is.reset();

        Bitmap img = BitmapFactory.decodeStream(is, null, opts);

        return BitmapUtils.rotate(img, orientation);
    }

    public void setCache(LruCache<String, Bitmap> cache){
        myCache = cache;
    }

    public void setThumbResultListener(OnThumbResultListener thumbResultListener){
        myThumbResultListener = thumbResultListener;
    }

    /**
     * Only used for zip landscapes; separate-file thumbnails ignore it.
     */
    public void setThumbDir(String dir){
        myThumbDir = dir;
    }

    public void setActivity(Activity activity){
        myActivity = new WeakReference<Activity>(activity);
    }
}
