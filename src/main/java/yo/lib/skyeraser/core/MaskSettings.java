package yo.lib.skyeraser.core;

/**
 * Holds the touched colour and the inversion flag; getMask returns the stored array itself, not a
 * copy.
 */
public class MaskSettings {
    private int[] mask;
    private boolean inverted;
    private int touchColor;

    public int[] getMask() {
        return mask;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setTouchColor(int touchColor) {
        this.touchColor = touchColor;
    }

    public int getTouchColor() {
        return touchColor;
    }
}
