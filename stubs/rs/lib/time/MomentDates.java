// Stand-in for the engine's date helpers. A GMT time is kept in a Date whose local fields read as GMT.
package rs.lib.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MomentDates {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static int ourGmtCorrection = 0;
    /** A date error kept for a later check; null when none. */
    public static RuntimeException parseError;
    /** The device's offset from GMT in minutes, as Date.getTimezoneOffset() gives it. */
    public static int timezoneOffset = new Date().getTimezoneOffset();
    /** The offset last read from a date text, minutes; 0 when none. */
    public static int parsedTimezoneOffset;

    /** The current GMT time, moved by the GMT correction (minutes). */
    public static Date now() {
        Date d = new Date();
        d.setTime(d.getTime() + 60 * 1000L * (d.getTimezoneOffset() + ourGmtCorrection));
        return d;
    }

    /** The GMT time (see now()) of a device-local date. */
    public static Date toGmt(Date date) {
        return new Date(date.getTime() + 60 * 1000L * date.getTimezoneOffset());
    }

    /** Brings fields set out of range (e.g. hour -3) into range; java.util.Date does this as they are set. */
    public static void normalize(Date date) {
        date.setTime(date.getTime());
    }

    /** "yyyy-MM-ddTHH:mm:ss" plus "Z" when timeZone is NaN, else plus the hours as "+h". */
    public static String formatDate(Date date, float timeZone) {
        String s = new SimpleDateFormat(FORMAT, Locale.US).format(date);
        return s + (Float.isNaN(timeZone) ? "Z" : String.format(Locale.US, "%+g", timeZone));
    }

    /** The form "yyyy-MM-ddTHH:mm:ssZ" that parseDate and parseTime read. */
    public static String formatDate(Date date) {
        return formatDate(date, Float.NaN);
    }

    public static String formatTime(Date date) {
        return formatDate(date, Float.NaN);
    }

    public static Date parseTime(String s) {
        return parseDate(s);
    }

    /** Calendar days from a to b, e.g. 1 from today at 23:00 to tomorrow at 01:00. */
    public static int getDayDelta(Date a, Date b) {
        return (int) Math.round((dayStart(b) - dayStart(a)) / (24 * 3600 * 1000.0));
    }

    private static long dayStart(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Reads the form formatDate writes (the suffix is ignored); null for null or bad text. */
    public static Date parseDate(String s) {
        if (s == null) return null;
        return new SimpleDateFormat(FORMAT, Locale.US).parse(s, new ParsePosition(0));
    }

    /** Moves a GMT time (see now()) to the local time of a zone timeZone hours from GMT. */
    public static void applyTimeZone(Date date, float timeZone) {
        date.setTime(date.getTime() + (long) (timeZone * 3600 * 1000));
    }

    public static long toMinutes(Date date) {
        return date.getTime() / (60 * 1000L);
    }

    public static int getGmtCorrection() {
        return ourGmtCorrection;
    }

    public static void setGmtCorrection(int minutes) {
        ourGmtCorrection = minutes;
    }

    /** Whether the hour time lies in [start, end); a start after the end wraps midnight (23..7 holds 1). */
    public static boolean isTimeBetween(float time, float start, float end) {
        return start <= end ? time >= start && time < end : time >= start || time < end;
    }
}
