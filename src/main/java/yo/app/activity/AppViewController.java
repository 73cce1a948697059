package yo.app.activity;

import java.util.ArrayList;

import yo.app.AppController;
import yo.app.PermissionCallback;

/**
 * The main screen's AppController: its view lives in MainFragment, which asks for the location
 * permission the controller needs.
 */
public class AppViewController extends AppController {
    private final ArrayList<PermissionCallback> myPermissionListeners = new ArrayList<>();

    public AppViewController(MainFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    public void init() {
        createView();
    }

    /** The activity has come to the front with the controller ready: renders again if it was closed. */
    public void onResumed() {
        if (isClosed()) open();
    }

    /** Asks the fragment for the fine location permission; the listener is told the answer unless removed before. */
    @Override
    public void addPermissionListener(final PermissionCallback listener) {
        myPermissionListeners.add(listener);
        ((MainFragment) fragment).requestLocationPermission(new PermissionCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (myPermissionListeners.remove(listener)) listener.onResult(isGranted);
            }
        });
    }

    @Override
    public void removePermissionListener(PermissionCallback listener) {
        myPermissionListeners.remove(listener);
    }

    /** Shows the landscape on the current location (on the rendering thread), saving it as the location's. */
    public void openLandscape(String landscapeString, boolean ignoreQueue) {
        updateLandscape(landscapeString, ignoreQueue, false);
    }

    /** Loads the landscape chosen in the organizer; keepSettings is not used by the stage here. */
    public void loadLandscape(String landscapeString, boolean keepSettings, boolean force) {
        updateLandscape(landscapeString, false, force);
    }
}
