// Stand-in for the engine's swipe controller: drags a control between evenly spaced states (state i at value -i * distance) and snaps to the nearest on release, without animating.
package rs.lib.ui;

import rs.lib.controls.Control;
import rs.lib.display.PointerEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

public class SwipeController {
    /** The value moved. */
    public final Signal onChange = new Signal();
    /** A snap to a state begins. */
    public final Signal onSnap = new Signal();
    /** A snap has ended at its state. */
    public final Signal onSwitch = new Signal();
    public boolean bounceEnabled = true;
    private boolean myIsVertical;
    private int myState;
    private int myStateCount = 1;
    private float myDistance;
    private float myValue;
    private float myDownPos;
    private float myDownValue;
    private Control myControl;
    private final EventListener myMotionListener = new EventListener() {
        public void onEvent(Event event) {
            PointerEvent e = (PointerEvent) event;
            float pos = (myIsVertical ? e.localY + myControl.getY() : e.localX + myControl.getX());
            if (e.isDown()) {
                myDownPos = pos;
                myDownValue = myValue;
            } else if (e.isMove()) {
                setValue(Math.max(-myDistance * (myStateCount - 1), Math.min(0, myDownValue + pos - myDownPos)));
            } else {
                snapTo(Math.round(-myValue / myDistance));
            }
        }
    };

    public void setDirection(String direction) {
        myIsVertical = "vertical".equals(direction);
    }

    public void setState(int state) {
        myState = state;
    }

    public int getState() {
        return myState;
    }

    public void setStateCount(int count) {
        myStateCount = count;
    }

    public void setDistance(float distance) {
        myDistance = distance;
    }

    public float getDistance() {
        return myDistance;
    }

    public void setStartMargin(float margin) {
    }

    public void setEndMargin(float margin) {
    }

    public float getValue() {
        return myValue;
    }

    public void attach(Control control) {
        myControl = control;
        control.onMotion.add(myMotionListener);
        update();
    }

    /** Moves to the value of the state, after a change of distance. */
    public void update() {
        setValue(-myState * myDistance);
    }

    /** Snaps to the state nearest the given one. */
    public void snapTo(float state) {
        onSnap.dispatch(null);
        myState = Math.max(0, Math.min(myStateCount - 1, Math.round(state)));
        update();
        onSwitch.dispatch(null);
    }

    private void setValue(float value) {
        if (myValue == value) return;
        myValue = value;
        onChange.dispatch(null);
    }

    public void dispose() {
        if (myControl != null) myControl.onMotion.remove(myMotionListener);
        myControl = null;
    }
}
