package yo.lib.stage.landscape;

/**
 * The scenery in front of the sky, described by its info.
 */
public class Landscape {
    public LandscapeInfo info;

    /**
     * Takes in the changes made to the info since the last apply, at once.
     */
    public void apply() {
        info.apply();
    }
}
