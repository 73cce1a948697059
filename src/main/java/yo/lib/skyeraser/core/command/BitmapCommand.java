/*
 * Holds an ARGB_8888 bitmap, composited over the previous command's render, as a PNG encoded in
 * the background, and keeps an in-memory copy of the bitmap only until encoding ends.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.ResultCode;

public abstract class BitmapCommand extends Command {

	private Bitmap bitmap;

	public BitmapCommand(Bitmap bitmap, Command previous) {
		this(bitmap, previous, true);
	}

	public BitmapCommand(final Bitmap bitmap, Command previous, final boolean recycleOnDone) {
		super(previous);
		this.bitmap = Bitmap.createBitmap(bitmap);
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
			throw new IllegalArgumentException("Mask should have ARGB_8888 config!");
		}

		// Once the PNG is stored, the copy is dropped (and recycled when recycleOnDone is true),
		// so from then on render relies on the PNG.
		compressAsync(bitmap, new Callback() {
			@Override
			public void onDone() {
				if (recycleOnDone) {
					BitmapCommand.this.bitmap.recycle();
				}
				BitmapCommand.this.bitmap = null;
			}
		});
	}

	@Override
	public ResultCode getStatus() {
		return ResultCode.OK;
	}

	@Override
	public Bitmap render() {
		Bitmap bitmap = decompress();
		if (bitmap != null) {
			return bitmap;
		}

		// Before encoding ends, a root command returns a mutable copy and a chained one draws the
		// copy over the previous render.
		if (getPrevious() == null) {
			return this.bitmap.copy(this.bitmap.getConfig(), true);
		}

		return drawOnto(this.bitmap, getPrevious().render());
	}
}
