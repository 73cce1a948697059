// Stand-in for the engine's JSON cache: a JSON tree whose changes are validated once, later on the main thread.
package rs.lib.json;

import org.json.JSONObject;

import rs.lib.Platform;

public abstract class JsonCache {
    protected JSONObject myJson;
    private boolean myIsInvalid;
    private boolean myIsQueued;

    /** Replaces the tree and validates it at once. */
    public void setJson(JSONObject json) {
        myJson = json;
        invalidate();
        apply();
    }

    public JSONObject getJson() {
        return myJson;
    }

    /** Marks the tree changed; validation follows on the main thread unless apply() comes first. */
    public void invalidate() {
        synchronized (this) {
            myIsInvalid = true;
            if (myIsQueued) return;
            myIsQueued = true;
        }
        Platform.getInstance().mainThreadController.queue(new Runnable() {
            @Override
            public void run() {
                synchronized (JsonCache.this) {
                    myIsQueued = false;
                }
                apply();
            }
        });
    }

    /** Validates now if anything changed. */
    public void apply() {
        synchronized (this) {
            if (!myIsInvalid) return;
            myIsInvalid = false;
        }
        doValidate();
    }

    protected void doValidate() {
    }
}
