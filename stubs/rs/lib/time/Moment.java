// Stand-in for the engine's moment: the local time of day the scene shows, now unless set.
package rs.lib.time;

import java.util.Calendar;

public class Moment {
    private float myLocalRealHour;

    public Moment() {
        Calendar now = Calendar.getInstance();
        myLocalRealHour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
    }

    /** Hours since local midnight, 0 to 24. */
    public float getLocalRealHour() {
        return myLocalRealHour;
    }

    public void setLocalRealHour(float hour) {
        myLocalRealHour = hour;
    }
}
