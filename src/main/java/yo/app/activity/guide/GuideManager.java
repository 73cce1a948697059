package yo.app.activity.guide;

import yo.app.activity.MainFragment;
import yo.host.settings.storage.AppSettings;

/**
 * Holds the guide the main screen is walking the user through, if any: the gallery guide, until the
 * user has found the landscape organizer's gallery and camera buttons; MainFragment.toggleGuide()
 * switches it.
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

    public void start() {
        if (!AppSettings.isGalleryButtonsDiscovered()) setGuide(new GalleryGuide(this));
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
