/*
 * Loads a picture landscape into a texture. A worker thread opens the landscape URL as a zip,
 * decodes photo.jpg at a sample size fitted to the screen and to free memory, then decodes
 * mask.png sized to that photo. Success or failure is posted through myThreadController. If the
 * load was not cancelled and has no error, doFinish cuts the mask out of the photo, blurs the
 * result and hands it to the base texture. scale records the decode ratio.
 */
package yo.lib.stage.landscape.picture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.LibContext;
import rs.lib.Log2;
import rs.lib.Screen;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.display.TextureLoadTask;
import rs.lib.event.Event;
import rs.lib.util.MathUtil;
import rs.lib.util.MemoryUtil;

import yo.lib.skyeraser.core.io.InputStreamHelper;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class PictureLandscapeTextureLoadTask extends TextureLoadTask {
	private static final double BYTES_IN_MEGABYTE = 1048576;
	private static final int BLUR_FACTOR = 2;
	public float scale = 1;
	public Context activityContext;
	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;
	private final LandscapeInfo myLandscapeInfo;
	
	protected PictureLandscapeTextureLoadTask(rs.lib.display.BaseTexture texture, LandscapeInfo landscapeInfo) {
		super(texture);
		myLandscapeInfo = landscapeInfo;
	}
	
	@Override
	protected void doStart() {
		// runningThreadCount is lowered again in whichever posted success or error runnable runs.
		Log2.threadCount++;
		Log2.runningThreadCount++;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				loadBitmaps();
			}
		}, "PictureLandscapeTextureLoadTask thread").start();			
	}
	
	private void loadBitmaps() {
		InputStream is;
		Context context = LibContext.getInstance().getContext();
		Uri uri = Uri.parse(myLandscapeInfo.getUrl());
		try {
			if("file".equals(uri.getScheme())) {
				File file = new File(uri.getPath());
				is = new FileInputStream(file);
			} else if("content".equals(uri.getScheme())) {
				is = context.getContentResolver().openInputStream(uri);
			} else {
				is = InputStreamHelper.openInputStream(context, uri);
			}
        } catch (FileNotFoundException e) {
        	// A stream that cannot be opened is reported through the same posted error path as a
        	// read failure.
        	onBitmapsThreadError(e);
        	return;
		}
		try {
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry ze;
			// Entries are matched by exact name and any others are skipped. mask.png is sized
			// against myPictureBitmap, so photo.jpg must come earlier in the archive.
			while((ze = zis.getNextEntry()) != null){
				switch(ze.getName()) {
					case "photo.jpg":
						myPictureBitmap = readPhoto(zis);
					Log2.log("after photo loaded, available memory=" + MemoryUtil.getAvailableMemoryMb());
					break;
					case "mask.png":
						myMaskBitmap = readMask(zis, myPictureBitmap, 0);
						Log2.log("after mask loaded, available memory=" + MemoryUtil.getAvailableMemoryMb());
					break;
				}
				zis.closeEntry();
			}
		} catch (IOException e) {
			onBitmapsThreadError(e);
			return;
		} finally {
			// The finally block also runs on the error return, so the source stream is closed on
			// both paths.
			IoUtils.closeSilently(is);
		}
		onBitmapsThreadSuccess();
	}
	
	private void onBitmapsThreadError(final Exception e) {
		// The counter update and errorFinish are handed to myThreadController instead of being
		// called from the worker thread.
		myThreadController.post(new Runnable() {
			
			@Override
			public void run() {
				Log2.runningThreadCount--;
				errorFinish(e);
			}
		});
	}
	
	private void onBitmapsThreadSuccess() {
		myThreadController.post(new Runnable() {
			
			@Override
			public void run() {
				Log2.runningThreadCount--;
				finish();
			}
		});
	}
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void doFinish(Event errorEvent) {
		super.doFinish(errorEvent);
		if(isCancelled() || myError != null) {
			return;
		}
		Bitmap bitmap = myPictureBitmap;
		boolean useMask = myMaskBitmap != null;
		if(useMask) {
			// A JPEG decode has no alpha, so alpha is switched on before DST_OUT erases the photo
			// wherever the mask is opaque. setHasAlpha is the API 12 call behind the TargetApi
			// annotation.
			bitmap.setHasAlpha(true);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(myMaskBitmap, 0, 0, paint);
			applyBlur(bitmap, BLUR_FACTOR);
			myMaskBitmap.recycle();
			myMaskBitmap = null;
		}
		myBaseTexture.setBitmap(bitmap);
		// The picture bitmap is recycled right after setBitmap and is unusable from here on.
		bitmap.recycle();
	}
	
	private void applyBlur(Bitmap bitmap, int factor) {
		// Halving and then doubling with filtering gives the blur. Odd sizes lose a pixel: 1001
		// wide becomes 500 and then 1000.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor, bitmap.getHeight() / factor, true);
		Bitmap upscaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledBitmap.getWidth() * factor, scaledBitmap.getHeight() * factor, true);
		scaledBitmap.recycle();
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		canvas.setBitmap(bitmap);
		canvas.drawBitmap(upscaledBitmap, 0, 0, paint);
		upscaledBitmap.recycle();
		Bitmap maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		// SRC_ATOP keeps the bitmap's own alpha, so the copy only recolours pixels that are
		// already present.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(maskBitmap, 0, 0, paint);
		maskBitmap.recycle();
	}
	
	private double findBlurMemoryMb(int width, int height) {
		int factor = BLUR_FACTOR;
		// Counts the full ARGB bitmap plus the half-size one. For 2000x1500 that is 12,000,000 +
		// 3,000,000 bytes, about 14.31 MB. The scaled term evaluates as ((width/2)*height)/2*4.
		int argbSizeOnOriginalSize = width * height * 4;
		int argbSizeOnScaledSize = width/factor * height/factor * 4;
		return ((long)argbSizeOnScaledSize + argbSizeOnOriginalSize) / BYTES_IN_MEGABYTE;
	}
	
	private Bitmap readPhoto(InputStream is) throws IOException {
		BitmapFactory.Options optionsJustBounds = new BitmapFactory.Options();
		optionsJustBounds.inJustDecodeBounds = true;
		if(!is.markSupported()) {
			is = new BufferedInputStream(is);
		}
		// The bounds decode and the EXIF read each end in reset(), so they must stay within this 1
		// MB mark, or reset can throw IOException.
		is.mark(1048576);
		BitmapFactory.decodeStream(is, null, optionsJustBounds);
		int screenWidth = Screen.getWidth();
		int screenHeight = Screen.getHeight();
		int originalWidth = optionsJustBounds.outWidth;
		int originalHeight = optionsJustBounds.outHeight;
		// A 4000 px wide photo on a 1920x1080 screen gives round(2.08) = 2 before toSampleSize.
		int sampleSize = Math.round((float)originalWidth / Math.max(screenWidth, screenHeight));
		sampleSize = MathUtil.toSampleSize(sampleSize);
		double availableMb = MemoryUtil.getAvailableMemoryMb();
		// sampleSize doubles, at most ten times, until photo, mask and blur memory plus a 25%
		// margin fit the memory measured once before the loop. For 4000x3000 at sample size 2 that
		// is 11.44 + 11.44 + 14.31 ≈ 37.2 MB, so about 46.5 MB must be free to keep 2.
		for(int i = 0; i < 10; i++) {
			double photoMemory = (originalWidth / sampleSize * originalHeight / sampleSize * 4) / BYTES_IN_MEGABYTE;
			double maskMemory = (originalWidth / sampleSize * originalHeight / sampleSize * 4) / BYTES_IN_MEGABYTE;
			double blurMemory = findBlurMemoryMb(originalWidth / sampleSize, originalHeight / sampleSize);
			double requiredMb = photoMemory + maskMemory + blurMemory;
			Log2.log("readPhoto(), availableMb=" + availableMb + ", requiredMb=" + requiredMb + ", sampleSize=" + sampleSize + ", photoMb=" + photoMemory + ", maskMb=" + maskMemory + ", blurMb=" + blurMemory);
			if(requiredMb * 1.25 < availableMb) {
				break;
			}
			sampleSize *= 2;
		}
		BitmapFactory.Options optionsPhoto = new BitmapFactory.Options();
		optionsPhoto.inSampleSize = sampleSize;
		optionsPhoto.inMutable = true;
		Log2.log("NEW PHOTO OPTIONS, Display: " + screenWidth + 
				" : " + screenHeight + " Image: " + originalWidth + 
				" : " + originalHeight + " sSize: " + optionsPhoto.inSampleSize);
		is.reset();
		// Rotation comes from EXIF data at the stream start, and the stream is rewound again for
		// the full decode.
		int rotation = ExifUtils.getRotation(is);
		is.reset();
		Log2.log("photo, before decodeStream(), availableMb=" + MemoryUtil.getAvailableMemoryMb());
		Bitmap photo = BitmapFactory.decodeStream(is, null, optionsPhoto);
		Log2.log("photo, after decodeStream(), availableMb=" + MemoryUtil.getAvailableMemoryMb());
		if(photo == null) {
			throw new IOException("Can't load photo");
		}
		Log2.log("NEW PHOTO loaded, Dimensions " + photo.getWidth() + " : " + photo.getHeight() + ", rotation " + rotation);
		Bitmap rotated = BitmapUtils.rotate(photo, rotation);
		Log2.log("photo, after rotateBitmap(), availableMb=" + MemoryUtil.getAvailableMemoryMb());
		
		// scale is written on the worker thread; sampleSize 2 gives 0.5.
		scale = 1f/sampleSize;
		return rotated;
	}
	
	/**
	 * A mask smaller than the photo is scaled up; a larger one is subsampled by a power of two
	 * rounded down and then scaled down, so 3000 px against 1000 px decodes at 1500 and is scaled
	 * to 1000.
	 */
	public static Bitmap readMask(InputStream is, Bitmap photo, int rotation) throws IOException {
		BitmapFactory.Options optionsJustBounds = new BitmapFactory.Options();
		optionsJustBounds.inJustDecodeBounds = true;
		if(!is.markSupported()) {
			is = new BufferedInputStream(is);
		}
		// available() of a zip entry is only 0 or 1, so the mark limit is 1 MB as in readPhoto.
		is.mark(1048576);
		BitmapFactory.decodeStream(is, null, optionsJustBounds);
		int maskWidth = optionsJustBounds.outWidth;
		int maskHeight = optionsJustBounds.outHeight;
		is.reset();
		BitmapFactory.Options optionsMask = new BitmapFactory.Options();
		boolean mustScale;
		// If either mask side is smaller than the photo, the mask is decoded in full and scaled
		// up. Only widths set the factor, which is applied to both axes.
		if(maskHeight < photo.getHeight() || maskWidth < photo.getWidth()) {
			mustScale = true;
			optionsMask.inSampleSize = 1;
		} else {
			mustScale = false;
			optionsMask.inSampleSize = toNearestPower2(Math.round((float)maskWidth / photo.getWidth()), false);
		}
		is.reset();
		Bitmap mask = BitmapFactory.decodeStream(is, null, optionsMask);
		// With subsampling, the factor uses the decoded width, for example 1000 * 2 / 3000 ≈
		// 0.667.
		float scaleFactor = mustScale ? (float)photo.getWidth() / maskWidth : (float)photo.getWidth() * optionsMask.inSampleSize / maskWidth;
		// No new bitmap is made when rotation is 0 and scaleFactor is exactly 1.
		if(rotation != 0 || scaleFactor > 1 || (!mustScale && scaleFactor < 1)) {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation);
			matrix.setScale(scaleFactor, scaleFactor);
			Bitmap unscaledMask = mask;
			mask = Bitmap.createBitmap(unscaledMask, 0, 0, unscaledMask.getWidth(), unscaledMask.getHeight(), matrix, false);
			// The unscaled mask is recycled once the transformed copy exists.
			unscaledMask.recycle();
		}
		return mask;
	}

	public static int toNearestPower2(int v, boolean roundUp) {
		int result;
		// Input of zero or less gives 1. Otherwise the base-2 logarithm is floored or ceiled, so 3
		// gives 2 when rounding down and 4 when rounding up.
		if(v <= 0) {
			result = 1;
		} else {
			double exponent = Math.log(v) / Math.log(2);
			result = (int)Math.pow(2, roundUp ? Math.ceil(exponent) : Math.floor(exponent));
		}
		return result;
	}
	
	public static class Builder extends TextureLoadTask.Builder {
		private final rs.lib.display.BaseTexture myTexture;
		private LandscapeInfo myLandscapeInfo;
		
		public Builder(rs.lib.display.BaseTexture texture, LandscapeInfo landscapeInfo) {
			myTexture = texture; 
			myLandscapeInfo = landscapeInfo;
		}
		
		@Override
		public TextureLoadTask create() {
			return new PictureLandscapeTextureLoadTask(myTexture, myLandscapeInfo);
		}
		
	}

}
