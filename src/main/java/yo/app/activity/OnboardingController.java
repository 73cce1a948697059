package yo.app.activity;

/**
 * Getting started: the user chooses the home location, as on the first launch.
 */
public class OnboardingController {
    private final MainFragment myFragment;

    public OnboardingController(MainFragment fragment) {
        myFragment = fragment;
    }

    public void start() {
        myFragment.openLocationSearch(null, true);
    }
}
