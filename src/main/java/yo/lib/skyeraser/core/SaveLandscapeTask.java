/*
 * Saves the edited photo as an uncompressed zip archive in the app cache on a background thread,
 * then reports the archive path on the main thread. saveLandscape moves an existing archive aside
 * to ".tmp" and writes three entries: the landscape JSON, the raw photo bytes and a PNG mask. It
 * then deletes a stale thumbnail and the replaced archive, and can delete the source photo. On any
 * failure it puts the moved-aside archive back and returns "". handleResult stores that path, or
 * "", as the landscape URL and calls the done callback.
 */
package yo.lib.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.Log2;
import rs.lib.locale.Localizer;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

public class SaveLandscapeTask extends AsyncTask<String, Void, String> {

    /**
     * Supplies the landscape info, the raw photo bytes, the mask and preview bitmaps and the
     * source photo URI; its landscape info is changed both by the save and by handleResult.
     */
    private final PhotoData data; 
    private final PhotoIO.OnDoneCallback callback;
    private final Context context;
    /**
     * False unless setDeleteSource(true) is called; when true, the source photo is deleted once
     * the archive has been written.
     */
    private boolean deleteSource;

    public SaveLandscapeTask(Context context, PhotoData data,
                             PhotoIO.OnDoneCallback callback) {
        this.data = data;
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    /**
     * Runs on the main thread. An empty result shows a localized error toast, but the URL is still
     * set to that result, so the callback fires in every case.
     */
    protected void handleResult(String result) {
        Logger.log("PhotoIO::SaveLandscapeTask", "onPostExecute: result=%s", result);
        if (TextUtils.isEmpty(result)) {
            String text = Localizer.get("Error");
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
        data.landscapeInfo.setUrl(result);
        callback.onDone();
    }

    @SuppressLint("NewApi")
    @Override
    protected String doInBackground(String... params) {
        return saveLandscape(params);
    }

    @SuppressLint("NewApi")
    protected String saveLandscape(String... params) {
        Logger.log("PhotoIO::SaveLandscapeTask", "doInBackground");
        long start = System.currentTimeMillis();
        ZipOutputStream zos = null;
        File fileToSave = null;
        File tempFile = null;
        try {
            LandscapeInfo li = data.landscapeInfo;
            PhotoIO photoIO = new PhotoIO(context);

            fileToSave = photoIO.getCacheFile(li, 1);
            // An existing archive is renamed to the same path plus ".tmp" so the catch block can
            // restore it if writing fails; if the rename fails, nothing is written and "" is
            // returned.
            if (fileToSave.exists()) {
                tempFile = new File(fileToSave.getAbsolutePath() + ".tmp");
                if (!fileToSave.renameTo(tempFile)) {
                    Logger.log("PhotoIO::SaveLandscapeTask", "doInBackground: Can't save temp file: " + fileToSave);
                    return "";
                }
                fileToSave = photoIO.getCacheFile(li, 1);

            } else {
                File dir = fileToSave.getParentFile();
                // On the first save for this landscape, the cache folder is created before the
                // stream opens the file.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }

            String url = data.landscapeInfo.getUrl();
            // If the landscape was saved before under another name, tempFile is pointed at the
            // cache file for that old name so it is deleted after a successful write; for example,
            // an old URL ending "a.yla" and a new target "b.yla" compare "a" with "b" and mark "a"
            // for deletion.
            if (!TextUtils.isEmpty(url)) {
                Uri parsedUri = Uri.parse(url);
                String existingFileName = parsedUri.getLastPathSegment();
                existingFileName = existingFileName.replace(".yla", "");
                String newFileName = fileToSave.getName().replace(".yla", "");

                if (!newFileName.equals(existingFileName)) {
                    Logger.log("PhotoIO::SaveLandscapeTask", "doInBackground: file renamed from %s to %s",
                            existingFileName, newFileName);
                    tempFile = photoIO.getCacheFileByName(existingFileName, 1);
                }
            }

            // A horizon level of -1 is treated as unset and saved as 500; any other value, such as
            // 320, is kept.
            int level = 500;
            if (li.getHorizonLevel() != -1) {
                level = li.getHorizonLevel();
            }
            // The JSON written next refers to the two entry names used below.
            li.setPhotoPath("photo.jpg");
            li.setMaskPath("mask.png");
            li.setHorizonLevel(level);

            FileOutputStream fos = new FileOutputStream(fileToSave);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));
            zos.setLevel(ZipOutputStream.STORED); // no compression!

            // This entry keeps the stream's default method, so the stream fills in its sizes and
            // CRC itself.
            ZipEntry ze = new ZipEntry("landscape.ywlj");
            zos.putNextEntry(ze);
            li.saveJson(zos);
            zos.closeEntry();

            CRC32 crc = new CRC32();

            // STORED entries need size, compressed size and CRC set before putNextEntry, or
            // ZipOutputStream throws; for uncompressed data both sizes equal the byte count.
            ze = new ZipEntry("photo.jpg");
            ze.setMethod(ZipEntry.STORED);
            ze.setSize(data.rawData.length);
            ze.setCompressedSize(data.rawData.length);
            crc.update(data.rawData);
            ze.setCrc(crc.getValue());
            zos.putNextEntry(ze);
            zos.write(data.rawData, 0, data.rawData.length);
            zos.closeEntry();

            File thumbsDir = new File(photoIO.getCacheDirPath(3));
            // A thumbnail named after the archive plus ".thumbnail" would show the old content, so
            // it is deleted; a failed delete is only logged and does not stop the save.
            String thumbName = fileToSave.getName() + ".thumbnail";
            File thumbnail = new File(thumbsDir, thumbName);
            if (thumbnail.exists()) {
                Logger.log("PhotoIO::SaveLandscapeTask", "doInBackground: deleting thumb %s", thumbnail.getAbsolutePath());
                if (!thumbnail.delete()) {
                    Logger.log("PhotoIO::SaveLandscapeTask", "doInBackground: Can't delete existing thumbnail!");
                }
            }

            ze = new ZipEntry("mask.png");
            ze.setMethod(ZipEntry.STORED);
            Bitmap toSave = data.bitmap;
            // Without a mask bitmap, a fully transparent ARGB_8888 bitmap the size of the preview
            // is saved instead and recycled after encoding; data.bitmap itself is never recycled
            // here.
            if (toSave == null) {
                toSave = Bitmap.createBitmap(data.previewBitmap.getWidth(),
                        data.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                toSave.eraseColor(Color.TRANSPARENT);
            }
            toSave.setHasAlpha(true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            toSave.compress(Bitmap.CompressFormat.PNG, 100, bos);
            if (toSave != data.bitmap) {
                toSave.recycle();
            }

            ze.setSize(bos.size());
            ze.setCompressedSize(bos.size());

            byte[] bytes = bos.toByteArray();

            // The shared CRC32 must be reset, or the mask's checksum would also cover the photo
            // bytes.
            crc.reset();
            crc.update(bytes);
            ze.setCrc(crc.getValue());
            zos.putNextEntry(ze);
            zos.write(bytes, 0, bytes.length);
            zos.closeEntry();

            // The moved-aside or old-named archive is removed only after all three entries are
            // written.
            if (tempFile != null) {
                tempFile.delete();
            }
            Logger.log("PhotoIO::SaveLandscapeTask", "doInBackground: finished in %d ms",
                    System.currentTimeMillis() - start);

            if (deleteSource) {
                Uri source = data.sourcePhotoUri;
                boolean success = false;
                // A file URI is deleted from disk and a content URI through the ContentResolver;
                // for any other scheme success stays false. The outcome is only logged and does
                // not change the returned path.
                if (source.getScheme().startsWith("file")) {
                    //noinspection ConstantConditions
                    File file = new File(data.sourcePhotoUri.getPath());
                    success = file.delete();
                } else if (source.getScheme().startsWith("content")) {
                    success = context.getContentResolver().delete(source, null, null) > 0;
                }

                Logger.log("PhotoIO::SaveLandscapeTask", "doInBackground: removing source %s success=%b", data.sourcePhotoUri, success);
            }

            return fileToSave.toString();
        } catch (Exception e) {
            Log2.logException(e);
            // On any exception the partly written archive is removed, an archive moved aside to
            // ".tmp" takes its name back, and "" is returned. The zip stream is closed in finally
            // either way.
            if (fileToSave != null) {
                FileUtils.deleteRecursively(fileToSave);
                new File(fileToSave.getAbsolutePath() + ".tmp").renameTo(fileToSave);
            }
            return "";
        } finally {
            IoUtils.closeSilently(zos);
        }
    }

    /**
     * Must be called before the task executes, since the flag is read on the background thread.
     */
    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }


}
