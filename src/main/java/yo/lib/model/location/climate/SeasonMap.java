package yo.lib.model.location.climate;

/**
 * The seasons a location's landscape can be shown in, by id.
 */
public class SeasonMap {
    public static final String SEASON_SPRING = "spring";
    public static final String SEASON_SUMMER = "summer";
}
