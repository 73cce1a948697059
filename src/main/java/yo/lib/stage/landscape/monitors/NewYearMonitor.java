package yo.lib.stage.landscape.monitors;

/**
 * Watches the date for the New Year decorations of a landscape.
 */
public class NewYearMonitor {
    /** Debug: the decorations are shown whatever the date. */
    public static boolean DEBUG = false;
}
