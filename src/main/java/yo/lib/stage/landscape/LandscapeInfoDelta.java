package yo.lib.stage.landscape;

/**
 * What changed in a LandscapeInfo since the last "change" event.
 */
public class LandscapeInfoDelta {
    public boolean horizonLevel = false;
}
