/*
 * Decides whether a room's light is on from the house luminance, sleep hours, a randomly toggled
 * visited state and a manual selection, and dispatches onSwitch when the result changes. update
 * recomputes everything. setVisitedStyle starts a random timer on the house ticker's scheduler
 * that flips the visited state and calls update again. setSelected overrides the result while
 * luminance is at most MAX_DARK_LUMINANCE. The time fields are hours from 0 to 24; values outside
 * that range are only logged.
 */
package yo.lib.town.house;

import rs.lib.Log2;
import rs.lib.event.Signal;
import rs.lib.time.MomentDates;
import rs.lib.time.DelayedTask;

public class RoomLight {
	public static final float MAX_DARK_LUMINANCE = 0.7f;
	public Signal onSwitch = new Signal();
	public boolean on  = false;
	public boolean debugOn = false;
	public float luminanceDark = 0.5f;
	public float time;
    public float timeSleep;
    public float timeWake;
    public boolean noSleep = false;
    private boolean myDark;
    private boolean mySleep;
    private Room myRoom;
    private boolean myVisited = true;
    /**
     * NaN until setVisitedStyle; NaN < 1f is false, so no visited timer runs and myVisited stays
     * true.
     */
    private float myVisitedChance = Float.NaN;
    private long myVisitedMaxPeriodMs = -1;
    private long myVisitedSwitchMs = -1;
    private DelayedTask myVisitedSwitchEvent = null;
    private boolean mySelected = false;
    private boolean myIsSelectionSet = false;

    public RoomLight (Room room) {
	   myRoom = room;
	}
	
	public void update () {
        if (time < 0 || time > 24 || Float.isNaN(time)) Log2.error("RoomLight.update(), time is out of range, value=" + time);
        if (timeSleep < 0 || timeSleep > 24) Log2.error("RoomLight.update(), timeSleep is out of range, value=" + timeSleep);
        if (timeWake < 0 || timeWake > 24) Log2.error("RoomLight.update(), timeWake is out of range, value=" + timeWake);
        float luminance = myRoom.getHouse().getLuminance();
        myDark = luminance < luminanceDark;
        // A NaN wake or sleep time counts as asleep; noSleep skips only the sleep-window check.
        mySleep = Float.isNaN(timeWake) || Float.isNaN(timeSleep) || (!noSleep && MomentDates.isTimeBetween(time, timeSleep, timeWake));

		boolean isOn = myDark && !mySleep && myVisited;
        if (debugOn) isOn = true;
        // A selection overrides darkness, sleep, visits and debugOn at or below 0.7 luminance, and
        // it dispatches onSwitch on every such update even when nothing changed.
        if (myIsSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
            isOn = mySelected;
            onSwitch.dispatch(null);
        }
		if (on != isOn){
			on = isOn;
			onSwitch.dispatch(null);
		}
        // Must run after myDark and mySleep are recomputed, since the timer runs only while dark
        // and awake.
        updateVisitedTimer();
	}

    public void setVisitedStyle(float chance, long switchMs) {
        if(chance < 0 || chance > 1) Log2.error("chance is out of bounds, value=" + chance);
        myVisitedChance = chance;
        myVisitedMaxPeriodMs = switchMs;
        // With chance 0.3, the room starts visited in about 30% of setups.
        myVisited = Math.random() < myVisitedChance;
        randomiseNextVisitedSwitch();
        updateVisitedTimer();
    }

    private void randomiseNextVisitedSwitch() {
        // The wait is scaled by the current state's share. With chance 0.3 and a 60000 ms period,
        // a visited room flips within 0–18000 ms and an unvisited one within 0–42000 ms.
        float ratio = myVisited ? myVisitedChance : (1 - myVisitedChance);
        myVisitedSwitchMs = (long)(ratio * myVisitedMaxPeriodMs * Math.random());
    }

    private void updateVisitedTimer() {
        boolean needSwitch = isVisitedSwitching();
        boolean isSwitching = myVisitedSwitchEvent != null;
        if (isSwitching != needSwitch) {
            if (needSwitch)
                scheduleNextVisitedSwitch();
            else {
                myRoom.getHouse().getTicker().getScheduler().remove(myVisitedSwitchEvent);
                myVisitedSwitchEvent = null;
            }
        }
    }

    private void scheduleNextVisitedSwitch() {
        if (myVisitedSwitchEvent == null) {
            myVisitedSwitchEvent = myRoom.getHouse().getTicker().getScheduler().add(new DelayedTask(myVisitedSwitchMs) {
                @Override
                public void run(boolean pendingMode) {
                    // The handle is cleared before update so that updateVisitedTimer sees no timer
                    // and schedules the next flip.
                    myVisitedSwitchEvent = null;
                    myVisited = !myVisited;
                    randomiseNextVisitedSwitch();
                    update();
                }
            });
        }
    }

    private boolean isVisitedSwitching() {
        // A chance of 1 means the room is always visited, so no timer is needed.
        return myDark && !mySleep && myVisitedChance < 1f;
    }

    public void setSelected(boolean selected) {
        // Once set, the selection stays in force for every later update.
        myIsSelectionSet = true;
        mySelected = selected;
        update();
    }

    public boolean isDark() {
        return myDark;
    }
}
