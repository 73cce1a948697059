/*
 * Forms the base of the undo chains: each command links to the one before it, renders a bitmap and
 * can keep its result as PNG bytes encoded on a shared background thread. compressAsync renders
 * the previous chain on the calling thread, draws the bitmap on top and queues the encoding; the
 * callback then runs on the main thread. Until the bytes exist, decompress returns null, and lock
 * guards the handoff of the bytes between threads.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import yo.lib.skyeraser.core.ResultCode;
import yo.lib.skyeraser.util.Logger;

public abstract class Command {

	/**
	 * One thread is shared by all commands, so encodings run one at a time in submission order.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();
	private Command previous;
	private byte[] compressed = null;
	private int cachedDepth = 0;

	private final Object lock = new Object();

	@Override
	public String toString() {
		String myPrevCmd = previous != null ? previous.getClass().getSimpleName() : null;
		return "Command{" +
				" this=" + getClass().getSimpleName() +
				" myPrevCmd=" + myPrevCmd +
				'}';
	}

	public Command(@Nullable Command previous) {
		this.previous = previous;
	}

	public void setPrevious(Command previous) {
		this.previous = previous;
	}

	@Nullable
	public Command getPrevious() {
		return previous;
	}

	public void recycle() {}

	public int getDepth() {
		// A root counts 1. A cachedDepth of 0 means not yet computed, and once it is cached a
		// later setPrevious does not change it.
		if (previous == null) {
			return 1;
		}

		if (cachedDepth == 0) {
			cachedDepth = previous.getDepth() + 1;
		}

		return cachedDepth;
	}


	protected void compressAsync(final Bitmap bitmap, final Callback callback) {
		// The previous chain's render must be mutable, since drawOnto draws into it.
		final Bitmap toCompress = previous != null ? drawOnto(bitmap, previous.render()) : bitmap;

		executor.execute(new CompressTask(toCompress, callback));
	}

	@Nullable
	protected Bitmap decompress() {
		byte[] bytes;
		synchronized (lock) {
			bytes = compressed;
		}

		if (bytes == null) {
			Logger.log("Command", "unCompress: NOT compressed yet.");
			return null;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoded as mutable, so callers such as drawOnto can draw into the result.
		opts.inMutable = true;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}

	public abstract ResultCode getStatus();
	public abstract Bitmap render();

	/**
	 * Draws toDraw at the origin into background and returns that same bitmap.
	 */
	protected Bitmap drawOnto(Bitmap toDraw, Bitmap background) {
		Canvas canvas = new Canvas(background);
		canvas.drawBitmap(toDraw, 0, 0, null);
		return background;
	}

	protected interface Callback {
		void onDone();
	}

	private class CompressTask implements Runnable {

		private final Bitmap bitmap;
		private final Callback callback;

		CompressTask(Bitmap bitmap, Callback callback) {
			this.bitmap = bitmap;
			this.callback = callback;
		}

		@Override
		public void run() {
			Logger.log("Command", "compressing: started");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] compressed = stream.toByteArray();
			// The bytes are published before onDone is posted, so a decompress call from the
			// callback finds them.
			synchronized (lock) {
				Command.this.compressed = compressed;
			}
			Handler handler = new Handler(Looper.getMainLooper());

			Logger.log("Command", "compressing: finished");
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onDone();
				}
			});

		}
	}
}
