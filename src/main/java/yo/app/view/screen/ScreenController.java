package yo.app.view.screen;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.app.AppController;
import yo.app.overlay.AlarmActionModel;
import yo.app.overlay.HudController;
import yo.app.view.controls.Hud;
import yo.lib.stage.YoStage;

/**
 * The main screen: the weather stage with the HUD over it, the alarm's on-screen actions and the
 * location chooser, which a tap on the location title asks for.
 */
public class ScreenController {
    /** Asks for the location chooser: onHomeMissing is dispatched when the location title is tapped. */
    public static class LocationController {
        public final Signal onHomeMissing = new Signal();

        public LocationController getHomeMonitor() {
            return this;
        }
    }

    public final YoStage stage;
    private final AppController myApp;
    private final AlarmActionModel myAlarmActionModel = new AlarmActionModel();
    private final LocationController myLocationController = new LocationController();
    private HudController myHudController;
    private final EventListener myTitleListener = new EventListener() {
        public void onEvent(Event e) {
            myLocationController.onHomeMissing.dispatch(e);
        }
    };

    public ScreenController(AppController app) {
        myApp = app;
        stage = app.getAppView().stageView.yoStage;
    }

    /** Puts the HUD on the stage. */
    public void start() {
        myHudController = new HudController(myApp);
        myHudController.getToolbarController().getLocationController().onFinished.add(myTitleListener);
        myApp.getAppView().stageView.invalidate();
    }

    public Hud getHud() {
        return myHudController.getUi();
    }

    public HudController getHudController() {
        return myHudController;
    }

    public AlarmActionModel getAlarmActionModel() {
        return myAlarmActionModel;
    }

    public LocationController getLocationController() {
        return myLocationController;
    }

    /** Shows what the purchases allow now. */
    public void refresh() {
        myHudController.invalidate();
    }

    public void dispose() {
        if (myHudController != null) myHudController.dispose();
        myHudController = null;
    }
}
