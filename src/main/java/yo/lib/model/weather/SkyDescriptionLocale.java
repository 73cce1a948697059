package yo.lib.model.weather;

import rs.lib.locale.Localizer;

/**
 * The text of a sky description the server sends as a key.
 */
public class SkyDescriptionLocale {
    public static String get(String key) {
        return Localizer.get(key);
    }
}
