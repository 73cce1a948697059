/*
 * Turns picker, camera and view intents into landscape records, then loads their pixels for
 * editing. handleResult and parseIntent send an image URI to a new picture-type LandscapeInfo and
 * a .yla archive to a LandscapeInfo read from its JSON entry. Both kinds are registered in the
 * shared LandscapeInfoCollection and reported back through PickResult. loadPhoto then fills a
 * PhotoData with a display-sized rotated preview, full-resolution JPEG bytes, and a mask read from
 * the archive or derived from PNG transparency. createPhotoChooserIntent has to run before a
 * camera result is handled, because it stores the capture URI that handleResult reuses.
 */
package yo.lib.skyeraser.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.Log2;
import rs.lib.locale.Localizer;
import rs.lib.util.DisplaySize;
import yo.lib.AppConstants;
import yo.lib.skyeraser.core.io.InputStreamHelper;
import yo.lib.skyeraser.core.io.StreamSource;
import yo.lib.skyeraser.core.io.UriStreamSource;
import yo.lib.skyeraser.core.io.ZipEntrySource;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

/**
 * captureUri is set only by createPhotoChooserIntent, so the same instance that built the chooser
 * must also receive the activity result.
 */
public class PhotoIO {
    private final Context context;
    private Uri captureUri;

    public PhotoIO(Context context) {
        this.context = context;
    }

