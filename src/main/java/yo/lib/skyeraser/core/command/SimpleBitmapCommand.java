/*
 * Uses the two-argument BitmapCommand constructor, so its bitmap copy is recycled after encoding,
 * and always reports OK.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.ResultCode;

public class SimpleBitmapCommand extends BitmapCommand {

	public SimpleBitmapCommand(Bitmap bitmap, Command previous) {
		super(bitmap, previous);
	}

	@Override
	public ResultCode getStatus() {
		return ResultCode.OK;
	}

}
