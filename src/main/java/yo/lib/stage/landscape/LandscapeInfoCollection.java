package yo.lib.stage.landscape;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide register of known landscapes, keyed by LandscapeInfo.getLandscapeString() (url for
 * pictures, id for the others).
 */
public class LandscapeInfoCollection {
    private static final LandscapeInfoCollection instance = new LandscapeInfoCollection();
    private final Map<String, LandscapeInfo> map = new HashMap<>();

    public static LandscapeInfoCollection geti() {
        return instance;
    }

    public synchronized void put(LandscapeInfo info) {
        map.put(info.getLandscapeString(), info);
    }

    public synchronized LandscapeInfo get(String landscapeString) {
        return map.get(landscapeString);
    }
}
