/*
 * Replays one drawn stroke from its own copies of a path and a paint, with the path shifted back
 * by the given offset. render draws that path onto the bitmap returned by the previous command.
 * Without a previous command it logs and returns null.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import yo.lib.skyeraser.core.ResultCode;

public class PathCommand extends Command {

    /**
     * Reused on every render; setBitmap points it at whatever bitmap the previous command returns.
     */
    private final Canvas canvas;
    private final Path path;
    private final Paint paint;

    public PathCommand(Path path, Paint paint, int offsetX, int offsetY, Command previous) {
        super(previous);
        canvas = new Canvas();
        this.path = new Path(path);
        this.paint = new Paint(paint);
        // Shifts the path back by (offsetX, offsetY), e.g. with offsetX 100 a point at x=150 ends
        // up at x=50.
        this.path.offset(-offsetX, -offsetY);
    }

    @Override
    public ResultCode getStatus() {
        return ResultCode.OK;
    }

    @Override
    public Bitmap render() {
        Bitmap bitmap = null;
        if (getPrevious() == null) {
            Log.wtf(PathCommand.class.getCanonicalName(), "It doesn't have previous command!");
        } else {
            bitmap = getPrevious().render();
            canvas.setBitmap(bitmap);
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }
}
