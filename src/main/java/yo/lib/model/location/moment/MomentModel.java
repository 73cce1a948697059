package yo.lib.model.location.moment;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

/**
 * The state of a location at a moment. apply() brings what follows from the moment up to date and,
 * after invalidateAll() or a change of the moment, the location or its weather, fills the weather and
 * announces it on onChange.
 */
public class MomentModel {
    public final Location location;
    public final String name;
    public final Moment moment = new Moment();
    /** The weather at the moment; see MomentWeatherController. */
    public final Weather weather = new Weather();
    public final MomentDay day = new MomentDay();
    public final MomentWeatherController weatherController = new MomentWeatherController(this);
    public final EventDispatcher onChange = new EventDispatcher();
    /**
     * Degrees above the horizon; a day modelled on the equinox, 0 at 6 and 18 o'clock and 50 at
     * noon.
     */
    public float sunElevation;
    private boolean myIsInvalid;

    private final EventListener onWeatherChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            invalidateAll();
            apply();
        }
    };

    public MomentModel(Location location, String name) {
        this.location = location;
        this.name = name;
        location.onChange.add(onWeatherChange);
        location.weather.current.metar.onChange.add(onWeatherChange);
        location.weather.forecast.onChange.add(onWeatherChange);
        moment.onChange.add(onWeatherChange);
        invalidateAll();
        apply();
    }

    public void dispose() {
        location.onChange.remove(onWeatherChange);
        location.weather.current.metar.onChange.remove(onWeatherChange);
        location.weather.forecast.onChange.remove(onWeatherChange);
        moment.onChange.remove(onWeatherChange);
    }

    public void invalidateAll() {
        myIsInvalid = true;
    }

    public void apply() {
        LocationInfo info = location.getInfo();
        if (info != null) moment.setTimeZone(info.getTimeZone());
        sunElevation = (float) (50 * Math.sin(Math.PI * (moment.getLocalRealHour() - 6) / 12));
        if (!myIsInvalid) return;
        myIsInvalid = false;
        weatherController.update();
        onChange.dispatch(new DataEvent("change", this));
    }

    public boolean isNight() {
        return sunElevation < 0;
    }
}
