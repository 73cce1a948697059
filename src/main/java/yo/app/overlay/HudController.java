/*
 * Assembles the HUD over the weather stage and keeps it laid out. The constructor adds the
 * toolbar, info panel, LIVE button and alarm buttons to a Hud placed on the stage. A stage resize,
 * a panel slide, a snap or a toggle calls invalidate(), which marks the Hud and posts at most one
 * validation pass to the stage's thread; that pass sizes the Hud to the stage. dispose() detaches
 * the resize listener and disposes the child controllers.
 */
package yo.app.overlay;

import rs.lib.controls.Button;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Stage;
import rs.lib.thread.ThreadController;

import yo.app.AppController;
import yo.app.view.controls.Hud;
import yo.lib.stage.YoStage;

/**
 * Builds the HUD over the weather stage (toolbar, weather info panel, LIVE button, sliding panel, a ringing alarm's buttons)
 * and lays it out on the rendering thread after invalidate().
 */
public class HudController {
    public final Stage stage;
    public final YoStage yoStage;
    private final AppController myApp;
    private final Hud myUi;
    private final ToolbarController myToolbarController;
    private final ToolbarPanel myToolbar;
    private final InfoPanelController myInfoPanel;
    private final LiveButtonController myLiveButton;
    private final AlarmActionController myAlarmActions;
    /**
     * True from invalidate() until myValidate runs, so a burst of invalidations yields one posted
     * pass.
     */
    private boolean myIsLayoutPending;
    private final Runnable myValidate = new Runnable() {
        public void run() {
            // Cleared first, so an invalidate() raised during validation posts a new pass instead
            // of being dropped.
            myIsLayoutPending = false;
            if (stage == null) return;
            myUi.setWidth(stage.getWidth());
            myUi.setHeight(stage.getHeight());
            myUi.validate();
        }
    };
    private final EventListener myResizeListener = new EventListener() {
        public void onEvent(Event e) {
            invalidate();
        }
    };

    public HudController(AppController app) {
        myApp = app;
        stage = app.getAppView().getStage();
        yoStage = app.getAppView().stageView.yoStage;
        myUi = new Hud(this);
        myUi.name = "hud";
        myToolbarController = new ToolbarController(app);
        myToolbar = myToolbarController.createView();
        myUi.addChild(myToolbar);
        myInfoPanel = new InfoPanelController(this);
        myUi.addChild(myInfoPanel.panel);
        myLiveButton = new LiveButtonController(this);
        myUi.addChild(myLiveButton.createView());
        myAlarmActions = new AlarmActionController(this, app.getAppView().mainScreen.getAlarmActionModel());
        myUi.addChild(myAlarmActions.snoozeButton);
        myUi.addChild(myAlarmActions.dismissButton);
        stage.addChild(myUi);
        stage.onResize.add(myResizeListener);
        invalidate();
    }

    /** Places the parts in a HUD of the given size. */
    public void layout(float width, float height) {
        // Guards calls made while the constructor is still building the parts: myAlarmActions is
        // assigned last, so until then nothing is placed.
        if (myAlarmActions == null) return;
        float density = stage.getUiManager().dpiScale;
        // The toolbar height is given in dp and scaled by dpiScale: e.g. a phone at scale 2 gets
        // 72 * 2 = 144 pixels, and a tablet at scale 2 gets 208.
        float toolbarHeight = (rs.lib.Screen.isTablet ? 104 : 72) * density;
        myToolbar.setWidth(width);
        myToolbar.setHeight(toolbarHeight);
        myUi.panel.setWidth(width);
        // The sliding panel is as tall as its slider's travel distance.
        myUi.panel.setHeight(myUi.panel.getSlider().getDistance());
        // Content below starts under whichever is lower, the toolbar or the panel's bottom edge:
        // e.g. a toolbar of 144 with the panel at y 0 and height 300 puts top at 300.
        float top = Math.max(toolbarHeight, myUi.panel.getY() + myUi.panel.getHeight());
        myInfoPanel.panel.validate();
        myInfoPanel.panel.setX(width - myInfoPanel.panel.getWidth());
        myInfoPanel.panel.setY(top);
        Button live = myLiveButton.getView();
        live.validate();
        live.setY(top + 8 * density);
        myLiveButton.setShownX((int) (16 * density));
        // The hidden position is the button's own width left of zero, fully off screen.
        myLiveButton.setHiddenX((int) -live.getWidth());
        Button snooze = myAlarmActions.snoozeButton, dismiss = myAlarmActions.dismissButton;
        snooze.validate();
        dismiss.validate();
        // The two buttons sit on either side of the centre with 8 dp gaps: width 1000, density 2
        // and a snooze 200 wide give snooze x 284 and dismiss x 516.
        snooze.setX(width / 2 - snooze.getWidth() - 8 * density);
        dismiss.setX(width / 2 + 8 * density);
        snooze.setY(height - snooze.getHeight() - 48 * density);
        dismiss.setY(snooze.getY());
    }

    public void invalidate() {
        myUi.invalidate();
        if (myIsLayoutPending) return;
        myIsLayoutPending = true;
        getThreadController().post(myValidate);
    }

    public AppController getAppController() {
        return myApp;
    }

    public ThreadController getThreadController() {
        return stage.threadController;
    }

    /** What the HUD's controls must stay readable over: the weather stage. */
    public Object getLiveTexture() {
        return yoStage;
    }

    /** The view the HUD is the overlay of. */
    public HudController getSceneView() {
        return this;
    }

    public Hud getOverlay() {
        return myUi;
    }

    public Hud getUi() {
        return myUi;
    }

    public ToolbarController getToolbarController() {
        return myToolbarController;
    }

    public void onSlide(float fraction) {
        if (myUi != null) invalidate();
    }

    /** A snap of the sliding panel begins; fraction is how far open it is, closed whether it is off the open state. */
    public void onSnap(float fraction, boolean closed) {
        if (myUi != null) invalidate();
    }

    /** The sliding panel has switched state. */
    public void beginToggle() {
        if (myUi != null) invalidate();
    }

    public void dispose() {
        stage.onResize.remove(myResizeListener);
        myInfoPanel.dispose();
        myLiveButton.dispose();
        myAlarmActions.dispose();
        myToolbarController.dispose();
    }
}
