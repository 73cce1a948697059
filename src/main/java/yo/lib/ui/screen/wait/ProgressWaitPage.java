package yo.lib.ui.screen.wait;

import rs.lib.display.DisplayObjectContainer;

/**
 * The wait screen's page telling which location is being loaded.
 */
public class ProgressWaitPage extends DisplayObjectContainer {
    private String myLocationId;

    public void setLocationId(String locationId) {
        myLocationId = locationId;
    }
}
