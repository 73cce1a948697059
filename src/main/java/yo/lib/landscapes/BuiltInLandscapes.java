package yo.lib.landscapes;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The ids of the landscapes that come with the app.
 */
public class BuiltInLandscapes {
    public static final String[] names = {LandscapeInfo.NATIVE_ID_PREFIX + "village", LandscapeInfo.NATIVE_ID_PREFIX + "americana"};
}
