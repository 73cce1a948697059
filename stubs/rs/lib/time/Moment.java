// Stand-in for the engine's moment: the local time a location is shown at, live (now) unless set.
package rs.lib.time;

import java.util.Calendar;
import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * Local times are Dates whose fields read as the location's local time (see MomentDates). The time
 * zone (hours from GMT) is NaN until set: the device's own zone. apply() announces a change on onChange.
 */
public class Moment {
    public final EventDispatcher onChange = new EventDispatcher();
    private boolean myIsLive = true;
    private long myLocalTimeMs;
    private float myTimeZone = Float.NaN;
    private boolean myIsChanged;

    public boolean isLive() {
        return myIsLive;
    }

    public void setLive() {
        if (myIsLive) return;
        myIsLive = true;
        myIsChanged = true;
    }

    public void setTimeZone(float timeZone) {
        if (Float.compare(timeZone, myTimeZone) == 0) return;
        myTimeZone = timeZone;
        myIsChanged = true;
    }

    /** Hours from GMT; NaN until set. */
    public float getTimeZone() {
        return myTimeZone;
    }

    /** Shows the local time of a GMT time (see MomentDates.now()); a zone not set yet is the device's. */
    public void setGmt(Date gmt) {
        float timeZone = Float.isNaN(myTimeZone) ? -gmt.getTimezoneOffset() / 60f : myTimeZone;
        setLocalTime(new Date(gmt.getTime() + (long) (timeZone * 3600 * 1000)));
    }

    /** Back to live (now), applied at once. */
    public void reset() {
        setLive();
        apply();
    }

    public long getLocalTimeMs() {
        if (!myIsLive) return myLocalTimeMs;
        if (Float.isNaN(myTimeZone)) return System.currentTimeMillis();
        return MomentDates.now().getTime() + (long) (myTimeZone * 3600 * 1000);
    }

    public Date getLocalTime() {
        return new Date(getLocalTimeMs());
    }

    public void setLocalTime(Date localTime) {
        if (!myIsLive && myLocalTimeMs == localTime.getTime()) return;
        myIsLive = false;
        myLocalTimeMs = localTime.getTime();
        myIsChanged = true;
    }

    /** Noon of the given local day. */
    public void setLocalDay(Date day) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        setLocalTime(c.getTime());
    }

    /** "night" (22-5), "morning" (5-11), "day" (11-17) or "evening" (17-22). */
    public String getDayPart() {
        float hour = getLocalRealHour();
        if (hour < 5 || hour >= 22) return "night";
        if (hour < 11) return "morning";
        return hour < 17 ? "day" : "evening";
    }

    /** Hours since local midnight, 0 to 24. */
    public float getLocalRealHour() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getLocalTimeMs());
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60f;
    }

    public void setLocalRealHour(float hour) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getLocalTimeMs());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        setLocalTime(new Date(c.getTimeInMillis() + (long) (hour * 3600 * 1000)));
    }

    /** Follows a time chosen elsewhere: null is live. Applied at once. */
    public void updateTime(Date localTime) {
        if (localTime == null) setLive();
        else setLocalTime(localTime);
        apply();
    }

    public void assign(Moment m) {
        myIsChanged |= myIsLive != m.myIsLive || myLocalTimeMs != m.myLocalTimeMs;
        myIsLive = m.myIsLive;
        myLocalTimeMs = m.myLocalTimeMs;
        myTimeZone = m.myTimeZone;
    }

    public void apply() {
        if (!myIsChanged) return;
        myIsChanged = false;
        onChange.dispatch(new Event("change"));
    }
}
