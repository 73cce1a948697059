package yo.app.activity;

import android.content.Intent;

import java.util.Date;

import rs.lib.time.MomentDates;

/**
 * What a launch asks the main screen to show: the String extras locationId, date, time and
 * landscapeId of an "open" intent (dates in the form MomentDates.formatDate writes); a missing extra stays null.
 */
public class LaunchSettings {
    public String locationId;
    public String landscapeString;
    public Date localDate;
    public Date localTime;

    public void parse(Intent intent) {
        if (intent == null || !"open".equals(intent.getAction())) return;
        locationId = intent.getStringExtra("locationId");
        landscapeString = intent.getStringExtra("landscapeId");
        localDate = MomentDates.parseDate(intent.getStringExtra("date"));
        localTime = MomentDates.parseTime(intent.getStringExtra("time"));
    }
}
