/*
 * Callback that receives a changed colour range value as an int.
 */
package yo.lib.skyeraser.core;

public interface ColorRangeListener {
    void onColorRangeChanged(int colorRange);
}
