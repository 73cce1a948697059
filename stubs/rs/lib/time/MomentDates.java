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

    /** The current GMT time, moved by the GMT correction (minutes). */
    public static Date now() {
        Date d = new Date();
        d.setTime(d.getTime() + 60 * 1000L * (d.getTimezoneOffset() + ourGmtCorrection));
        return d;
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

    public static long toMinutes(Date date) {
        return date.getTime() / (60 * 1000L);
    }

    public static int getGmtCorrection() {
        return ourGmtCorrection;
    }

    public static void setGmtCorrection(int minutes) {
        ourGmtCorrection = minutes;
    }
}
