package yo.lib.model.location.moment;

/**
 * The day of a moment model. A debug season id, when set, names the season shown instead of the
 * date's.
 */
public class MomentDay {
    private String myDebugSeasonId;

    public void setDebugSeasonId(String seasonId) {
        myDebugSeasonId = seasonId;
    }
}
