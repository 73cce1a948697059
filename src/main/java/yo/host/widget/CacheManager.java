package yo.host.widget;

import android.util.SparseIntArray;

import rs.lib.event.EventDispatcher;
import rs.lib.time.Moment;

import yo.host.LocationEvent;

/**
 * What the widgets share: the day each widget has selected and the location last selected in a
 * widget. selectLocation announces a LocationEvent on onChange, so widgets of that location follow
 * the chosen time.
 */
public class CacheManager {
    public final EventDispatcher onChange = new EventDispatcher();
    private final SparseIntArray mySelectedDayIndices = new SparseIntArray();
    private String myLastLocationId;

    /** 0, the first day, until one is selected. */
    public int getSelectedDayIndex(int widgetId) {
        return mySelectedDayIndices.get(widgetId);
    }

    public void setSelectedDayIndex(int widgetId, int index) {
        mySelectedDayIndices.put(widgetId, index);
    }

    public String getLastLocationId() {
        return myLastLocationId;
    }

    public void selectLocation(String locationId, Moment moment) {
        myLastLocationId = locationId;
        onChange.dispatch(new LocationEvent(locationId, moment.isLive() ? null : moment.getLocalTime()));
    }
}
