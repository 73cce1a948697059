package yo.lib;

/**
 * Folder names the app uses on external storage and in its cache.
 */
public class AppConstants {
    private static final AppConstants ourInstance = new AppConstants();
    /** The app's UI textures (icons). */
    public final rs.lib.resource.TextureAtlas resources = new rs.lib.resource.TextureAtlas();

    public static AppConstants getInstance() {
        return ourInstance;
    }

    // The app's own folder in external storage (camera shots go to its "camera" sub-folder).
    public static final String APP_FOLDER = "Yo";
    // Landscape archives (.yla), relative to external storage.
    public static final String LANDSCAPE_FOLDER = APP_FOLDER + "/landscapes";
    // Fresh, not yet saved landscapes, relative to the external cache folder.
    public static final String CACHE_FOLDER = "landscapes";
    // Imported photos ("picture.<file name>" landscapes), relative to external storage.
    public static final String storageDirName = APP_FOLDER + "/pictures";
}
