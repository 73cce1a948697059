package yo.app.view.controls;

import rs.lib.controls.Control;
import rs.lib.event.Signal;

import yo.app.overlay.HudController;
import yo.app.overlay.SlidingPanel;

/**
 * The HUD over the weather stage, as wide and high as the stage: the toolbar at the top, the
 * weather info panel at the right under it, the LIVE button at the left, and the sliding panel
 * that opens downward from under the toolbar.
 */
public class Hud extends Control {
    /** Any press going down on the HUD. */
    public final Signal pressEvent = new Signal();
    public final SlidingPanel panel;
    private final HudController myHud;

    public Hud(HudController hud) {
        myHud = hud;
        panel = new SlidingPanel(hud);
        panel.name = "hud-panel";
        addChild(panel);
        if (yo.host.model.options.HudState.isHudOpen()) panel.getSlider().snapTo(0);
    }

    @Override
    protected void doLayout() {
        myHud.layout(getWidth(), getHeight());
    }

    @Override
    public Control hitControl(float x, float y) {
        Control hit = super.hitControl(x, y);
        if (hit != null) pressEvent.dispatch(null);
        return hit;
    }

    public boolean isOpen() {
        return panel.isOpen();
    }

    public void open() {
        panel.getSlider().snapTo(0);
    }

    public void close() {
        panel.getSlider().snapTo(1);
    }

    /** Where the focus goes back on TV: the toolbar's landscape button. */
    public Control getFocusTarget() {
        return myHud.getToolbarController().getToolbar().landscapeButton;
    }
}
