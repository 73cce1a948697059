package yo.app.overlay;

import rs.lib.controls.Button;

/**
 * The link to the weather provider's forecast over the info panel. The weather here carries no
 * provider link, so the link stays hidden.
 */
public class ForecastLinkController {
    private final Button myView = new Button();

    public ForecastLinkController(HudController hud) {
        myView.name = "forecast-link";
        myView.setVisible(false);
    }

    public Button getView() {
        return myView;
    }

    public void dispose() {
    }
}
