/*
 * Merges a chain of committed session results with the live ColorKillSession into the bitmaps that
 * are shown and saved. startSession must come first, then addMask, which seeds the session and a
 * blank committed root, before any stroke or fill commands. endSession folds the session's
 * composite into the committed chain and resets the session. Every change drops two cached
 * bitmaps, the session's mask render and the composite, so the getters rebuild them. popCommand
 * undoes session history first and only then steps back the committed chain.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;

import yo.lib.skyeraser.core.ResultCode;
import yo.lib.skyeraser.util.Logger;

public class ColorKillerHolder {

	private boolean selected;
	private int touchColor;
	private Canvas canvas;
	private Point lastTouch;
	private ColorKillSession session;

	/**
	 * The session's mask render, kept until invalidateCache recycles it.
	 */
	private Bitmap cachedBitmap;

	private final Paint dstAtopPaint;
	private Paint srcAtopPaint;
	private Paint dstInPaint;

	/**
	 * Built by getCompositeBitmap; drawPath draws on it in place, so its strokes persist until the
	 * cache is invalidated.
	 */
	private Bitmap cachedComposite;
	/**
	 * Committed results, newest first, on a blank root created by the first addMask.
	 */
	private Command committedCommand = null;

	private RectF dirtyRect = new RectF();

	public ColorKillerHolder() {
		canvas = new Canvas();

		srcAtopPaint = new Paint();
		srcAtopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		dstAtopPaint = new Paint();
		dstAtopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

		dstInPaint = new Paint();
		dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public void addMask(Bitmap bitmap) {
		// Only a warning is logged here; startSession must already have been called.
		if (session == null) {
			Logger.warn("ColorKillerHolder", "addMask: session NOT started");
		}
		session.addMask(bitmap);

		if (committedCommand == null) {
			// The committed root is a blank ARGB_8888 bitmap the size of the first mask.
			Bitmap initialBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			committedCommand = new InitBitmapCommand(initialBitmap, null);
		}
		invalidateCache();
	}

	private void invalidateCache() {
		Logger.log("ColorKillerHolder", "invalidateCache");
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		releaseComposite();
	}

	public void releaseComposite() {
		if (cachedComposite != null) {
			cachedComposite.recycle();
			cachedComposite = null;
		}
	}

	public void release() {
		invalidateCache();
		if (session != null) {
			session.reset();
			session = null;
		}
		recycleCommands(committedCommand);
		committedCommand = null;
	}

	/**
	 * Walks the chain from newest to oldest and calls recycle on each command.
	 */
	public static void recycleCommands(Command command) {
		Command cmd = command;
		while (cmd != null) {
			cmd.recycle();
			cmd = cmd.getPrevious();
		}
	}

	public void addStrokeCommand(Path path, Paint paint, int dx, int dy) {
		session.addStrokePath(path, paint, dx, dy);
		invalidateCache();
	}

	public void addFillCommand(Path path, Paint linePaint, Paint fillPaint, int dx, int dy) {
		session.addFillPath(path, linePaint, fillPaint, dx, dy);
		invalidateCache();
	}

	public boolean isEmpty() {
		// Empty means the committed chain holds at most its root and the session is missing or at
		// base.
		boolean committedNotEmpty = committedCommand != null && committedCommand.getPrevious() != null;
		if (committedNotEmpty) {
			return false;
		}

		boolean sessionNotBase = session != null && !session.isAtBase();
		return !sessionNotBase;
	}

	public void setTouchColor(int touchColor) {
		this.touchColor = touchColor;
	}

	public int getTouchColor() {
		return touchColor;
	}

	public Bitmap getResultBitmap() {
		// Unlike getCompositeBitmap, this draws the session's masked paths over the committed
		// render, and caches nothing.
		Bitmap committedBitmap = committedCommand.render();
		canvas.setBitmap(committedBitmap);
		if (hasSession() && !session.isAtBase()) {
			Bitmap sourceBitmap = getSourceBitmap();
			Bitmap bitmap = session.applyMask(sourceBitmap);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		return committedBitmap;
	}

	public int getPendingCount() {
		if (isEmpty()) {
			return 0;
		}

		// The committed depth includes its root, so a root plus two commits gives 3; it is added
		// to the session depth.
		int committedDepth = ColorKillSession.isRootCommand(committedCommand) ? 0 : committedCommand.getDepth();
		int sessionDepth = session != null ? session.getTotalDepth() : 0;

		return committedDepth + sessionDepth;
	}

	public ResultCode undoLastMask() {
		// The cached bitmaps are not invalidated here.
		return session.undoMask();
	}

	public Command peekCommand() {
		return session == null || session.peekLast() == null ? committedCommand : session.peekLast();
	}

	public Command popCommand() {
		Command result = null;

		if (session != null) {
			result = session.undo();
		}

		// The committed root is never popped, and the status from getStatus is discarded.
		if (result == null && committedCommand != null && committedCommand.getPrevious() != null) {
			result = committedCommand;
			result.getStatus();
			committedCommand = committedCommand.getPrevious();
		}

		if (result != null) {
			invalidateCache();
		}

		return result;
	}

	public Bitmap getCompositeBitmap() {
		if (cachedComposite != null) {
			return cachedComposite;
		}

		// At base the composite is the committed render itself; otherwise the committed render is
		// drawn over the session's masked paths.
		Bitmap bitmap = committedCommand.render();
		if (session.isAtBase()) {
			return cachedComposite = bitmap;
		}

		Bitmap sourceBitmap = getSourceBitmap();
		Bitmap applied = session.applyMask(sourceBitmap);
		canvas.setBitmap(applied);
		canvas.drawBitmap(bitmap, 0, 0, null);

		return cachedComposite = applied;
	}


	public void drawPath(Canvas canvas, Path path, Paint targetPaint) {
		path.computeBounds(dirtyRect, true);

		Bitmap sourceBitmap = getSourceBitmap();

		Bitmap compositeBitmap = getCompositeBitmap();
		this.canvas.setBitmap(compositeBitmap);

		// DST_ATOP gives the composite the mask's alpha, keeping composite colors where they exist
		// and filling the rest with the mask's.
		this.canvas.drawBitmap(sourceBitmap, 0, 0, dstAtopPaint); // mask src

		this.canvas.save();
		// Padding by stroke width plus one keeps the whole stroke inside the clip: a stroke of 8
		// turns bounds (10,10,50,50) into (1,1,59,59).
		final float pad = targetPaint.getStrokeWidth() + 1f;
		dirtyRect.union(dirtyRect.left - pad, dirtyRect.top - pad, dirtyRect.right + pad, dirtyRect.bottom + pad);
		// save and restore limit the clip to this path.
		this.canvas.clipRect(dirtyRect);

		this.canvas.drawPath(path, targetPaint);
		this.canvas.restore();

		// DST_IN cuts the composite, new stroke included, back to the mask's alpha before it is
		// drawn onto the caller's canvas.
		this.canvas.drawBitmap(sourceBitmap, 0, 0, dstInPaint);

		canvas.drawBitmap(compositeBitmap, 0, 0, null);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setLastTouch(Point lastTouch) {
		this.lastTouch = lastTouch;
	}

	public Point getLastTouch() {
		return lastTouch;
	}

	public void startSession() {
		Logger.log("ColorKillerHolder", "startColorKillSession");
		session = new ColorKillSession();
	}

	public void resumeSession() {
		Logger.log("ColorKillerHolder", "resumeColorKillSession");
	}

	public void endSession() {
		Logger.log("ColorKillerHolder", "endColorKillSession");
		saveCurrentSession();
		invalidateCache();
	}

	public ColorKillSession getSession() {
		return session;
	}

	/**
	 * Session content is committed as its composite, built here if no draw has built it yet; reset
	 * then clears the session.
	 */
	private void saveCurrentSession() {
		Logger.log("ColorKillerHolder", "saveCurrentSession");
		if (session != null && !session.isAtBase()) {
			if (getCompositeBitmap() != null) {
				committedCommand = new InitBitmapCommand(cachedComposite, committedCommand);
			}
			session.reset();
		}
	}

	public Bitmap getSourceBitmap() {
		// Null without a session; otherwise the mask render is built once and cached.
		if (cachedBitmap != null) {
			return cachedBitmap;
		}

		if (session == null) {
			return null;
		}

		cachedBitmap = session.getMaskBitmap();
		return cachedBitmap;
	}

	public boolean isSessionEmpty() {
		return session == null || session.isAtBase();
	}

	public boolean hasSession() {
		return session != null;
	}

	public boolean touchesMask(Path path, Paint paint, int dx, int dy) {
		// At base there is no mask content, so nothing can be touched.
		if (session.isAtBase()) {
			return false;
		}

		Bitmap maskBitmap = getSourceBitmap();
		Path pathCopy = new Path(path);
		RectF rectF = new RectF();
		float strokeWidth = paint.getStrokeWidth();
		float pad = strokeWidth / 2;
		pathCopy.computeBounds(rectF, true);

		// The path bounds grow by half the stroke width and shift by -dx, -dy into mask
		// coordinates; bounds left 30, stroke 10 and dx 20 start the scan at column 5.
		rectF.union(rectF.left - pad, rectF.top - pad, rectF.right + pad, rectF.bottom + pad);

		// Every call copies all width times height pixels of the mask into an int array before
		// scanning.
		int[] colors = new int[maskBitmap.getWidth() * maskBitmap.getHeight()];
		maskBitmap.getPixels(colors, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());

		for (int x = (int) rectF.left - dx; x <= (int) rectF.right - dx; x++) {
			// Columns and rows outside the mask are skipped, and any pixel whose ARGB value is
			// non-zero counts as a touch.
			if (x < 0 || x >= maskBitmap.getWidth()) {
				continue;
			}

			for (int y = (int) rectF.top - dy; y <= (int) rectF.bottom - dy; y++) {
				if (y < 0 || y >= maskBitmap.getHeight()) {
					continue;
				}

				int index = y * maskBitmap.getWidth() + x;
				if (colors[index] != 0) {
					return true;
				}
			}
		}

		return false;
	}

	public int getRedLength() {
		return (session != null && !session.isAtBase()) ? session.getRedPathLength() : 0;
	}

}
