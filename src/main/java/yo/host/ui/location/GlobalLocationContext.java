package yo.host.ui.location;

import java.io.Serializable;

/**
 * The stored location context (LocationContext's locations, landscapes and settings, as JSON text)
 * handed to the location screens as an extra.
 */
public class GlobalLocationContext implements Serializable {
    public String locations;
    public String landscapes;
    public String settings;
}
