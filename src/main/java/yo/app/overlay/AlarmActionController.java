/*
 * Creates the Snooze and Dismiss buttons for a ringing alarm and keeps their visibility in step
 * with AlarmActionModel. A listener on onActiveChange shows or hides both and invalidates the HUD,
 * and each button's action calls setAction on the model. dispose() must be called to detach that
 * listener.
 */
package yo.app.overlay;

import rs.lib.controls.Button;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;

/**
 * The Snooze and Dismiss buttons of a ringing alarm: shown while the alarm action model is active,
 * each sets its action (1 snooze, 2 dismiss).
 */
public class AlarmActionController {
    public final Button snoozeButton;
    public final Button dismissButton;
    private final HudController myHud;
    private final AlarmActionModel myModel;
    private final EventListener myActiveListener = new EventListener() {
        public void onEvent(Event e) {
            snoozeButton.setVisible(myModel.isActive());
            dismissButton.setVisible(myModel.isActive());
            myHud.invalidate();
        }
    };

    public AlarmActionController(HudController hud, AlarmActionModel model) {
        myHud = hud;
        myModel = model;
        snoozeButton = createButton("yo-snooze-button", "Snooze", 1);
        dismissButton = createButton("yo-dismiss-button", "Dismiss", 2);
        // Registered only after both buttons exist, since the listener touches both fields.
        model.onActiveChange.add(myActiveListener);
    }

    private Button createButton(String name, String label, final int action) {
        Button b = new Button();
        b.name = name;
        b.fitContent = true;
        b.init();
        // Initial visibility follows the model, so buttons built while an alarm already rings
        // start shown.
        b.setVisible(myModel.isActive());
        b.getLabel().setText(Localizer.get(label));
        b.onAction.add(new EventListener() {
            public void onEvent(Event e) {
                myModel.setAction(action);
            }
        });
        return b;
    }

    public void dispose() {
        myModel.onActiveChange.remove(myActiveListener);
    }
}
