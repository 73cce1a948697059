/*
 * Paints a red mask over a photo and runs colour-kill selections on it, drawing the photo, the
 * mask and any colour-kill result through a zoomable, pannable transform. Each touch is mapped
 * through inverseMatrix into layout coordinates and then routed by editState. Pixel picking starts
 * a colour kill, the colour eraser erases through StrokeEraser, horizon mode sets a level, and in
 * every other state a path is drawn and saved to undoHolder when the finger lifts.
 * buildEditorCache composes the photo and mask into editorCache, which onDraw paints under
 * photoMatrix, while pinch and two-finger drag update photoMatrix together with its inverse.
 * Colour-kill work passes back and forth between uiHandler and a worker thread through messages 1
 * to 5. setContext, then setScreenWidth and setScreenHeight, then setPhoto must run before touches
 * or edits, because setPhoto creates undoHolder, maskBitmap and maskCanvas and reads the context
 * to size strokes.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import yo.lib.skyeraser.core.command.ColorKillerHolder;
import yo.lib.skyeraser.core.command.Command;
import yo.lib.skyeraser.core.command.SrcPathCommand;
import yo.lib.skyeraser.core.command.StubCommand;
import yo.lib.skyeraser.core.command.UndoHolder;
import yo.lib.skyeraser.core.command.UndoHolderImpl;
import yo.lib.skyeraser.cv.StrokeEraser;
import yo.lib.skyeraser.cv.ThumbnailComposer;
import yo.lib.skyeraser.a.BrushDrawable;
import yo.lib.skyeraser.ui.editor.EditorController;
import yo.lib.skyeraser.util.Logger;

public class DrawingView extends View implements Handler.Callback {

	/**
	 * Widths are in dp; scaledStrokeWidth turns them into layout pixels at the current zoom.
	 */
	private static final int DEFAULT_PEN_STROKE_WIDTH = 50;
	private static final int DEFAULT_SKY_ERASER_STROKE_WIDTH = 65;

	/**
	 * Used in place of the pen width while pzMode is on.
	 */
	private static final int PROBLEM_ZONE_STROKE_WIDTH = 70;

	private static final int ACTION_UP = MotionEvent.ACTION_UP;
	private static final int ACTION_MOVE = MotionEvent.ACTION_MOVE;
	private static final int ACTION_DOWN = MotionEvent.ACTION_DOWN;

	/**
	 * Colour for PEN paths and for strokePaint under every brush that sets a colour.
	 */
	private static final int BRUSH_COLOR = 0xffdc0000;

	// messages 1, 2 and 4 are posted to the ui handler, 3 and 5 to the worker handler
	private static final int MSG_UI_BEGIN_COLOR_KILL = 1;
	/**
	 * A pixel pick posts 1, which posts 2. Message 2 posts 3 to the worker, and 3 posts 4 back to
	 * the ui thread, which finishes the kill. Message 5 re-enters the chain at step 2.
	 */
	private static final int MSG_UI_LOAD_BITMAPS = 2;
	private static final int MSG_WORKER_APPLY_POINT = 3;
	private static final int MSG_UI_UPDATE_RESULT = 4;
	private static final int MSG_WORKER_RESTART_COLOR_KILL = 5;
	
	/**
	 * setBrushType maps each value to a pathPaint colour, and some values also to a new editState.
	 */
	public static enum BrushType {
		SKY, LAND, COLOR_KILLER, PROBLEM_ZONE, PEN, ERASER,
				PROBLEM_ZONE_ERASER, HORIZON, SMART_ERASER
	}

	/**
	 * SIMPLE_EDIT draws mask paths, COLOR_KILL_PIXEL picks a colour with a tap, COLOR_KILL_AREA
	 * draws paths against a colour-kill session, and COLOR_ERASER erases with StrokeEraser.
	 */
	public static enum EditState {
		SIMPLE_EDIT, COLOR_KILL_PIXEL, COLOR_KILL_AREA, COLOR_ERASER
	}

	public static interface OnEditEventListener {
		public void onEditEvent();
	}

	/**
	 * onColorKillFinished arrives through uiHandler, which runs on the thread that constructed the
	 * view.
	 */
	public static interface ColorKillerUiCallback {
		public void onMaskLoaded();
		public void onColorKillStarted();
		public void onColorKillFinished();
		public void onColorKillCleared();
		public void onPathCommitted();
		public void onPathRejected();
	}

	/**
	 * Stays null until setContext is called, yet onTouchEvent and the stroke-width helpers
	 * dereference it.
	 */
	private Context context = null;
	/**
	 * setPhoto replaces it and release sets it to null, so callers must not keep a reference
	 * across either call.
	 */
	public UndoHolder undoHolder;
	/**
	 * Holds the stroke in progress, in the same layout coordinates as the inverse-mapped touches.
	 * An empty path means no stroke is active.
	 */
	private Path path;
	private Paint pathPaint;
	private Paint strokePaint;
	private Paint bitmapPaint;
	private Paint maskOverlayPaint;
	private Paint colorKillPaint;
	/**
	 * Current zoom factor. Stroke widths are divided by it so they keep the same size on screen.
	 */
	private float scale = 1f;
	private boolean photoLoaded = false;
	/**
	 * Exists only while a finger is down in COLOR_KILL_PIXEL or COLOR_ERASER.
	 */
	private BrushDrawable magnifier;
	private long lastTouchTime = 0;
	private float lastTouchX = 0;
	private float lastTouchY = 0;
	// photo with the mask drawn over it
	private Bitmap editorCache;
	/**
	 * Canvas that draws into editorCache; it is created together with the cache.
	 */
	private Canvas editorCanvas;

	private StrokeEraser strokeEraser;
	/**
	 * True between an eraser ACTION_DOWN and ACTION_UP. cancelPath clears it so a pinch stops the
	 * erasing.
	 */
	private boolean strokeEraserActive = false;
	private int horizonDragX = 0;
	private Paint overlayPaint;

	/**
	 * Reused for each drag step so no matrix is allocated per move event.
	 */
	private Matrix scratchMatrix = new Matrix();
	private RectF bounds = new RectF();
	private boolean colorKillTouching = false;
    /**
     * Built lazily while horizonDragging is set, and dropped in onDraw otherwise so the next drag
     * rebuilds it.
     */
    private Bitmap filteredPhoto = null;
    /**
     * Draws into maskBitmap; setPhoto and setReleaseMask replace the two together.
     */
    private Canvas maskCanvas = null;
    private Bitmap tempBitmap;

    // HORIZON implementation
	private boolean horizonDragging = false;
	/**
	 * Photo row picked in horizon mode, clamped to 0..photoHeight-1.
	 */
	private int horizonLevel;
	private ColorRangeListener colorRangeListener;
	private boolean pzMode;
    private ColorsView colorsView;
	private Bitmap maskBitmap = null;
    /**
     * Gesture state. Single-finger drawing runs only while it is END.
     */
    private MotionType motionType = MotionType.END;
    // photo scale matrix
    private Matrix photoMatrix = new Matrix();
    /**
     * Recomputed after every change to photoMatrix so that touches map back into layout space.
     */
    private Matrix inverseMatrix = new Matrix();

	// photo working area
	private Bitmap photo;

	private int screenHeight;
	private int screenWidth;
    private BrushType brushType;
    private boolean horizonMode = false;
    private int bottomBarHeight;
	private float[] floatBuffer = null;
	private EditState editState = EditState.SIMPLE_EDIT;
	private Rect photoRect;
	private RectF photoRectF;
	/**
	 * True from a pixel-pick ACTION_DOWN until ACTION_UP or cancelPath; the colour kill starts
	 * only while it is set.
	 */
	private boolean pickingPixel;
	/**
	 * Offsets centre the photo in the screen-sized layout space. Each is half the gap between the
	 * screen size and the photo size, which may be negative.
	 */
	private int photoOffsetY;
	private Paint dstOverPaint = new Paint();

	private Bitmap colorKillBitmap;
	private int photoOffsetX;
	private int photoWidth;
	private int photoHeight;

	/**
	 * Receives the mask and red bitmaps and the touched point while a colour kill runs.
	 */
	private EditorController colorKillerCallback;
	/**
	 * 1 sends the point to applyPoint and 2 sends its coordinates to onTouchAt; any other value
	 * applies nothing.
	 */
	private int colorKillerMode = 2;
	private int filterColor;
    private float minScale;
	private boolean touchEnabled = true;

	private ColorKillerHolder colorKillerHolder = new ColorKillerHolder();
	private Handler workerHandler;
	private Handler uiHandler;
	/**
	 * Recreated at every colour-kill start. Its inverted flag acts as a busy guard for
	 * restartColorKill.
	 */
	private MaskSettings maskSettings;
    private boolean colorKillActive;
    private ColorKillerUiCallback colorKillerUiCallback;
    private OnEditEventListener editListener;
	/**
	 * Centre from the previous measurement; onMeasure uses it to keep the photo centred as the
	 * size changes.
	 */
	private Point viewCenter;
	private final ScaleListener scaleListener;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Five millimetres expressed in device pixels.
	 */
	private final int dimensionPx;

	public DrawingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Starts a worker HandlerThread whose looper runs until release quits it.
	 */
	public DrawingView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
		scaleListener = new ScaleListener();
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		HandlerThread workerThread = new HandlerThread("DrawingView worker handler thread");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper(), this);
		// Bound to the looper of the constructing thread, so the messages marked ui run there.
		uiHandler = new Handler(this);
		dimensionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5,
				getContext().getResources().getDisplayMetrics());
	}

	/**
	 * setBrushType is called only after path and both stroke paints exist, because it sets their
	 * colours.
	 */
	private void initPaints() {
		path = new Path();
		pathPaint = new Paint();
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		// In SRC mode a transparent ERASER colour writes transparent pixels into the mask instead
		// of drawing nothing.
		pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		pathPaint.setAntiAlias(false);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setAntiAlias(false);
		setBrushType(BrushType.PEN);
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		bitmapPaint.setAntiAlias(false);
		maskOverlayPaint = new Paint();
		// Alpha 180 of 255, so the photo stays visible under the mask overlay.
		maskOverlayPaint.setAlpha(180);
		maskOverlayPaint.setAntiAlias(false);
		colorKillPaint = new Paint();
		dstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		maskOverlayPaint.setAntiAlias(false);
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(false);
	}

    public void setBottomBarHeight(int bottomBarHeight) {
        this.bottomBarHeight = bottomBarHeight;
    }

	/**
	 * Fails if called before setPhoto or after release, because undoHolder is null then.
	 */
	public boolean canUndo() {
		return !undoHolder.isEmpty();
	}

	/**
	 * Has no effect while a stroke is in progress, because the live path is not yet an undo entry.
	 */
	public void undo() {
		Logger.log("CUT_PIXEL", "undo");
		if (!path.isEmpty()) {
			return;
		}
        Logger.log("CUT_PIXEL", "Undo working...");
        // The log argument is evaluated, so in a colour-kill state this line pops a colour-kill
        // command. Short-circuiting skips the pop in other states.
        Logger.log("CUT_PIXEL", "undo: other=%b", !isColorKillState() || undoColorKill() == null);
        // Runs in every state, after any colour-kill pop above.
        undoOtherCommand();
        invalidate();
	}

	private boolean isColorKillState() {
		return editState == EditState.COLOR_KILL_AREA || editState == EditState.COLOR_KILL_PIXEL;
	}

	private void undoOtherCommand() {
		if (undoHolder == null) return;
		Logger.log("CUT_PIXEL", "undoOtherCommand: undoHolder size=%d", undoHolder.size());
		ResultCode resultCode = undoHolder.undo();
		// Rebuilds the cache only when the undo actually changed something.
		if (resultCode != ResultCode.NOTHING) {
			buildEditorCache();
		} else if (resultCode == ResultCode.NOTHING) {
		}
	}

	/**
	 * Pops the newest colour-kill command and returns it, or returns null. If that pop empties the
	 * holder while a kill is active, the ui callback learns the result was cleared.
	 */
	private Command undoColorKill() {
		Logger.log("CUT_PIXEL", "undoColorKill: count=%d", colorKillerHolder.getPendingCount());
		Command command = colorKillerHolder.popCommand();
		if (command != null) {
			if (colorKillerHolder.peekCommand() == null && colorKillActive) {
				colorKillerUiCallback.onColorKillCleared();
			}
			buildEditorCache();
		}
		return command;
	}

	/**
	 * Drops the colour-kill session, hides the colours view, returns to SIMPLE_EDIT with the pen,
	 * and redraws.
	 */
	public void resetEditState() {
        colorKillerHolder.release();
        colorKillActive = false;
        if (colorsView != null) {
            colorsView.setVisibility(View.INVISIBLE);
        }
		if (editState == EditState.COLOR_KILL_AREA) {
			editState = EditState.SIMPLE_EDIT;
		} else {
			editState = EditState.SIMPLE_EDIT;
		}
		setBrushType(BrushType.PEN);
        buildEditorCache();
    }

	/**
	 * Returns null outside the pixel and eraser states; onTouchEvent calls it only after
	 * needsMagnifier confirms one of those.
	 */
	private BrushDrawable createMagnifier() {
		switch (editState) {
			case COLOR_KILL_PIXEL:
			case COLOR_ERASER:
				BrushDrawable drawable = new BrushDrawable();
				drawable.setCrosshairVisible(true);
				drawable.setOffset(photoOffsetX, photoOffsetY);
				return drawable;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before setPhoto, after release, or while disabled, the event is not consumed.
		if (!photoLoaded || !touchEnabled) {
			return false;
		}
		float originX = event.getX();
		float originY = event.getY();
		float[] point = new float[]{originX, originY};
		// Example: with photoMatrix scaling by 2 about (540, 960), a touch at (640, 960) maps to
		// (590, 960).
		inverseMatrix.mapPoints(point);
		float x = point[0];
		float y = point[1];
		// Every event goes to the detector so onScaleBegin and onScaleEnd can switch motionType.
		scaleDetector.onTouchEvent(event);
		
		// Exactly two pointers start or continue a drag, and any partial stroke or pixel pick is
		// discarded.
		if (motionType == MotionType.END || motionType == MotionType.DRAG) {
			if (handleTwoPointerGesture(event)) {
				colorKillTouching = false;
				cancelPath();
				return true;
			}
		}
		// After a pinch or a two-finger drag, the remaining events are swallowed until the last
		// finger lifts, which restores END.
		if (motionType == MotionType.PRE_END && event.getAction() == ACTION_UP) {
			motionType = MotionType.END;
		}
		if (motionType != MotionType.END) {
            cancelPath();
            return true;
		}
		if (horizonDragging) {
			handleHorizonTouch(event);
			return true;
		}
		float oneDp = context.getResources().getDisplayMetrics().density * 1;
		// Photo-relative coordinates. Example: photoOffsetX 100 and x 150 give px 50.
		float px = x - photoOffsetX;
		float py = y - photoOffsetY;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (needsMagnifier()) {
					magnifier = createMagnifier();
					magnifier.setClipRect(new Rect(0, 0, screenWidth, screenHeight - bottomBarHeight));
					// One screen dp divided by the zoom, so the crosshair line keeps the same size
					// on screen.
					magnifier.setStrokeWidth((int) (oneDp / scale));
					magnifier.setTouchPosition(x, y);
				}
				break;

			case MotionEvent.ACTION_UP:
				releaseMagnifier();
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (magnifier != null) {
					magnifier.setTouchPosition(x, y);
				}
				break;
		}
		if (editState == EditState.COLOR_KILL_PIXEL) {
			handlePixelTouch(event, originX, originY, x, y, px, py);
			return true;
		} else if (editState == EditState.COLOR_ERASER) {
			handleColorEraserTouch(event, px, py);
			return true;
		} else if (horizonMode) {
			// Example: with photoHeight 800, a y that is 900 below the photo top clamps to 799,
			// and a point above the photo clamps to 0.
			py = (int) y - photoOffsetY;
			if (py < 0) {
				py = 0;
			} else if (py >= photoHeight) {
				py = photoHeight - 1;
			}
			horizonLevel = (int) py;
			if (colorRangeListener != null) {
				colorRangeListener.onColorRangeChanged(horizonLevel);
			}
			buildEditorCache();
			invalidate();
			return true;
		} else {
			// The remaining states (SIMPLE_EDIT and COLOR_KILL_AREA) draw paths.
			if (colorsView != null) {
				colorsView.setVisibility(View.INVISIBLE);
			}
            if (editListener != null) {
                editListener.onEditEvent();
            }
        }
        // Computed on every event but applied only on ACTION_DOWN, so zooming mid-stroke does not
        // change the width.
        float strokeWidth = getPenStrokeWidth();
        switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				// The tiny segment makes a tap without movement a non-empty path that draws as a
				// round dot.
				path.rLineTo(0.1f, 0.1f);
				pathPaint.setStrokeWidth(strokeWidth);
				strokePaint.setStrokeWidth(strokeWidth);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				if (!path.isEmpty()) {
					// Strokes lying wholly outside the photo are dropped but still cleared below.
					boolean isSaved = pathIntersectsPhoto();
					if (isSaved) {
						savePath();
					} else {
						Logger.log("CUT_PIXEL", "onTouchEvent: skipping path cause out of rect.");
					}
					// Resetting makes path.isEmpty true again, which undo, cancelPath and
					// clearMaskIfEmpty all rely on.
					path.reset();
					if (isPathBrush()) {
						buildEditorCache();
					}
					if (colorKillerUiCallback != null && isSaved) {
						colorKillerUiCallback.onPathCommitted();
					}
				}
				break;
			default:
				// Other actions, such as pointer down or up carrying index bits, are not consumed
				// and do not redraw.
				return false;
		}
		// Pen and eraser strokes are redrawn on each move so the live stroke shows.
		if (isPathBrush() && event.getAction() != MotionEvent.ACTION_UP) {
			buildEditorCache();
		}
		invalidate();
		return true;
	}

	private boolean isPathBrush() {
		return brushType == BrushType.ERASER || brushType == BrushType.PEN;
	}

	/**
	 * In COLOR_KILL_AREA with a session, an eraser stroke goes into the session and undoHolder as
	 * a SrcPathCommand. A pen stroke that misses the mask is rejected and nothing is saved; one
	 * that touches it becomes a fill command plus a StubCommand in undoHolder. Without a session
	 * only undoHolder gets an entry. Every other state saves the path directly.
	 */
	private void savePath() {
		Logger.log("CUT_PIXEL", "onSavePath");
		if (editState == EditState.COLOR_KILL_AREA) {
			if (colorKillerHolder.hasSession()) {
				if (brushType == BrushType.ERASER) {
					colorKillerHolder.addStrokeCommand(path, pathPaint, photoOffsetX, photoOffsetY);
					undoHolder.saveCommand(new SrcPathCommand(path, pathPaint, photoOffsetX, photoOffsetY, null));
				} else if (!colorKillerHolder.touchesMask(path, pathPaint, photoOffsetX, photoOffsetY)) {
					if (colorKillerUiCallback != null) {
						colorKillerUiCallback.onPathRejected();
					}
				} else {
					colorKillerHolder.addFillCommand(path, pathPaint, strokePaint, photoOffsetX, photoOffsetY);
					undoHolder.saveCommand(new StubCommand(null));
				}
			} else {
				if (brushType == BrushType.ERASER) {
					undoHolder.saveCommand(new SrcPathCommand(path, pathPaint, photoOffsetX, photoOffsetY, null));
				} else {
					undoHolder.saveCommand(new StubCommand(null));
				}
			}
		} else {
			// Here the offsets are passed Y first, unlike the command constructors above.
			undoHolder.savePath(path, pathPaint, strokePaint, photoOffsetY, photoOffsetX);
		}
	}

	// paths lying completely outside the photo are not saved
	private boolean pathIntersectsPhoto() {
		RectF rectPath = new RectF();
		path.computeBounds(rectPath, false);
		RectF rectPhoto = new RectF();
		rectPhoto.set(photoOffsetX, photoOffsetY, photoOffsetX + photoWidth, photoOffsetY + photoHeight);
		// intersect changes rectPhoto, but only its boolean result is used. Example: a photo
		// spanning x 100..600 and a path spanning x 10..40 give false.
		if (rectPhoto.intersect(rectPath)) {
			return true;
		}
		return false;
	}

	public int getColorKillRedPathLength() {
		return colorKillerHolder.getRedLength();
	}

	/**
	 * Example: density 3, 50 dp and scale 2 give 150 / 2 = 75. At scale 200 the result would be
	 * 0.75, which is raised to 1.
	 */
	private float scaledStrokeWidth(float widthDp) {
		float widthPx = context.getResources().getDisplayMetrics().density * widthDp;
		return Math.max(1f, widthPx / scale);
	}

	private float getSkyEraserStrokeWidth() {
		return scaledStrokeWidth(DEFAULT_SKY_ERASER_STROKE_WIDTH);
	}

	private float getPenStrokeWidth() {
		int strokeWidth;
		if (pzMode) {
			strokeWidth = PROBLEM_ZONE_STROKE_WIDTH;
		} else {
			strokeWidth = DEFAULT_PEN_STROKE_WIDTH;
		}
		return scaledStrokeWidth(strokeWidth);
	}

	/**
	 * Down records the touch. Moves resample it at most every 250 ms, and up starts the kill at
	 * the last sample, so the picked pixel is where the finger rested. Example: a sample at 0 ms,
	 * a move at 100 ms ignored, and a move at 260 ms recorded.
	 */
	private void handlePixelTouch(MotionEvent event, float originX, float originY, float x, float y, float px, float py) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			colorKillTouching = true;
			pickingPixel = true;
			rememberTouch(System.currentTimeMillis(), px, py);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // contains excludes the right and bottom edges, so the coordinates stay valid indices
            // for photo.getPixel.
            if (pickingPixel && photoRectF.contains(lastTouchX, lastTouchY)) {
	            startColorKillAt((int) lastTouchX, (int) lastTouchY);
            }
            pickingPixel = false;
        } else if (System.currentTimeMillis() - lastTouchTime >= 250) {
			rememberTouch(System.currentTimeMillis(), px, py);
		}
		invalidate();
	}

	private void rememberTouch(long lastTouchTime, float lastTouchX, float lastTouchY) {
		this.lastTouchTime = lastTouchTime;
		this.lastTouchX = lastTouchX;
		this.lastTouchY = lastTouchY;
	}

	private void handleColorEraserTouch(MotionEvent event, float touchX, float touchY) {
		// The masked action is compared, so pointer index bits do not hide a down or up.
		int action = MotionEventCompat.getActionMasked(event);
		if (action == MotionEvent.ACTION_DOWN) {
			Logger.log("CUT_PIXEL", "handleTouchInColorEraserState: picking");
			if (strokeEraser != null) {
				strokeEraserActive = true;
				strokeEraser.setStrokeWidth(getSkyEraserStrokeWidth());
				strokeEraser.startPath();
				// Erasing uses photo-relative coordinates, matching the pixels of photo.
				strokeEraser.eraseAt(photo, (int) touchX, (int) touchY);
			}
			buildEditorCache();
		} else if (action == MotionEvent.ACTION_UP) {
			strokeEraser.stopPath();
			strokeEraserActive = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (strokeEraser != null) {
				if (strokeEraserActive) {
					strokeEraser.eraseAt(photo, (int) touchX, (int) touchY);
				}
			}
			buildEditorCache();
		}
		invalidate();
	}

	/**
	 * Disables touch first so no event reaches bitmaps recycled below. The view needs another
	 * setPhoto before it draws again.
	 */
	public void release() {
		touchEnabled = false;
		if (strokeEraser != null) {
			strokeEraser.recycleMask();
			strokeEraser = null;
		}
		if (workerHandler != null) {
			// Quitting the looper stops the worker thread; messages still queued are not
			// processed.
			workerHandler.getLooper().quit();
			workerHandler = null;
		}
		if (undoHolder != null) {
			undoHolder.recycleBitmaps();
			undoHolder = null;
		}
		if (colorKillBitmap != null) {
			colorKillBitmap.recycle();
			colorKillBitmap = null;
		}
		if (tempBitmap != null) {
			tempBitmap.recycle();
			tempBitmap = null;
		}
        if (filteredPhoto != null) {
            filteredPhoto.recycle();
            filteredPhoto = null;
        }
        if (editorCache != null) {
            editorCache.recycle();
            editorCache = null;
        }
		if (maskBitmap != null) {
			maskBitmap.recycle();
			maskBitmap = null;
		}
		colorKillerHolder.release();
        photoLoaded = false;
    }

	public int getColorKillerMode() {
		return colorKillerMode;
	}

	public void setColorKillerMode(int mode) {
		this.colorKillerMode = mode;
	}

	/**
	 * Both handlers share this method. The message number chooses the step and the handler that
	 * delivered it chooses the thread.
	 */
	@Override
	public boolean handleMessage(Message message) {
		Logger.log("CUT_PIXEL", "handleMessage: %s", message);
		switch (message.what) {
			case MSG_UI_BEGIN_COLOR_KILL:
				// On the ui thread, reads the colour that startColorKillAt sampled.
				int touchColor = colorKillerHolder.getTouchColor();
				maskSettings = new MaskSettings();
				maskSettings.setTouchColor(touchColor);
				uiHandler.obtainMessage(MSG_UI_LOAD_BITMAPS).sendToTarget();
				break;

			case MSG_UI_LOAD_BITMAPS:
				// Hands the mask and red bitmaps to the controller, then moves the point step onto
				// the worker thread.
				colorKillerCallback.loadBitmaps(maskBitmap, undoHolder.getRedBitmap());
				workerHandler.obtainMessage(MSG_WORKER_APPLY_POINT).sendToTarget();
				break;

			// On the worker thread. Needs maskSettings, which message 1 created.
			case MSG_WORKER_APPLY_POINT:
				colorKillerCallback.setReferenceColor(maskSettings.getTouchColor());
				switch (colorKillerMode) {
					case 1:
						colorKillerCallback.applyPoint(colorKillerHolder.getLastTouch());
						break;

					case 2:
						colorKillerCallback.onTouchAt(
								colorKillerHolder.getLastTouch().x, colorKillerHolder.getLastTouch().y);
						break;
				}
				uiHandler.obtainMessage(MSG_UI_UPDATE_RESULT).sendToTarget();
				break;

			case MSG_UI_UPDATE_RESULT:
				finishColorKill();
				break;

			// Reuses the existing maskSettings and touch point, so a restart repeats the last pick
			// on the new session.
			case MSG_WORKER_RESTART_COLOR_KILL:
				uiHandler.obtainMessage(MSG_UI_LOAD_BITMAPS).sendToTarget();
				break;
		}
		return true;
	}

	/**
	 * Clearing inverted lets the next restartColorKill run.
	 */
	private void finishColorKill() {
		colorKillerCallback.showResult();
		maskSettings.setInverted(false);
        if (colorKillerUiCallback != null) {
            colorKillerUiCallback.onColorKillFinished();
        }
	}

    /**
     * Does nothing before the first colour kill, when maskSettings is null, or while a restart is
     * still running. A session with zero depth is just ended; otherwise its result is committed to
     * undoHolder and a fresh session starts before the chain reruns.
     */
    public void restartColorKill() {
		Logger.log("CUT_PIXEL", "restartColorKill: ");
		if (maskSettings != null) {
			if (maskSettings.isInverted()) {
				Logger.log("CUT_PIXEL", "restartColorKill: is in progress");
			} else {
				maskSettings.setInverted(true);
                if (colorKillerUiCallback != null) {
                    colorKillerUiCallback.onColorKillStarted();
                }
                if (colorKillerHolder.getSession().getTotalDepth() == 0) {
					if (colorKillerHolder != null) {
						colorKillerHolder.endSession();
					}
				} else {
					undoHolder.commitColorKill(colorKillerHolder.getResultBitmap());
					colorKillerHolder.release();
					colorKillerHolder.startSession();
				}
				workerHandler.obtainMessage(MSG_WORKER_RESTART_COLOR_KILL).sendToTarget();
			}
		}
	}

	/**
	 * Samples the photo pixel at photo-relative coordinates and records the point, then starts the
	 * message chain.
	 */
	private void startColorKillAt(int x, int y) {
		Logger.log("CUT_PIXEL", "onStartColorKill: x=%d, y=%d", x, y);
		colorKillerHolder.setTouchColor(photo.getPixel(x, y));
		colorKillerHolder.setLastTouch(new Point(x, y));
		if (colorKillerUiCallback != null) {
			colorKillerUiCallback.onColorKillStarted();
		}
		releaseMagnifier();
		if (colorKillTouching) {
			colorKillTouching = false;
		}
		uiHandler.obtainMessage(MSG_UI_BEGIN_COLOR_KILL).sendToTarget();
	}

	/**
	 * Rebuilds the cache only when a stroke was actually discarded; the magnifier and the eraser
	 * and pick flags are cleared in every case.
	 */
	private void cancelPath() {
		if (!path.isEmpty()) {
			path.reset();
			colorKillerHolder.releaseComposite();
			buildEditorCache();
		}
		releaseMagnifier();
		strokeEraserActive = false;
		pickingPixel = false;
    }

	private void releaseMagnifier() {
		if (magnifier != null) {
			magnifier.releaseBitmap();
		}
		magnifier = null;
	}

	private void handleHorizonTouch(MotionEvent event) {
		if (event.getAction() == ACTION_DOWN) {
			horizonDragX = (int) event.getX();
		} else if (event.getAction() == ACTION_MOVE) {
			horizonDragX = (int) event.getX();
			invalidate();
		} else if (event.getAction() == ACTION_UP) {
			horizonDragX = 0;
		}
	}

	/**
	 * Returns false unless exactly two pointers are down. Otherwise it pans by pointer 0's
	 * movement, because getX without an index reads the first pointer.
	 */
	private boolean handleTwoPointerGesture(MotionEvent event) {
		if (event.getPointerCount() != 2) return false;
		float x0 = event.getX();
		float y0 = event.getY();
		int actionMasked = event.getActionMasked();
        // Lifting one finger ends the drag; onTouchEvent then ignores events until the final up.
        if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
            motionType = MotionType.PRE_END;
        } else {
            switch (motionType) {
                case END:
					scaleListener.lastFocusX = x0;
					scaleListener.lastFocusY = y0;
                    motionType = MotionType.DRAG;
                    break;
                case DRAG:
					scratchMatrix.reset();
					// The two translations net to (dx, dy). Example: pointer 0 moving from x 100
					// to 130 pans the photo 30 px right.
					scratchMatrix.postTranslate(-x0, -y0);
					float dx = x0 - scaleListener.lastFocusX;
					float dy = y0 - scaleListener.lastFocusY;
					scratchMatrix.postTranslate(dx + x0, dy + y0);
					scaleListener.lastFocusX = x0;
					scaleListener.lastFocusY = y0;
					// postConcat applies the pan in screen space, after the existing scale.
					photoMatrix.postConcat(scratchMatrix);
					photoMatrix.invert(inverseMatrix);
					invalidate();
                    break;
            }
        }
		return true;
	}

	/**
	 * Everything is drawn under photoMatrix at the photo offsets. During a horizon drag only the
	 * filtered photo is shown.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
        if (!photoLoaded) return;
        canvas.drawColor(Color.WHITE);
        canvas.save();
        canvas.concat(photoMatrix);
        if (undoHolder == null) {
			canvas.restore();
			return;
        }
		if (isPhotoLoaded()) {
			if (horizonDragging) {
				if (filteredPhoto == null) {
					filteredPhoto = buildFilteredBitmap(photo);
				}
				// LightingColorFilter multiplies each channel by filterColor and adds nothing.
				bitmapPaint.setColorFilter(new LightingColorFilter(filterColor, 0));
				canvas.drawBitmap(filteredPhoto, photoOffsetX, photoOffsetY, bitmapPaint);
                canvas.restore();
                return;
            } else {
				filteredPhoto = null;
				bitmapPaint.setColorFilter(null);
            }
			if (editorCache != null) {
				canvas.drawBitmap(editorCache, photoOffsetX, photoOffsetY, overlayPaint);
            }
            // The magnifier receives both matrices so it can map between touch and screen
            // positions.
            if (magnifier != null)  {
				magnifier.setTransform(inverseMatrix);
				magnifier.setMatrix(photoMatrix);
				magnifier.setSourceBitmap(editorCache);
				magnifier.draw(canvas);
			}
			
		}
		canvas.restore();
	}

	// draws the colour kill result, either as the current path or as the result bitmap
	private void drawColorKillResult(Canvas canvas, boolean asPath) {
		if (!colorKillerHolder.isSessionEmpty()) {
			if (asPath) {
				// The path is in layout coordinates. It is shifted to photo-relative coordinates
				// for the mask canvas and then shifted back.
				path.offset(-photoOffsetX, -photoOffsetY);
				colorKillerHolder.drawPath(canvas, path, pathPaint);
				path.offset(photoOffsetX, photoOffsetY);
			} else {
				Bitmap bitmap = colorKillerHolder.getResultBitmap();
				canvas.drawBitmap(bitmap, 0f, 0f, null);
				bitmap.recycle();
			}
		}
	}

	/**
	 * Returns a copy of the given bitmap with the masked area cut out.
	 */
	private Bitmap composeWithMask(Bitmap destination) {
		Bitmap bitmap = Bitmap.createBitmap(destination.getWidth(),
				destination.getHeight(), Bitmap.Config.ARGB_8888);
		// Starts fully transparent so that only the mask and the kill result give the destination
		// alpha.
		bitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bitmap);
		Paint srcOutPaint = new Paint();
		srcOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		drawRedMask(canvas);
		drawColorKillResult(canvas, false);
		// SRC_OUT keeps the photo only where the destination is transparent. An opaque mask pixel
		// therefore ends at alpha 0, and an unmasked pixel keeps the photo colour.
		canvas.drawBitmap(destination, 0f, 0f, srcOutPaint);
		return bitmap;
	}

	/**
	 * Allocates the cache once at photo size. It then redraws the photo, rebuilds the mask when no
	 * stroke is active, paints any live eraser stroke and the selected colour-kill path into the
	 * mask, overlays the mask at alpha 180, and in area state adds colorKillBitmap.
	 */
	private void buildEditorCache() {
		if (editorCache == null) {
			editorCache = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
			editorCanvas = new Canvas(editorCache);
		}
		if (!photoLoaded) {
			Logger.log("CUT_PIXEL", "buildEditorCache: photo recycled or null!!!");
			return;
		}
		editorCanvas.drawBitmap(photo, 0f, 0f, bitmapPaint);
		clearMaskIfEmpty();
		if (brushType == BrushType.ERASER) {
			path.offset(-photoOffsetX, -photoOffsetY);
			// save and restore keep the clip from persisting into later mask drawing.
			maskCanvas.save();
			path.computeBounds(bounds, true);
			// computeBounds ignores stroke width, so the clip is widened by the width plus one on
			// each side. Example: bounds 10..20 with width 50 gives a clip of -41..71.
			float clipOffset = pathPaint.getStrokeWidth() + 1;
			bounds.union(bounds.left - clipOffset, bounds.top - clipOffset,
					bounds.right + clipOffset, clipOffset + bounds.bottom);
			maskCanvas.clipRect(bounds);
			maskCanvas.drawPath(path, pathPaint);
			maskCanvas.restore();
			path.offset(photoOffsetX, photoOffsetY);
		}
		// The live path is drawn through the colour-kill holder only once applyColorKillResult has
		// selected it.
		if (colorKillerHolder.isSelected() && !colorKillerHolder.isEmpty()) {
			drawColorKillResult(maskCanvas, true);
		}
		editorCanvas.drawBitmap(maskBitmap, 0f, 0f, maskOverlayPaint);

		if (editState == EditState.COLOR_KILL_AREA && colorKillBitmap != null)  {
			editorCanvas.drawBitmap(colorKillBitmap, 0f, 0f, colorKillPaint);
		}
	}

	/**
	 * Softens the photo with the mask cut out by halving its size and scaling it back with
	 * filtering. Example: 1000x800 becomes 500x400 and then 1000x800; odd sizes lose their last
	 * pixel in the halving.
	 */
	private Bitmap buildFilteredBitmap(Bitmap background) {
		Bitmap composite = composeWithMask(background);
		int width = composite.getWidth();
		int height = composite.getHeight();
		Bitmap smallBmp = Bitmap.createScaledBitmap(composite, width / 2, height / 2, true);
		composite.recycle();
		Bitmap filteredBmp = Bitmap.createScaledBitmap(smallBmp, width, height, true);
		smallBmp.recycle();
		Canvas filterCanvas = new Canvas();
		filterCanvas.setBitmap(filteredBmp);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		Bitmap tempFilteredBmp = composite.copy(composite.getConfig(), true);
		filterCanvas.drawBitmap(tempFilteredBmp, 0, 0, paint);
		tempFilteredBmp.recycle();
		return filteredBmp;
	}

	/**
	 * While a stroke is active the mask keeps earlier drawing and the stroke is painted over it.
	 * Once the path is reset the mask is redrawn from the red bitmap, which drops any drawing not
	 * saved in undoHolder.
	 */
	private void clearMaskIfEmpty() {
		// Clearing and redrawing
		if (path.isEmpty()) {
			maskBitmap.eraseColor(Color.TRANSPARENT);		
			drawRedMask(maskCanvas);
		}
	}

	/**
	 * A null red bitmap leaves the canvas untouched.
	 */
	private void drawRedMask(Canvas canvasTo) {
		Bitmap redMask = undoHolder.getRedBitmap();
		if (redMask != null) {
			canvasTo.drawBitmap(redMask, 0f, 0f, null);
		}
	}

	/**
	 * Resumes the existing colour-kill session or opens a new one, then enters COLOR_KILL_PIXEL
	 * through setBrushType.
	 */
	public void startColorKillPixel() {
		Logger.log("CUT_PIXEL", "startColorKillPixel");
		if (colorKillerHolder.hasSession()) {
			colorKillerHolder.resumeSession();
		} else {
			colorKillerHolder.startSession();
		}
		startColorKill();
	}

	public void startColorKill() {
		setBrushType(BrushType.COLOR_KILLER);
		buildEditorCache();
	}

	/**
	 * Only COLOR_KILL_PIXEL moves to COLOR_KILL_AREA; other states keep their state but get the
	 * pen.
	 */
	public void switchToColorKillArea() {
		if (editState == EditState.COLOR_KILL_PIXEL) {
			editState = EditState.COLOR_KILL_AREA;
		}
		setBrushType(BrushType.PEN);
		buildEditorCache();
	}

	public void startColorKillEraser() {
		editState = EditState.COLOR_KILL_AREA;
		setBrushType(BrushType.ERASER);
		buildEditorCache();
	}

	public void setTouchEnabled(boolean enabled) {
		Logger.log("CUT_PIXEL", "setTouchEnabled: %b", enabled);
		touchEnabled = enabled;
	}

	/**
	 * PEN or ERASER leaves COLOR_ERASER for SIMPLE_EDIT, SMART_ERASER enters COLOR_ERASER, and
	 * COLOR_KILLER enters COLOR_KILL_PIXEL. Other types keep editState. COLOR_KILLER and HORIZON
	 * keep the current paint colours.
	 */
	public void setBrushType(BrushType type) {
		Logger.log("CUT_PIXEL", "setBrushType: type=%s", type);
        invalidate();
		switch (editState) {
			case COLOR_ERASER:
				switch (type) {
					case PEN:
					case ERASER:
						editState = EditState.SIMPLE_EDIT;
						break;
				}
		}
		switch (type) {
            case PEN:pathPaint.setColor(BRUSH_COLOR);
				strokePaint.setColor(BRUSH_COLOR);
				break;
			case ERASER:
				pathPaint.setColor(Color.TRANSPARENT);
				strokePaint.setColor(BRUSH_COLOR);
				break;
			case SKY:
				pathPaint.setColor(0x800000ff);
				strokePaint.setColor(BRUSH_COLOR);
				break;
			case LAND:
				pathPaint.setColor(0x8000ff00);
				strokePaint.setColor(BRUSH_COLOR);
				break;
			case PROBLEM_ZONE_ERASER:
				pathPaint.setColor(Color.TRANSPARENT);
				strokePaint.setColor(BRUSH_COLOR);
				break;
			case PROBLEM_ZONE:
				pathPaint.setColor(0x40ffff00);
				strokePaint.setColor(BRUSH_COLOR);
				break;
			case SMART_ERASER:
				pathPaint.setColor(Color.RED);
				strokePaint.setColor(BRUSH_COLOR);
                editState = EditState.COLOR_ERASER;
                break;
			case COLOR_KILLER:
                editState = EditState.COLOR_KILL_PIXEL;
                break;
			case HORIZON:
				break;
		}
		// Only HORIZON turns on horizon mode, and every other type turns it off.
		horizonMode = type == BrushType.HORIZON;
		Logger.log("CUT_PIXEL", "setBrushType: state=%s", editState);
		brushType = type;
        invalidate();
	}

	private boolean needsMagnifier() {
		switch (editState) {
			case COLOR_KILL_PIXEL:
			case COLOR_ERASER:
				return true;
		}
		return false;
	}

	/**
	 * Commits the kill result only when more than one command is pending; the edit state is reset
	 * either way.
	 */
	public void commitColorKill() {
		if (colorKillerHolder.getPendingCount() > 1) {
			undoHolder.commitColorKill(colorKillerHolder.getResultBitmap());
		}
		resetEditState();
	}

	/**
	 * Keeps the photo centred when the measured size changes. Example: width 1080 to 1000 gives dx
	 * = 540 - 500 = 40, and at scale 2 a translation of -20.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		Logger.log(getClass().getCanonicalName(),
				String.format("onMeasure w: %d h: %d; scale: %f", w, h, scale));
        if (photo != null) {
			if (viewCenter == null) {
				viewCenter = new Point(w/2, h/2);
            }
            int dx = viewCenter.x - w/2;
            int dy = viewCenter.y - h/2;
			// After this the stored centre equals the new centre, so the next measurement compares
			// against it.
			viewCenter.x -= dx;
			viewCenter.y -= dy;
            photoMatrix.postTranslate(-dx/scale, -dy/scale);
            photoMatrix.invert(inverseMatrix);
        }
	}

	/**
	 * Resets undo history, transforms, mask and eraser for a new photo. Example offsets: a
	 * 1080x1920 screen and a 2000x1500 photo give photoOffsetX -460 and photoOffsetY 210.
	 */
	public void setPhoto(Bitmap bitmap) {
		Logger.log("CUT_PIXEL", "setPhoto: %s", bitmap);
		if (undoHolder != null) {
			undoHolder.recycleBitmaps();
		}
		undoHolder = new UndoHolderImpl();
		photoMatrix = new Matrix();
		inverseMatrix = new Matrix();
		scaleListener.resetFocus();
		// The blank bitmap becomes the initial undo state, while maskBitmap is a separate mutable
		// copy used for drawing.
		Bitmap filterMask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		maskBitmap = filterMask.copy(Bitmap.Config.ARGB_8888, true);
		maskBitmap.eraseColor(Color.TRANSPARENT);
		maskCanvas = new Canvas(maskBitmap);
		strokeEraser = new StrokeEraser(getSkyEraserStrokeWidth());
		strokeEraser.setUndoHolder(undoHolder);
		int h = screenHeight;
		int w = screenWidth;
		// this code calculates correct zoom scale for photo
        scale = ThumbnailComposer.computeFitScale(bitmap, w, h);
        // Scales about the screen centre so the fitted photo appears centred.
        photoMatrix.postScale(scale, scale, w / 2, h / 2);
        photoMatrix.invert(inverseMatrix);  
        
        photo = bitmap;
        undoHolder.saveInitialBitmap(filterMask);
		photoOffsetY = (screenHeight - bitmap.getHeight()) / 2;
		photoOffsetX = (screenWidth - bitmap.getWidth()) / 2;
		photoHeight = bitmap.getHeight();
		photoWidth = bitmap.getWidth();
		photoRect = new Rect(0, 0, photoWidth, photoHeight);
        photoRectF = new RectF(0, 0, photoWidth, photoHeight);
        // Pinch zoom cannot go below a fit into 90% of the screen. Example: w 1080 gives 1080 -
        // 108 = 972.
        minScale = ThumbnailComposer.computeFitScale(bitmap, w - w / 10, h - h / 10);
        Logger.log("SkyEraser", "Photo width: " + photoWidth + " height: " + photoHeight);
        photoLoaded = true;
        buildEditorCache();
        // requestLayout triggers onMeasure, which recentres the photo for the current view size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.log("CUT_PIXEL", "onSizeChanged: w=%d, h=%d", w, h);
    }

    public void setContext(Context context) {
        this.context = context;
    }

	public BrushType getBrushType() {
		return brushType;
	}

	public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

	public boolean isPhotoLoaded() {
		return photoLoaded;
	}

	public float getPhotoY() {
		return photoOffsetY;
    }

    public float getPhotoX() {
        return photoOffsetX;
    }

    /**
     * Returns the screen y of the point (photoWidth, photoHeight) under the current transform,
     * without the photo offsets.
     */
    public float getPhotoHeight() {
		float[] points = new float[]{photoWidth, photoHeight};
		photoMatrix.mapPoints(points, points);
		return points[1];
	}

	public void setColorKillerCallback(EditorController editorController) {
		this.colorKillerCallback = editorController;
	}

	public void setPzMode(boolean pzMode) {
		this.pzMode = pzMode;
	}


	/**
	 * Returns the color used to display the mask.
     */
	public int getMaskColor() {
		return Color.YELLOW;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Returns the photo with the masked area cut out.
     */
    public Bitmap getReleasePhoto() {
        return composeWithMask(photo);
    }

	/**
	 * Returns the live mask bitmap itself, so later edits change what the caller holds.
	 */
	public Bitmap getReleaseMask() {
		return maskBitmap;
	}

	public void setColorsView(ColorsView colorsView) {
		this.colorsView = colorsView;
	}

	/**
	 * The mask and its canvas are replaced together, because buildEditorCache draws through
	 * maskCanvas.
	 */
	public void setReleaseMask(Bitmap releaseMask) {
		this.maskBitmap = releaseMask;
		maskCanvas = releaseMask == null ? null : new Canvas(releaseMask);
	}

	/**
	 * A null mask is ignored. Otherwise it becomes the red bitmap in undoHolder, which
	 * clearMaskIfEmpty redraws from.
	 */
	public void setDefaultMask(Bitmap defaultMask) {
		if (defaultMask != null) {
            undoHolder.setRedBitmap(defaultMask);
			buildEditorCache();
		}
    }

    public void setColorKillerUiCallback(ColorKillerUiCallback colorKillerUiCallback) {
        this.colorKillerUiCallback = colorKillerUiCallback;
    }

    public void setHorizonLevel(int horizonLevel) {
        this.horizonLevel = horizonLevel;
    }

	/**
	 * Adds a finished colour-kill mask to the session, starting one if needed, and records a
	 * StubCommand in undoHolder. The holder is selected before buildEditorCache so the result is
	 * drawn into the mask.
	 */
	public void applyColorKillResult(Bitmap bitmap) {
        colorKillActive = true;
        if (!colorKillerHolder.hasSession()) {
            colorKillerHolder.startSession();
        }
		colorKillerHolder.addMask(bitmap);
        undoHolder.saveCommand(new StubCommand(null));
        if (colorsView != null) {
            colorsView.setVisibility(View.VISIBLE);
        }

        colorKillerCallback.resetEditor();
        colorKillerHolder.setSelected(true);
        buildEditorCache();
        setBrushType(BrushType.PEN);
        if (colorKillerUiCallback != null) {
            colorKillerUiCallback.onMaskLoaded();
        }
        invalidate();
    }

	public EditState getState() {
		return editState;
	}

	public void setOnEditEventListener(OnEditEventListener editEventListener) {
		this.editListener = editEventListener;
	}

    public ColorsView getColorsView() {
        return colorsView;
    }

	/**
	 * True once the colour-kill holder has at least one pending command.
	 */
	public boolean hasColorKillSession() {
		return colorKillerHolder != null && colorKillerHolder.getPendingCount() > 0;
	}

	/**
	 * Zooms about the pinch focus and pans by the focus movement in the same step. lastFocusX and
	 * lastFocusY are shared with the two-finger drag.
	 */
	private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float lastFocusX = 0;
        private float lastFocusY = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();               
            float newScale = scale * factor;
            // Rejecting the step still returns true, so the detector measures the next factor from
            // the current span. Example: scale 1, minScale 0.9 and factor 0.8 give 0.8, which is
            // dropped.
            if (newScale < minScale || newScale > 100) {
                return true;
            }
            scale = newScale;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            Matrix scratchMatrix = new Matrix();
            // Scales by factor about the focus, then pans by the focus shift. Example: focus
            // moving from 500 to 520 with factor 1 pans the photo 20 px.
            scratchMatrix.postTranslate(-focusX, -focusY);
            scratchMatrix.postScale(factor, factor);
            float dx = focusX - lastFocusX;
            float dy = focusY - lastFocusY;
            scratchMatrix.postTranslate(dx + focusX, dy + focusY);
            lastFocusX = focusX;
            lastFocusY = focusY;
            photoMatrix.postConcat(scratchMatrix);
            photoMatrix.invert(inverseMatrix);
            invalidate();
                  
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Drawing stays blocked until the last finger lifts.
            motionType = MotionType.PRE_END;
            Logger.log("CUT_PIXEL", "onScaleEnd: MotionType has been set to PRE_END. myScaleFactor=%f", scale);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            motionType = MotionType.SCALE;
            Logger.log("CUT_PIXEL", "onScaleBegin: MotionType has been set to SCALE");
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        /**
         * setPhoto calls this so a new photo does not pan from the old focus.
         */
        public void resetFocus() {
            lastFocusX = 0;
            lastFocusY = 0;
        }
    }

    /**
     * SCALE covers a pinch, DRAG a two-finger pan, PRE_END a finished gesture waiting for the
     * final up, and END idle drawing.
     */
    private static enum MotionType {
        SCALE, DRAG, PRE_END, END
    }
}
