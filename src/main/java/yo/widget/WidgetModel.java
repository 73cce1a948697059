/*
 * The constructor builds, from a widget's data, a Location named after the widget id and pointed
 * at its location id, then a moment model over that location.
 */
package yo.widget;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * A widget's location, with its moment model, and its WidgetData.
 */
public class WidgetModel {
    private final WidgetData myWidgetData;
    private final Location myLocation;
    private final MomentModel myMomentModel;

    public WidgetModel(WidgetData widgetData) {
        myWidgetData = widgetData;
        // The widget id in the name keeps each widget's Location apart.
        myLocation = new Location(Host.getInstance().getHostManager().getLocationManager(), "widget" + widgetData.widgetId);
        myLocation.setLocationId(widgetData.locationId);
        myMomentModel = new MomentModel(myLocation, "widget moment model");
    }

    public WidgetData getWidgetData() {
        return myWidgetData;
    }

    public Location getLocation() {
        return myLocation;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    /**
     * The moment model was built on the location, so it is disposed first.
     */
    public void dispose() {
        myMomentModel.dispose();
        myLocation.dispose();
    }
}
