package yo.lib.model.location.moment;

import rs.lib.time.Moment;

import yo.lib.model.location.Location;

/**
 * The state of a location at a moment. apply() brings what follows from the moment up to date.
 */
public class MomentModel {
    public final Location location;
    public final String name;
    public final Moment moment = new Moment();
    /**
     * Degrees above the horizon; a day modelled on the equinox, 0 at 6 and 18 o'clock and 50 at
     * noon.
     */
    public float sunElevation;

    public MomentModel(Location location, String name) {
        this.location = location;
        this.name = name;
        apply();
    }

    public void apply() {
        sunElevation = (float) (50 * Math.sin(Math.PI * (moment.getLocalRealHour() - 6) / 12));
    }
}
