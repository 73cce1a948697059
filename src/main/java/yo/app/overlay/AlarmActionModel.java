package yo.app.overlay;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The main screen's choice for a ringing alarm: its snooze and dismiss controls set the action
 * (1 snooze, 2 dismiss), and changeEvent tells of it. onActiveChange tells of start and stop.
 */
public class AlarmActionModel {
    public Signal changeEvent = new Signal();
    public Signal onActiveChange = new Signal();
    public int action = 0;
    private boolean myIsActive = false;

    public void start() {
        action = 0;
        myIsActive = true;
        onActiveChange.dispatch(new Event("activeChange"));
    }

    public void stop() {
        myIsActive = false;
        onActiveChange.dispatch(new Event("activeChange"));
    }

    public boolean isActive() {
        return myIsActive;
    }

    /** Ends the choice. */
    public void setAction(int action) {
        this.action = action;
        stop();
        changeEvent.dispatch(new Event("change"));
    }
}
