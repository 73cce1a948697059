/*
 * A link in the command chain that always reports OK, so undo can pop it. render hands back the
 * previous command's bitmap, or logs an error and returns null when there is none.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import yo.lib.skyeraser.core.ResultCode;
import yo.lib.skyeraser.util.Logger;

/**
 * Passes the previous command's result through unchanged.
 */
public class StubCommand extends Command {

    public StubCommand(@Nullable Command previous) {
        super(previous);
    }

    @Override
    public ResultCode getStatus() {
        return ResultCode.OK;
    }

    @Override
    public Bitmap render() {
        Bitmap bitmap = null;
        if (getPrevious() == null) {
            Logger.error("StubCommand", "It doesn't have previous command!!!");
        } else {
            bitmap = getPrevious().render();
        }
        return bitmap;
    }
}
