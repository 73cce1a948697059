package yo.app.activity.guide;

import yo.app.activity.MainFragment;

/**
 * Holds the guide the main screen is walking the user through, if any. No guide starts on its own;
 * MainFragment.toggleGuide() sets one.
 */
public class GuideManager {
    private final MainFragment myFragment;
    private Guide myGuide;

    public GuideManager(MainFragment fragment) {
        myFragment = fragment;
    }

    public MainFragment getFragment() {
        return myFragment;
    }

    /** Nothing is resumed: a guide lasts one run of the screen. */
    public void start() {
    }

    public Guide getCurrentGuide() {
        return myGuide;
    }

    /** An active guide in place is cancelled. */
    public void setGuide(Guide guide) {
        if (myGuide != null && myGuide != guide && myGuide.isActive()) myGuide.cancel();
        myGuide = guide;
    }

    public void dispose() {
        setGuide(null);
    }
}
