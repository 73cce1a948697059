package yo.app.activity.guide;

/**
 * A guide walking the user through a part of the app; it is active from its start until it is done
 * or cancelled.
 */
public class Guide {
    protected final GuideManager myManager;
    private boolean myIsActive = true;

    public Guide(GuideManager manager) {
        myManager = manager;
    }

    public boolean isActive() {
        return myIsActive;
    }

    public void cancel() {
        myIsActive = false;
    }
}
