package yo.host.settings;

/**
 * What the build is for: the store it is published in and whether it checks for updates.
 */
public class BuildInfo {
    public static AppConfig.Store store = AppConfig.Store.GOOGLE;
    public static boolean hockeyEnabled = false;
}
