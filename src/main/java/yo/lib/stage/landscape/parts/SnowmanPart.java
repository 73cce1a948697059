package yo.lib.stage.landscape.parts;

/**
 * The snowman of a landscape, shown when there is snow.
 */
public class SnowmanPart {
    /** Debug: the snowman is shown whatever the weather. */
    public static boolean DEBUG = false;
}
