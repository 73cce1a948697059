/*
 * Opens the archive stream in a way chosen by the URI scheme, then scans the zip for the first
 * entry whose name ends with the info extension. That entry is parsed into a LandscapeInfo and
 * registered in the shared collection. When an info entry is found, a PictureLandscape is built
 * and initialised, and its preload task is added as a child of this task. Without one, a
 * SkyLandscape is set and init returns with no child. Failures while opening, reading or parsing
 * end the task through errorFinish.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.Log2;
import rs.lib.Platform;

import yo.lib.skyeraser.core.io.InputStreamHelper;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.picture.PictureLandscape;
import yo.lib.utils.IoUtils;

/**
 * Loads a landscape from a zip archive given by a URI or a plain path. An archive without an
 * info entry falls back to a SkyLandscape.
 */
public class LandscapeFileLoadTask extends LandscapeLoadTask {
	private Uri myUri;

	public LandscapeFileLoadTask(YoStage stage, Uri uri) {
		super(stage, uri.toString());
		myUri = uri;
		myName = "LandscapeFileLoadTask, uri:" + uri;
	}

	@Override
	protected void doInit() {
		super.doInit();
		InputStream stream = null;
        try {
        	// Other forms (a plain path, the app's own scheme) are opened by InputStreamHelper.
        	if ("file".equals(myUri.getScheme())) {
        		String path = myUri.getPath();
        		File file = new File(path);
            	stream = new FileInputStream(file);
        	}
        	else if ("content".equals(myUri.getScheme())) {
            	Context context = Platform.getInstance().getContext();
            	stream = context.getContentResolver().openInputStream(myUri);
        	}
        	else stream = InputStreamHelper.openInputStream(Platform.getInstance().getContext(), myUri);
		} catch (FileNotFoundException e) {
			errorFinish(e);
			return;
		}
        LandscapeInfo landscapeInfo = null;
        try {
			ZipInputStream zipStream = new ZipInputStream(stream); 
			while(true) {
				ZipEntry entry = zipStream.getNextEntry();
				if (entry == null) break;
				String name = entry.getName();
				// Matching is by suffix only, and the first matching entry ends the scan, so any
				// later info entries are ignored.
				if (name.endsWith(LandscapeInfo.JSON_FILE_EXTENTION)) {
					// The zip stream is positioned at this entry's data, so the JSON is read
					// straight from it. The URI string becomes the info's url, replacing any url
					// stored in the JSON.
					landscapeInfo = LandscapeInfo.loadJson(myUri.toString(), zipStream);
					LandscapeInfoCollection.geti().put(landscapeInfo);
					break;
				}
				zipStream.closeEntry();
			}
			if (landscapeInfo == null) {
				Log2.log("LandscapeFileLoadTask.doInit(), Landscape info is null");
				landscape = new SkyLandscape(myYoStage);
				return;
			}
		} catch (IOException e) {
			errorFinish(e);
			return;
		} catch (JSONException e) {
			errorFinish(e);
			return;
		} finally {
			// This runs on every exit from the try, including the early SkyLandscape return, so
			// the source stream is closed before any picture landscape is built.
			IoUtils.closeSilently(stream);
		}
        // Reached only when an info entry was parsed. The landscape's preload task is attached to
        // this task as a child.
        landscape = new PictureLandscape();
        landscape.init(myYoStage, landscapeInfo);
        this.add(landscape.createPreloadTask(myYoStage));
	}
}
