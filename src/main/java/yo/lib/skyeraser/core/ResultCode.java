/*
 * Outcomes that commands and undo steps report: OK, or NOTHING when nothing was undone.
 */
package yo.lib.skyeraser.core;

public enum ResultCode {
	OK,
	NOTHING
}
