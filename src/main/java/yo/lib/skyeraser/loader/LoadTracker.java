/*
 * Process-wide singleton that records a load state per string key; markFinished sets a key to
 * FINISHED and getFinishedKeys returns a new list of every key currently in that state.
 */
package yo.lib.skyeraser.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps track of load states by key.
 * Singleton
 */
public class LoadTracker {
    public boolean changed = false;
    private static LoadTracker instance;
    private HashMap<String, LoadState> statuses = new HashMap<>();

    public enum LoadState {
        DEFAULT, RUNNING, FINISHED
    }

    private LoadTracker() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized LoadTracker getInstance() {
        if (instance == null) {
            instance = new LoadTracker();
        }
        return instance;
    }

    public void markFinished(String key) {
        statuses.put(key, LoadState.FINISHED);
    }

    /**
     * Key order follows HashMap iteration, not the order of markFinished calls.
     */
    public List<String> getFinishedKeys() {
        List<String> result = new ArrayList<>();
        for (String key : statuses.keySet()) {
            if (statuses.containsKey(key) && statuses.get(key) == LoadState.FINISHED) {
                result.add(key);
            }
        }
        return result;
    }
}
