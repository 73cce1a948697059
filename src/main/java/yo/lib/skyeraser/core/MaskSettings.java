package yo.lib.skyeraser.core;

/**
 * Holds the brush size and the inversion flag; getMask returns the stored array itself, not a
 * copy.
 */
public class MaskSettings {
    private int[] mask;
    private boolean inverted;
    private int brushSize;

    public int[] getMask() {
        return mask;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    public int getBrushSize() {
        return brushSize;
    }
}
