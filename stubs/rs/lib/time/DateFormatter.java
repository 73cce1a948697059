// Stand-in for the engine's date formatter: date and time as "yyyy-MM-dd HH:mm".
package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    public String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }
}
