/*
 * Starts either the system image picker or an in-app landscape gallery for a result, then turns
 * the returned Uri into a listener callback. The hosting activity must pass its result to
 * onActivityResult, using requestCode to match it. A path ending in .yla is passed on unchanged.
 * Any other image is decoded at a size near the screen, written as a JPEG into the app's external
 * storage folder under a random name, and reported as picture.<name>.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rs.lib.Log2;
import rs.lib.Screen;
import rs.lib.locale.Localizer;
import yo.lib.AppConstants;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.system.gallery.LandscapeGallery;

public class PhotoImporter {
	private Activity activity;
	/**
	 * Both launchers pass this to startActivityForResult, and the host compares it to pick out
	 * results for this object. It defaults to 0.
	 */
	public int requestCode = 0;
	private PhotoImportListener listener;

	public PhotoImporter(Activity activity) {
		this.activity = activity;
	}
	
	public void release () {
		
	}
	
	/**
	 * True when PhotoIO finds saved landscape files for this activity.
	 */
	public boolean hasSkyEraser () {
		return new PhotoIO(activity).hasLandscapeFiles();
	}
	
	public void launchGallery () {
		activity.startActivityForResult(new Intent(activity, LandscapeGallery.class), requestCode);
	}
	
	public void pickPhoto () {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		// This list stays empty, so the chooser lists only the handlers of the pick intent.
		List<Intent> extras = new ArrayList<Intent>();

		Intent chooserIntent =  Intent.createChooser(photoPickerIntent, Localizer.get("Photo source"));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toArray(new Parcelable[extras.size()]));
		activity.startActivityForResult(chooserIntent, requestCode);
	}
	
	/**
	 * resultCode is only logged, never checked. A null intent or a null data Uri ends the call
	 * with no callback.
	 */
	public void onActivityResult (int resultCode, Intent imageReturnedIntent) {
		if( imageReturnedIntent != null )			
		{
			Uri selectedImage = imageReturnedIntent.getData();
			Log2.log("AppController.onPhotoSelected(), resultCode=" + resultCode);
			if (selectedImage != null) {
				if (selectedImage.getPath().endsWith(".yla")) {
					openProjectFile(selectedImage);
				} else {
					importPhoto(selectedImage);
				}
			}
		}
	}
	
	private void openProjectFile(Uri uri) {
		notifyListener(uri.getPath());
	}

	/**
	 * Decodes twice from one stream: first the bounds only, then the pixels with a sample size.
	 * Between passes the stream is reset, or reopened if the reset fails. A failed open or decode
	 * shows a short toast and skips the callback.
	 */
	private void importPhoto (Uri selectedImage) {
		InputStream imageStream = null;	
		try {
			imageStream = activity.getContentResolver().openInputStream(selectedImage);
		}
		catch (FileNotFoundException e) {
			Toast.makeText(activity.getBaseContext(), "Can't load photo", Toast.LENGTH_SHORT).show();
			Log2.error(e);
			
			return;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// at first run we only obtain size information
		options.inJustDecodeBounds = true;

		if (!imageStream .markSupported()) {
			imageStream  = new BufferedInputStream(imageStream );
		}

		// readlimit = 1 Mb
		imageStream .mark(1024 * 1024);
		// With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
		// outHeight.
		Bitmap bitmap = BitmapFactory.decodeStream(imageStream , null, options); 
		int bitmapW = options.outWidth;
		int bitmapH = options.outHeight;
		int screenW = Screen.getWidth();
		int screenH = Screen.getHeight();
		//reduce bitmap size to optimal one
		options = new BitmapFactory.Options();
		// Photo size is divided by screen size in integers, and the larger ratio wins. A 4000x3000
		// photo on a 1080x1920 screen gives max(3, 1) = 3. A photo smaller than the screen gives
		// 0, which the decoder treats as 1, full size.
		options.inSampleSize = Math.max(bitmapW / screenW, bitmapH / screenH);
		try {
			// The bounds pass must stay within the 1 MB mark limit for this reset to reach the
			// start of the stream; past it the stream is opened again.
			imageStream.reset();
		}
		catch (IOException e) {
			Log2.error(e);
			try {
				imageStream.close();
				// Reopening gives a fresh stream positioned at the start for the second decode.
				imageStream = activity.getContentResolver().openInputStream(selectedImage);
			}
			catch (IOException e2) {
				Log2.error(e2);
			}
		}
		
		bitmap = BitmapFactory.decodeStream(imageStream, null, options);
		try {
			imageStream.close();
		}
		catch (IOException e) {
			Log2.error(e);
		}
		if( bitmap == null )
		{
			Toast.makeText(activity.getBaseContext(), "Can't load photo", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The target folder is AppConstants.storageDirName under the external storage root.
			// mkdirs leaves an existing folder as it is.
			String dirPath = Environment.getExternalStorageDirectory() + "/" + AppConstants.storageDirName + "/";
			File targetDir = new File(dirPath);
			targetDir.mkdirs();
			// A random UUID name keeps each import from overwriting an earlier one.
			String pictureName = UUID.randomUUID().toString() + ".jpg";
				
			String photoPath = new File(targetDir, pictureName).getAbsolutePath();
			try {
				saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, photoPath);
			}
			catch (IOException ioe) {
				Toast.makeText(activity.getBaseContext(), "Can't import photo", Toast.LENGTH_SHORT).show();
				// The bitmap is recycled on both the failure and the success path, so its pixel
				// memory is released right after saving.
				bitmap.recycle();
				return;
			}

			bitmap.recycle();
			
			// The listener gets the prefixed file name, not the absolute path, whereas project
			// files pass the Uri path.
			notifyListener("picture." + pictureName);
		}
	}
	
	private void notifyListener(String path) {
		if (listener != null) {
			listener.onPhotoImported(path);
		}
	}
	
	/**
	 * importPhoto calls this with quality 100. The stream is flushed and closed after compress,
	 * then the path is logged. An exception from opening the file reaches the caller, which shows
	 * a toast.
	 */
	protected void saveBitmap (Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(path);
		bitmap.compress(format, quality, outputStream);
		outputStream.flush();
		outputStream.close();
		Log2.log("Picture imported to file, path: \"" + path + "\"");
	}

	public interface PhotoImportListener {
		void onPhotoImported(String photoPath);
	}
	
	public void setListener(PhotoImportListener value) {
		listener = value;
	}
	
	/**
	 * Applies the same .yla suffix test as onActivityResult to the intent's data Uri.
	 */
	public boolean isProjectIntent (Intent intent) {
		Uri uri = intent.getData();
		return uri.getPath().endsWith(".yla");
	}
}
