package yo.lib.town.house;

import rs.lib.time.Ticker;

/**
 * A house of the landscape: how light it is around it, and the ticker its rooms' lights schedule on.
 */
public class House {
    private final Ticker myTicker = new Ticker();
    private float myLuminance = 1;

    public float getLuminance() {
        return myLuminance;
    }

    /** 0 is night, 1 full daylight. */
    public void setLuminance(float luminance) {
        myLuminance = luminance;
    }

    public Ticker getTicker() {
        return myTicker;
    }
}
