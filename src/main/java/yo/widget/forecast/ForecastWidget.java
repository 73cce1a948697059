package yo.widget.forecast;

import android.app.PendingIntent;

import java.util.Date;

import yo.lib.model.location.LocationInfo;

/**
 * What the forecast strips share with their hosts.
 */
public class ForecastWidget {
    /**
     * The tap of a time cell (index type); live is the cell of the current time, whose date is null.
     */
    public interface DayIntentProvider {
        PendingIntent createDayIntent(int type, boolean live, LocationInfo info, Date date);
    }
}
