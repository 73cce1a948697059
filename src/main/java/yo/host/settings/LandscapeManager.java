package yo.host.settings;

import java.util.ArrayList;
import java.util.Arrays;

import yo.lib.landscapes.BuiltInLandscapes;

/**
 * The landscapes the app has: the built-in ones.
 */
public class LandscapeManager {
    public ArrayList<String> getIds() {
        return new ArrayList<>(Arrays.asList(BuiltInLandscapes.names));
    }
}
