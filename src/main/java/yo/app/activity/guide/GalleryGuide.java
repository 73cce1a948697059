package yo.app.activity.guide;

import android.widget.Toast;

import rs.lib.locale.Localizer;
import yo.host.settings.storage.AppSettings;

/**
 * Leads the user to the landscape choice. While it is active the landscape organizer is asked to show
 * its gallery and camera buttons; the guide is done, for good, once the organizer tells that the
 * user found them.
 */
public class GalleryGuide extends Guide {
    public GalleryGuide(GuideManager manager) {
        super(manager);
        Toast.makeText(manager.getFragment().getActivity(), Localizer.get("Tap the landscape button to choose a landscape"), Toast.LENGTH_LONG).show();
    }

    /** False: the buttons were found, which ends the guide. */
    public void setButtonsDiscovery(boolean discovery) {
        if (discovery) return;
        AppSettings.setGalleryButtonsDiscovered();
        cancel();
    }
}
