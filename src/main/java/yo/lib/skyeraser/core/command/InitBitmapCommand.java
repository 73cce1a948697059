/*
 * A command holding a bitmap whose status starts as NOTHING until the caller sets it. In
 * UndoHolderImpl that status decides whether undo may pop it.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.ResultCode;

public class InitBitmapCommand extends BitmapCommand {

    private ResultCode result;

    public InitBitmapCommand(Bitmap bitmap, Command previous, boolean recycleOnDone) {
        super(bitmap, previous, recycleOnDone);
        result = ResultCode.NOTHING;
    }

    public InitBitmapCommand(Bitmap bitmap, Command previous) {
        super(bitmap, previous);
        result = ResultCode.NOTHING;
    }


    @Override
    public ResultCode getStatus() {
        return result;
    }

    public void setResult(ResultCode result) {
        this.result = result;
    }

}
