/*
 * Tracks one masking session as two parallel command chains plus an undo history. The mask chain
 * stacks added mask bitmaps and mirrors every path, while the path chain holds the drawn paths.
 * addMask must be called first, since it seeds both chains with a blank root; path calls are
 * ignored until then. Each path adds one command to each chain, so undoing it pops both, while
 * undoing a mask pops only the mask chain. reset recycles both chains and clears the history.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yo.lib.skyeraser.core.ResultCode;
import yo.lib.skyeraser.util.Logger;

public class ColorKillSession {

	private Command lastMaskCommand = null;
	private Command lastPathCommand = null;
	private LinkedList<Command> commandHistory = new LinkedList<>();
	private Canvas canvas;
	private final Paint maskPaint = new Paint();
	private Bitmap cachedBitmap;

	public ColorKillSession() {
		// DST_IN keeps destination pixels scaled by the drawn bitmap's alpha, so applyMask cuts
		// the path render to the given bitmap's shape.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas = new Canvas();
	}

	public Bitmap applyMask(Bitmap bitmap) {
		Bitmap result = lastPathCommand.render();
		canvas.setBitmap(result);
		canvas.drawBitmap(bitmap, 0, 0, maskPaint);
		return result;
	}

	public Bitmap getMaskBitmap() {
		return lastMaskCommand.render();
	}

	public void reset() {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		ColorKillerHolder.recycleCommands(lastMaskCommand);
		ColorKillerHolder.recycleCommands(lastPathCommand);
		lastPathCommand = null;
		lastMaskCommand = null;
		commandHistory.clear();
	}

	public void addMask(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		if (lastMaskCommand == null) {
			Bitmap initialMaskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			lastMaskCommand = new InitBitmapCommand(initialMaskBitmap, null, false);
			// Both roots wrap the same blank bitmap and are not added to history, so undo never
			// removes them.
			lastPathCommand = new InitBitmapCommand(initialMaskBitmap, null);
		}

		lastMaskCommand = new InitBitmapCommand(bitmap, lastMaskCommand);
		commandHistory.add(lastMaskCommand);
		((InitBitmapCommand)lastMaskCommand).setResult(ResultCode.OK);
	}

	public void addStrokePath(Path path, Paint paint, int offsetX, int offsetY) {
		if (canSavePath()) {
			// The path command goes into history but its mirrored SrcPathCommand on the mask chain
			// does not; undoing the path pops both, which keeps the chains in step.
			lastPathCommand = new PathCommand(path, paint, offsetX, offsetY, lastPathCommand);
			commandHistory.add(lastPathCommand);
			lastMaskCommand = new SrcPathCommand(path, paint, offsetX, offsetY, lastMaskCommand);
		}
	}

	public void addFillPath(Path path, Paint paint, Paint fillPaint, int offsetX, int offsetY) {
		if (canSavePath()) {
			lastPathCommand = new PathCommand(path, paint, offsetX, offsetY, lastPathCommand);
			commandHistory.add(lastPathCommand);
			// The StubCommand plays the same role for fills, giving the mask chain one entry per
			// path for undoCommand to pop.
			lastMaskCommand = new StubCommand(lastMaskCommand);
		}
	}

	private boolean canSavePath() {
		// False until addMask has seeded both chains; in that case the path is dropped and only
		// logged.
		if (lastPathCommand == null) {
			Logger.log("ColorKillerHolder::ColorKillSession", "savePath: path stack is null");
			return false;
		}

		if (lastMaskCommand == null) {
			Logger.log("ColorKillerHolder::ColorKillSession", "savePath: myLastMaskCommand null");
			return false;
		}
		return true;
	}

	public boolean isAtBase() {
		boolean rootMask = isRootCommand(lastMaskCommand);
		boolean rootPath = isRootCommand(lastPathCommand);
		return rootMask && rootPath;
	}

	public static boolean isRootCommand(Command command) {
		return command == null || command.getPrevious() == null;
	}

	public int getTotalDepth() {
		if (isAtBase()) {
			return 0;
		}

		// Each chain's root adds 1 to getDepth, hence the minus 2; after one mask and one stroke
		// the mask chain has depth 3 and the path chain 2, giving 3.
		return lastMaskCommand.getDepth() + lastPathCommand.getDepth() - 2;
	}

	public Command undo() {
		Logger.log("ColorKillerHolder::ColorKillSession", "undo: queue=%d", commandHistory.size());
		Command undone = commandHistory.pollLast();
		if (undone == null) {
			return null;
		}

		undoCommand(undone);

		return undone;
	}

	private ResultCode undoCommand(Command command) {
		ResultCode status = ResultCode.NOTHING;
		if (command == null) {
			return status;
		}
		// A root command is never undone and yields NOTHING.
		if (command.getPrevious() != null) {
			status = command.getStatus();

			if (command == lastPathCommand) {
				lastPathCommand = command.getPrevious();
				lastMaskCommand = lastMaskCommand.getPrevious();
			} else if (command == lastMaskCommand) {
				lastMaskCommand = lastMaskCommand.getPrevious();
			}
		}
		return status;
	}

	public ResultCode undoMask() {
		// Pops the current top of the mask chain without touching commandHistory.
		return undoCommand(lastMaskCommand);
	}

	public Command peekLast() {
		return commandHistory.size() > 0 ? commandHistory.getLast() : null;
	}

	public int getRedPathLength() {
		List<PathCommand> stack = getPathCommands();
		Logger.log("ColorKillerHolder::ColorKillSession", "calculateRedPathLength: stack size=%d", stack.size());

		int result = 0;
		// Only the newest path command counts, because getPathCommands lists newest first, and
		// only when its paint color is exactly 0xffdc0000. A length of 120.4 with stroke width 10
		// adds 130.4, stored as 130; a path shorter than 1 adds just the stroke width.
		if (stack.size() > 0) {
			PathCommand command = stack.get(0);
			Path path = command.getPath();
			Paint paint = command.getPaint();
			if (paint.getColor() == 0xffdc0000) {
				PathMeasure pathMeasure = new PathMeasure(path, false);
				float length = pathMeasure.getLength();
				if (length < 1) {
					result += paint.getStrokeWidth();
				} else {
					result += length + paint.getStrokeWidth();
				}
			}
		}

		Logger.log("ColorKillerHolder::ColorKillSession", "calculateRedPathLength: result=%d", result);
		return result;
	}

	private List<PathCommand> getPathCommands() {
		List<PathCommand> commands = new ArrayList<PathCommand>();
		Command pc = lastPathCommand;
		while (pc != null) {
			// Non-path commands, such as the InitBitmapCommand root, are skipped.
			if (pc instanceof PathCommand) {
				commands.add((PathCommand) pc);
			}
			pc = pc.getPrevious();
		}
		return commands;
	}

	public int getPathDepth() {
		// Counts the root too: two paths on the root give 3, while a lone root gives 0.
		if (lastPathCommand != null && lastPathCommand.getPrevious() != null) {
			return lastPathCommand.getDepth();
		} else {
			return 0;
		}
	}
}
