package yo.app;

import rs.lib.Platform;

import yo.app.view.controls.Hud;

/**
 * What the back key closes, on the rendering thread: an open HUD panel first, otherwise the
 * screen.
 */
public class StateHolder {
    private final AppController myApp;

    public StateHolder(AppController app) {
        myApp = app;
    }

    public void handleBack() {
        Hud hud = myApp.getAppView().mainScreen.getHud();
        if (hud.isOpen()) {
            hud.close();
            return;
        }
        Platform.getInstance().mainThreadController.post(new Runnable() {
            public void run() {
                if (myApp.getFragment() != null) myApp.getFragment().getActivity().finish();
            }
        });
    }
}