    /**
     * Only results with request code 100 and RESULT_OK count; any other pair returns a PickResult
     * whose success stays false. A null data intent is treated as a camera capture, since camera
     * apps writing to EXTRA_OUTPUT may return no data.
     */
    public PickResult handleResult(int requestCode, int resultCode, Intent data) {
        PickResult result = new PickResult();
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            result.success = true;
            if (isImageCaptureIntent(data)) {
                applyCaptureResult(result);
            } else {
                Uri uri = data.getData();
                if (uri == null) {
                    result.success = false;
                } else if (uri.getPath().endsWith("yla")) {
                    loadLandscapeFromZip(result, uri);
                } else {
                    createPictureLandscape(uri, result);
                }
            }
        }
        return result;
    }

    /**
     * Unlike handleResult, anything that is neither a JPEG/PNG MIME type nor a .png/.jpg/.jpeg
     * name goes to the archive loader, so an unknown type fails there rather than here.
     */
    public PickResult parseIntent(Intent intent) {
        PickResult result = new PickResult();
        Uri uri = intent.getData();
        if (uri == null) {
            result.success = false;
        } else {
            result.success = true;
            if (isImageMimeType(intent) || hasImageFileName(intent)) {
                createPictureLandscape(uri, result);
            } else {
                loadLandscapeFromZip(result, uri);
            }
        }
        return result;
    }

    private boolean hasImageFileName(Intent intent) {
        boolean result = false;
        Uri data = intent.getData();
        if (data != null) {
            String path = data.getLastPathSegment().toLowerCase();
            // The check is case-insensitive because the segment is lower-cased first, e.g.
            // "IMG_1.JPG" matches.
            if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                result = true;
            }
        }
        return result;
    }

    public boolean isImageMimeType(Intent intent) {
        String mimeType = intent.getType();
        // Both conditions must hold: "image/jpeg" and "image/png" pass, while "image/gif" and
        // "application/png" do not.
        return mimeType != null && mimeType.startsWith("image") && (mimeType.contains("jpeg") || mimeType.contains("png"));
    }

    private void applyCaptureResult(PickResult result) {
        // Uses the output URI stored by createPhotoChooserIntent, not anything in the returned
        // intent.
        createPictureLandscape(captureUri, result);
        result.fromCamera = true;
    }

    /**
     * Registers a picture landscape with a random UUID id in the shared collection right away,
     * before any pixels are loaded, and marks the result as new.
     */
    private void createPictureLandscape(Uri uri, PickResult result) {
        LandscapeInfo li = new LandscapeInfo();
        li.setType("picture");
        String landscapeId = UUID.randomUUID().toString();
        li.setId(landscapeId);
        LandscapeInfoCollection.geti().put(li);
        result.isNew = true;
        result.landscapeInfo = li;
        result.uri = uri;
    }

    /**
     * Falls back to defaultValue when the query returns no cursor or no row, or when the provider
     * has no TITLE column.
     */
    public static String queryTitle(Context context, Uri uri, String defaultValue) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.TITLE) >= 0) {
                defaultValue = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
            }
            cursor.close();
        }
        return defaultValue;
    }

    /**
     * Reads the archive sequentially and stops at the first entry whose name ends in "ywlj".
     * LandscapeInfo.loadJson reads that JSON straight from the zip stream and gets the archive
     * path along with it. If no such entry exists, or any exception occurs, success is set to
     * false. The opened stream is closed in finally whichever way the method exits.
     */
    public void loadLandscapeFromZip(PickResult result, Uri uri) {
        String path = uri.getPath();
        InputStream stream = null;
        try {
            stream = InputStreamHelper.openInputStream(context, uri);
            if (stream != null) {
                ZipInputStream zipStream = new ZipInputStream(stream);
                ZipEntry entry;
                while ((entry = zipStream.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    if (entryName.endsWith("ywlj")) {
                        LandscapeInfo landscapeInfo = LandscapeInfo.loadJson(path, zipStream);
                        result.landscapeInfo = landscapeInfo;
                        LandscapeInfoCollection.geti().put(landscapeInfo);
                        break;
                    } else {
                        // Skips the rest of a non-matching entry so that getNextEntry moves to the
                        // following header.
                        zipStream.closeEntry();
                    }
                }
                if (result.landscapeInfo == null) {
                    result.success = false;
                } else {
                    result.isNew = false;
                }
            }
        } catch (Exception e) {
            Log2.logException(e);
            result.success = false;
        } finally {
            IoUtils.closeSilently(stream);
        }
    }

    private boolean isImageCaptureIntent(Intent intent) {
        // A null intent counts as a capture here, which is what lets handleResult treat an empty
        // camera result as success.
        return intent == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    /**
     * A PhotoData with a sourcePhotoUri is loaded from that content. Otherwise it is read from the
     * .yla archive at landscapeInfo's URL. For the archive, readMask sizes the mask against
     * previewBitmap, so photo.jpg must be enumerated before mask.png.
     */
    public PhotoData loadPhoto(PhotoData photoData) throws IOException {
        int rotation = photoData.orientation;
        Logger.log("PhotoIO", "loadPhotoOrLandscape: photoData=%s", photoData);
        if (photoData.sourcePhotoUri != null) {
            loadFromSource(photoData);
        } else {
            ZipFile zipFile = null;
            InputStream stream = null;
            try {
                zipFile = new ZipFile(photoData.landscapeInfo.getUrl());
                ZipEntry entry;
                for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                    entry = entries.nextElement();
                    switch (entry.getName()) {
                        case "photo.jpg":
                            // ZipEntrySource lets readPhoto reopen the entry for its bounds, EXIF
                            // and decode passes. A separate stream is then opened for the raw
                            // bytes.
                            photoData.previewBitmap = readPhoto(photoData, new ZipEntrySource(entry, zipFile), rotation);
                            stream = zipFile.getInputStream(entry);
                            readPhotoBlob(photoData, stream, rotation);
                            break;
                        case "mask.png":
                            // A mask that is already present on the PhotoData is kept rather than
                            // replaced by the archived one.
                            if (photoData.bitmap == null) {
                                photoData.bitmap = readMask(photoData.previewBitmap, new ZipEntrySource(entry, zipFile), rotation);
                            }
                            break;
                    }
                    // Each photo.jpg entry stream is closed within its own iteration, so the
                    // finally block only covers an exception thrown mid-entry; the archive itself
                    // is closed there.
                    if (stream != null) {
                        stream.close();
                        stream = null;
                    }
                }
            } finally {
                IoUtils.closeSilently(stream);
                IoUtils.closeSilently(zipFile);
            }
            // An archive counts as fresh only when its folder is the external cache folder
            // (location key 2), compared by absolute path ignoring case.
            boolean isFresh = isInCacheDir(new File(photoData.landscapeInfo.getUrl()).getParentFile().getAbsolutePath());
            photoData.setFresh(isFresh);
        }
        return photoData;
    }

    /**
     * With rotation 0 the original bytes are kept untouched. Otherwise the full-size image is
     * decoded, rotated by the provider orientation plus rotation, and re-encoded as JPEG at
     * quality 100. For example, provider 270 plus requested 180 gives 450 % 360 = 90. This holds
     * two full-size bitmaps at once, which is the case isEnoughMemoryForRotation estimates.
     */
    private PhotoData readPhotoBlob(PhotoData photoData, InputStream stream, int rotation) throws IOException {
        Logger.log("PhotoIO", "readPhotoBlob: rotation=%d", rotation);
        if (rotation == 0) {
            photoData.rawData = FileUtils.readStreamBytes(stream);
        } else {
            Logger.log("PhotoIO", "loadPhotoOrLandscape: orienation changed to %d. Recompressing ...", rotation);
            int orientation = getCombinedRotation(photoData, rotation);
            Logger.log("PhotoIO", "readPhotoAsBlob: orientation=%d", orientation);
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            byte[] blob = FileUtils.readStreamBytes(stream);
            Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, opts);
            Logger.log("PhotoIO", "readPhotoAsBlob: rotating ...");
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            Logger.log("PhotoIO", "readPhotoAsBlob: compressing ...");
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, byteOutputStream);
            byte[] rotatedBlob = byteOutputStream.toByteArray();
            rotated.recycle();
            bitmap.recycle();
            photoData.rawData = rotatedBlob;
        }
        return photoData;
    }

    private void loadFromSource(PhotoData photoData) throws IOException {
        int rotation = photoData.orientation;
        // dataType is only logged; isPngSource queries the type again for the actual decision.
        String dataType = context.getContentResolver().getType(photoData.sourcePhotoUri);
        Logger.log("PhotoIO", "loadDataFromSource: dataType=%s", dataType);
        // PNG sources take a separate path because their transparency becomes the mask. JPEG and
        // other types get a preview from readPhoto and then raw bytes from a freshly opened
        // stream.
        if (isPngSource(photoData)) {
            loadFromPng(photoData);
        } else {
            InputStream stream = null;
            try {
                StreamSource streamProvider = new UriStreamSource(context, photoData.sourcePhotoUri);
                photoData.previewBitmap = readPhoto(photoData, streamProvider, rotation);
                stream = streamProvider.openStream();
                readPhotoBlob(photoData, stream, rotation);
            } finally {
                IoUtils.closeSilently(stream);
            }
        }
    }

    private boolean isPngSource(PhotoData photoData) {
        boolean isPng = false;
        String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
        // The MIME type wins when it mentions png. The file-name suffix is consulted only when the
        // type is missing or names another format.
        if (type != null && type.toLowerCase().contains("png")) {
            isPng = true;
        } else if (photoData.sourcePhotoUri != null) {
            String path = photoData.sourcePhotoUri.getLastPathSegment();
            if (path != null) {
                isPng = path.toLowerCase().endsWith(".png");
            }
        }
        return isPng;
    }

    private void loadFromPng(PhotoData photoData) throws IOException {
        // -- Special loader for .png. Convert image to jpg and extract mask
        int rotation = photoData.orientation;
        InputStream stream = null;
        try {
            Logger.log("PhotoIO", "loadDataFromPngSource: reading image ...");
            UriStreamSource streamProvider = new UriStreamSource(context, photoData.sourcePhotoUri);
            stream = streamProvider.openStream();

            Bitmap fullSizeImage = BitmapFactory.decodeStream(stream);
            Logger.log("PhotoIO", "loadDataFromPngSource: compressing jpeg ...");
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            // The full PNG is re-encoded as JPEG for rawData without rotation and is recycled
            // right after, so only the compressed bytes stay in memory.
            fullSizeImage.compress(Bitmap.CompressFormat.JPEG, 100, byteOutputStream);
            photoData.rawData = byteOutputStream.toByteArray();
            fullSizeImage.recycle();

            stream.close();

            Logger.log("PhotoIO", "loadDataFromPngSource: reading smaller image variant...");
            // readPhoto reopens the URI itself, which is why the first stream can be closed before
            // this call.
            Bitmap previewBitmap = readPhoto(photoData, streamProvider, rotation);
            photoData.previewBitmap = previewBitmap;

            Logger.log("PhotoIO", "loadDataFromPngSource: generating mask and horizon level detection");
            // The mask copies the preview's size and config, so it lines up pixel-for-pixel with
            // previewBitmap.
            Bitmap mask = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
            int pixelsNumber = previewBitmap.getHeight() * previewBitmap.getWidth();
            int[] in = new int[pixelsNumber];
            int[] out = new int[pixelsNumber];
            previewBitmap.getPixels(in, 0, previewBitmap.getWidth(), 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
            int lowestPixel = -1;
            for (int i = 0; i < pixelsNumber; i++) {
                // Any pixel that is not fully opaque is marked red in the mask, and every opaque
                // pixel becomes transparent.
                if (Color.alpha(in[i]) < 255) {
                    out[i] = Color.RED;
                    // Ends as the largest row index holding a non-opaque pixel, measured in
                    // preview pixels (stored in full-resolution rows). It stays -1, leaving the horizon level untouched, when the
                    // PNG is fully opaque.
                    lowestPixel = Math.max(lowestPixel, i / previewBitmap.getWidth());
                } else {
                    out[i] = Color.TRANSPARENT;
                }
            }
            if (lowestPixel >= 0) {
                // Scales the preview row back to the source image. For example, preview width 500
                // and index 1234 give row 2, and with sampleSize 4 the horizon level is 8.
                photoData.landscapeInfo.setHorizonLevel(lowestPixel * photoData.sampleSize);
            }

            mask.setPixels(out, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());

            photoData.bitmap = mask;
        } finally {
            IoUtils.closeSilently(stream);
        }
        Logger.log("PhotoIO", "loadDataFromPngSource: finished");
    }

    private int getCombinedRotation(PhotoData photoData, int rotation) {
        // The provider ORIENTATION value is added to the requested rotation and wrapped into
        // 0..359.
        return (readExifOrientation(photoData.sourcePhotoUri) + rotation) % 360;
    }

    /**
     * Sizes a mask image to match the already-decoded preview. A bounds-only pass reads its
     * dimensions. A mask at least as large as the photo is downsampled by a power of two from the
     * width ratio, e.g. width 4000 over photo width 1000 gives 4, so inSampleSize is 4. A smaller
     * mask is decoded at full size and then scaled up, e.g. photo width 1000 over mask width 500
     * gives 2.0. Finally the mask is rotated and scaled in one createBitmap call.
     */
    public static Bitmap readMask(Bitmap photo, StreamSource streamProvider, int rotation) throws IOException {
        Logger.log("PhotoIO", "readMask: ...");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream stream = streamProvider.openStream();
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        // The mark limit is the stream's current available() count. If reset later fails,
        // resetStream reopens the source instead.
        stream.mark(stream.available());
        BitmapFactory.decodeStream(stream, null, opts);
        int w = opts.outWidth;
        int h = opts.outHeight;
        Logger.log("PhotoIO", "readMask: w=%d, h=%d", w, h);
        stream = resetStream(stream, streamProvider);

        opts = new BitmapFactory.Options();
        boolean doInvScaleUp = false;
        if (h >= photo.getHeight() && w >= photo.getWidth()) {
            opts.inSampleSize = nearestPowerOfTwo(Math.round((float) w / photo.getWidth()), false);
        } else {
            doInvScaleUp = true;
            opts.inSampleSize = 1;
        }
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        stream.mark(1024 * 1024);
        Bitmap mask = BitmapFactory.decodeStream(stream, null, opts);
        IoUtils.closeSilently(stream);
        float actScaleUp = doInvScaleUp ? (float) photo.getWidth() / w : 1;
        Logger.log("PhotoIO", "readMask: mask scale down factor=%d, scale up factor=%f", opts.inSampleSize, actScaleUp);
        if (rotation != 0 || actScaleUp > 1) {
            Matrix matrix = new Matrix();
            // Rotation is applied first and the scale after it, because postScale multiplies onto
            // the rotation already set.
            matrix.setRotate(rotation);
            matrix.postScale(actScaleUp, actScaleUp);
            Bitmap resized = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), matrix, false);
            mask.recycle();
            mask = resized;
        }
        Logger.log("PhotoIO", "readMask: result w=%d, h=%d", mask.getWidth(), mask.getHeight());
        return mask;
    }

    /**
     * Decodes a preview sized to the screen and rotated upright, and records the image size and
     * sample size on photoData. The source is read up to three times: once for bounds, once for
     * EXIF orientation, and once for the real decode. It throws IOException when the decode yields
     * nothing.
     */
    private Bitmap readPhoto(PhotoData photoData, StreamSource streamProvider, int rotation) throws IOException {
        Logger.log("PhotoIO", "readPhoto: photo=%s, provider=%s, rotation=%d", photoData, streamProvider, rotation);
        int orientation = getCombinedRotation(photoData, rotation);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream stream = streamProvider.openStream();
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        stream.mark(stream.available());
        BitmapFactory.decodeStream(stream, null, opts);

        int[] displaySize = DisplaySize.getDisplaySize(context);
        int displayWidth = displaySize[0];
        int displayHeight = displaySize[1];
        Logger.log("PhotoIO", "readPhoto: display width=%d, height=%d ", displayWidth, displayHeight);

        int imageWidth = opts.outWidth;
        int imageHeight = opts.outHeight;
        Logger.log("PhotoIO", "readPhoto: raw image width=%d, height=%d ", imageWidth, imageHeight);
        // These are the raw encoded dimensions; they are swapped below when the final orientation
        // is 90 or 270.
        photoData.width = opts.outWidth;
        photoData.height = opts.outHeight;

        stream = resetStream(stream, streamProvider);

        // take rotation from exif only if not passed
        if (orientation == 0) {
            Uri sourcePhotoUri = photoData.sourcePhotoUri;
            // EXIF is read from the stream only when no rotation came from the provider or the
            // caller, and only for non-HTTP sources. Archive entries, whose sourcePhotoUri is
            // null, always get the EXIF read.
            if (sourcePhotoUri == null || !sourcePhotoUri.getScheme().equalsIgnoreCase("http") && !sourcePhotoUri.getScheme().equalsIgnoreCase("https")) {
                orientation = ExifUtils.getRotation(stream);
            }
        }
        boolean swapWidthHeight = orientation % 180 != 0;
        if (swapWidthHeight) {
            int t = photoData.width;
            photoData.width = photoData.height;
            photoData.height = t;
        }
        // The desired sample size is the long image side over the short display side, rounded down
        // to a power of two. For example, 4000 over 1080 is 3.7, floored to 3, giving 2.
        // getSampleSizeBasedOnMemory may then raise it.
        int sampleSizeBasedOnMemory = getSampleSizeBasedOnMemory(imageWidth, imageHeight,
                nearestPowerOfTwo((int) Math.round(Math.floor((float) Math.max(photoData.width, photoData.height)
                        / Math.min(displayWidth, displayHeight))), false));
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSizeBasedOnMemory;
        // Stored so callers such as loadFromPng can map preview coordinates back to
        // full-resolution pixels.
        photoData.sampleSize = opts.inSampleSize;

        stream = resetStream(stream, streamProvider);
        Bitmap photo = BitmapFactory.decodeStream(stream, null, opts);
        if (photo == null) {
            IoUtils.closeSilently(stream);
            throw new IOException("Can't load photo");
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation);
        Bitmap rotated = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);
        Logger.log("PhotoIO", "readPhoto: result width=%d, height=%d rotate=%d", rotated.getWidth(), rotated.getHeight(), orientation);
        IoUtils.closeSilently(stream);
        return rotated;
    }

    /**
     * Rewinds to the mark when possible. If the mark was lost, the old stream is closed and a new
     * one is opened from the provider, so callers must always use the returned stream.
     */
    private static InputStream resetStream(InputStream stream, StreamSource streamProvider) throws IOException {
        try {
            stream.reset();
        } catch (IOException e) {
            Logger.log("PhotoIO", "resetStream: reset error %s. Reopening stream.", e);
            IoUtils.closeSilently(stream);
            stream = streamProvider.openStream();
        }
        return stream;
    }

    /**
     * Estimates two full ARGB_8888 copies plus 10%. For example, 4000x3000x4 bytes is 45 MB,
     * doubled to 90, plus 9 gives 99, which must be strictly below the available headroom.
     */
    public static boolean isEnoughMemoryForRotation(PhotoData photoData) {
        long fullPhotoSize = photoData.width * photoData.height * 4 / 1024 / 1024;
        long required = fullPhotoSize * 2;
        required += required / 10; // add some delta
        long availableMemory = getAvailableMemoryMb();
        boolean isEnough = required < availableMemory;
        Logger.log("PhotoIO", "isEnoughMemoryForRotation: required=%d, availableMemory=%d, enough=%b", required, availableMemory, isEnough);
        return isEnough;
    }

    /**
     * Converts a pixel count to whole megabytes at 4 bytes per pixel times a factor of 14,
     * dropping the fraction through integer division.
     */
    private int estimateMemoryMb(int w, int h) {
        return w * h * 4 // argb 8888
                * 14
                / 1024 / 1024;
    }

    /**
     * Counts every byte the heap has already allocated as used, so the result is the room the heap
     * can still grow into.
     */
    private static long getAvailableMemoryMb() {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory() / 1024 / 1024;
        long usedMemory = rt.totalMemory() / 1024 / 1024;
        return maxMemory - usedMemory;
    }

    /**
     * Keeps the desired size unless its estimate plus a reserve of 15% of max heap exceeds the
     * headroom. In that case it adds the floored square root of the overshoot ratio and rounds up
     * to a power of two. For example, 4000x3000 at sample 2 estimates 160 MB; with a 256 MB max
     * heap the reserve is 39, so 199 is needed. With 156 MB free, 199/156 = 1.28, its root floors
     * to 1, 2+1 = 3, and rounding up gives 4. desiredSampleSize is never below 1, because
     * nearestPowerOfTwo never returns less.
     */
    private int getSampleSizeBasedOnMemory(int w, int h, int desiredSampleSize) {
        Logger.log("PhotoIO", "getSampleSizeThatFitsMemory: width=%d, height=%d, desiredSampleSize=%d", w, h, desiredSampleSize);
        int sampleSize = desiredSampleSize;

        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory() / 1024 / 1024;
        long usedMemory = rt.totalMemory() / 1024 / 1024;
        long availableMemory = maxMemory - usedMemory;
        long maxMbRequired = estimateMemoryMb(w / desiredSampleSize, h / desiredSampleSize);
        long interval = (long) Math.ceil(maxMemory * 0.15f);
        long maxRequiredMemory = maxMbRequired + interval;
        Logger.log("PhotoIO", "getSampleSizeThatFitsMemory: maxRequiredMemory=%d (delta=%d)Mb, maxMemory=%d, totalMemory=%d, availableMemory=%d",
                maxRequiredMemory, interval, maxMemory, usedMemory, availableMemory);
        if (maxRequiredMemory > availableMemory) {
            Logger.log("PhotoIO", "getSampleSizeThatFitsMemory: desired sample size woun't fit in memory");
            float sampleDelta = (float) maxRequiredMemory / (availableMemory);
            float delta = (float) Math.floor(Math.sqrt(sampleDelta));
            int estimatedSampleSize = (int) (desiredSampleSize + delta);
            Logger.log("PhotoIO", "getSampleSizeThatFitsMemory: estimatedPower=%d", estimatedSampleSize);
            int upperSize = nearestPowerOfTwo(estimatedSampleSize, true);
            Logger.log("PhotoIO", "getSampleSizeThatFitsMemory: nearest inSampleSize=%d", upperSize);
            sampleSize = upperSize;
        }
        return sampleSize;
    }

    /**
     * Return the orientation for the specified photo
     */
    public int readExifOrientation(@Nullable Uri uri) {
        // Reads the ORIENTATION column through the content resolver rather than parsing the file.
        // It returns 0 for a null URI, no cursor, an empty cursor, or a missing column.
        if (uri == null) {
            return 0;
        }
        int orientation = 0;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                if (orientationColumn != -1) {
                    orientation = cursor.getInt(orientationColumn);
                }
            }
            cursor.close();
        }
        return orientation;
    }

    /**
     * Zero and negative inputs give 1. Otherwise it rounds log2(x) down or up, e.g. 5 gives 4 when
     * rounding down and 8 when rounding up; exact powers such as 8 are returned unchanged.
     */
    public static int nearestPowerOfTwo(int x, boolean upper) {
        if (x <= 0) {
            return 1;
        }
        return (int) Math.pow(2d, upper ? Math.ceil(Math.log(x) / Math.log(2d)) : Math.floor(Math.log(x) / Math.log(2d)));
    }

    /**
     * Reserves a unique JPEG path under the app's camera folder and stores it as captureUri before
     * building anything else. The chooser's main action is ACTION_PICK over external images. Each
     * camera activity found gets its own explicit capture intent carrying EXTRA_OUTPUT, and these
     * are added as extra choices. It throws when no PackageManager is available.
     */
    public Intent createPhotoChooserIntent() throws Exception {
        File outputFolder = new File(Environment.getExternalStorageDirectory() +
                File.separator + AppConstants.APP_FOLDER + "/camera" + File.separator);
        outputFolder.mkdirs();
        String filename = UUID.randomUUID().toString() + ".jpg";
        File outputFile = new File(outputFolder, filename);
        Uri outputUri = Uri.fromFile(outputFile);
        captureUri = outputUri;
        List<Intent> galleryIntents = new ArrayList<>();
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            throw new Exception("Can't find package manager");
        }
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo resolveInfo : resInfos) {
            if (resolveInfo.activityInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent intent = new Intent(captureIntent)
                        .setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name))
                        .setPackage(packageName)
                        .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputUri);
                galleryIntents.add(intent);
            }
        }

        Intent pick = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent chooserIntent = Intent.createChooser(pick, Localizer.get("Select source"));

        // The landscape gallery choice is offered only when the landscape folder already holds at
        // least one .yla file.
        if (hasLandscapeFiles()) {
            galleryIntents.add(new Intent(context, LandscapeGallery.class));
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, galleryIntents.toArray(new Parcelable[galleryIntents.size()]));

        return chooserIntent;
    }

    public boolean hasLandscapeFiles() {
        boolean result = false;
        // This is the same folder getCacheDirPath returns for location keys other than 2 and 3.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.LANDSCAPE_FOLDER);
        if (dir.exists()) {
            String[] files = dir.list(new FilenameFilter() {
                public boolean accept(File directory, String fileName) {
                    return fileName.endsWith(".yla");
                }
            });
            if (files != null && files.length > 0) {
                result = true;
            }
        }
        return result;
    }

    public boolean hasCachedPhoto(PhotoData photoData, int locationKey) {
        LandscapeInfo landscapeInfo = photoData.landscapeInfo;
        File cacheFile = getCacheFile(landscapeInfo, locationKey);
        return cacheFile != null && cacheFile.exists();
    }

    /**
     * The progress dialog is dismissed before the caller's callback runs. deleteSource is passed
     * on as the task's delete-source flag.
     */
    public void startSaving(Context context, PhotoData photoData, boolean deleteSource, final OnDoneCallback callback) {
        // The dialog uses the context argument, not the instance's context field.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "YoWindow", Localizer.get("Please wait..."));
        SaveLandscapeTask task = new SaveLandscapeTask(context, photoData, new OnDoneCallback() {
            @Override
            public void onDone() {
                progressDialog.dismiss();
                callback.onDone();
            }
        });
        // The flag is set before execute so that the task sees it when it runs.
        task.setDeleteSource(deleteSource);
        task.execute();
    }

    @NonNull
    public File getCacheFile(LandscapeInfo info, int locationKey) {
        // The file name is the landscape's name plus ".yla" in the folder chosen by locationKey.
        return getCacheFileByName(info.getName(), locationKey);
    }

    @NonNull
    public File getCacheFileByName(String title, int locationKey) {
        String filename = title + ".yla";
        return new File(getCacheDirPath(locationKey) + File.separator + filename);
    }

    public boolean isInCacheDir(String dir) {
        // Compares against the location-key-2 folder, ignoring case, after both paths are made
        // absolute.
        String cacheDir = getCacheDirPath(2);
        return new File(cacheDir).getAbsolutePath().equalsIgnoreCase(new File(dir).getAbsolutePath());
    }

    @NonNull
    public String getCacheDirPath(int locationKey) {
        String cacheDirPath;
        switch (locationKey) {
            case 2:
                cacheDirPath = new File(context.getExternalCacheDir().getAbsolutePath(), AppConstants.CACHE_FOLDER).getAbsolutePath();
                break;
            case 3:
                File appDir = context.getCacheDir();
                cacheDirPath = new File(appDir.getAbsolutePath(), ".thumbnails").getAbsolutePath();
                break;
            default:
                cacheDirPath = Environment.getExternalStorageDirectory() + File.separator + AppConstants.LANDSCAPE_FOLDER;
        }
        return cacheDirPath;
    }

    /**
     * Returns a name without the extension. If "Lake.yla" exists it tries "Lake_2", "Lake_3" and
     * so on, so the first suffix used is 2, never 1.
     */
    public String getUniqueFileName(String baseName, int locationKey) {
        File file = new File(getCacheDirPath(locationKey), baseName + ".yla");
        String name = baseName;
        int i = 1;
        while(file.exists()) {
            ++i;
            name = baseName + "_" + i;
            file = new File(getCacheDirPath(locationKey), name + ".yla");
        }
        return name;
    }

    /**
     * The inner class lets PhotoIO's methods set its private flags directly. uri is filled only
     * for picture results, and fromCamera only for camera captures.
     */
    public class PickResult {
        public Uri uri;
        private boolean success = false;
        private boolean isNew = false;
        private LandscapeInfo landscapeInfo = null;
        private boolean fromCamera = false;

        public boolean isSuccess() {
            return success;
        }

        public boolean isNewItem() {
            return isNew;
        }

        public LandscapeInfo getLandscapeInfo() {
            return landscapeInfo;
        }
    }

    public Bitmap rotateBitmap(Bitmap original, int orientation) {
        Matrix matrix = new Matrix();
        // Any integer angle is wrapped by % 360, e.g. 450 gives 90. Negative angles stay negative
        // and rotate the other way.
        matrix.setRotate(orientation % 360);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
    }

    /**
     * Called once a save finishes; startSaving dismisses its progress dialog before forwarding
     * this call.
     */
    public interface OnDoneCallback {
        void onDone();
    }
}
