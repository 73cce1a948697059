package yo.host.settings.storage;

/**
 * The sound volume of the main screen, 0 (off) to 1, stored with AppOptions.
 */
public class VolumeSettings {
    public static float getVolume() {
        return AppOptions.getMainThreadInstance().myPrefs.getFloat("volume", 1f);
    }
}
