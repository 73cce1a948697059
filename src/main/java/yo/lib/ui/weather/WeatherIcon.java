package yo.lib.ui.weather;

/**
 * Weather icon numbers: the suffix of the drawables weather_icons_NN and weather_icons_color_large_NN.
 */
public class WeatherIcon {
    public static final int CLEAR = 0;
    public static final int CLEAR_NIGHT = 1;
    public static final int PARTLY_CLOUDY = 2;
    public static final int PARTLY_CLOUDY_NIGHT = 3;
    public static final int OVERCAST = 4;
    public static final int RAIN = 5;
    public static final int SNOW = 6;
    /** Weather that no icon shows, e.g. an unknown cloud value. */
    public static final int UNSUPPORTED = -2;
}
