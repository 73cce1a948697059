package yo.app.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.AppController;
import yo.app.activity.MainFragment;
import yo.lib.model.location.weather.LocationWeather;

/**
 * Once the main screen has started: each time it resumes, the weather is reloaded where it has
 * expired while the screen was away.
 */
public class ResumeTask {
    private final AppController myApp;
    private final EventListener myResumeListener = new EventListener() {
        public void onEvent(Event e) {
            myApp.threadController.post(new Runnable() {
                public void run() {
                    if (myApp.isDisposing()) return;
                    LocationWeather weather = myApp.getModel().getLocation().weather;
                    weather.current.reload(false);
                    weather.forecast.reload(false);
                }
            });
        }
    };

    public ResumeTask(MainFragment fragment) {
        myApp = fragment.getAppViewController();
    }

    public void start() {
        myApp.onResumed.add(myResumeListener);
    }

    public void dispose() {
        myApp.onResumed.remove(myResumeListener);
    }
}
