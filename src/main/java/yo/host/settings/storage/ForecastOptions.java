package yo.host.settings.storage;

/**
 * How the forecast strips of the notification and the widget are shown.
 */
public class ForecastOptions {
    /** The most days a strip shows. */
    public int daysCount = 7;
}
