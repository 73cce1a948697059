/*
 * A PathCommand whose copied paint uses PorterDuff SRC, so the stroke's pixels, alpha included,
 * replace the destination pixels instead of blending over them.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class SrcPathCommand extends PathCommand {

    public SrcPathCommand(Path path, Paint paint, int offsetX, int offsetY, Command previous) {
        super(path, paint, offsetX, offsetY, previous);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

}
