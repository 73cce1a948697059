package yo.app.activity.guide;

import android.widget.Toast;

import rs.lib.locale.Localizer;

/**
 * Leads the user to the landscape choice. While it is active the landscape organizer is asked to show
 * its choice; the guide is done once the organizer tells that the user found it.
 */
public class GalleryGuide extends Guide {
    public GalleryGuide(GuideManager manager) {
        super(manager);
        Toast.makeText(manager.getFragment().getActivity(), Localizer.get("Tap the landscape button to choose a landscape"), Toast.LENGTH_LONG).show();
    }

    /** False: the choice was found, which ends the guide. */
    public void setButtonsDiscovery(boolean discovery) {
        if (!discovery) cancel();
    }
}
