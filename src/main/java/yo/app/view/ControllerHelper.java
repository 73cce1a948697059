package yo.app.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.Task;
import rs.lib.time.Moment;

import yo.app.AppController;
import yo.lib.model.location.weather.LocationWeather;

/**
 * Brings the main screen back to the live weather: the moment to now, and the weather reloaded
 * where it has expired. onChange tells when such a reload starts and ends.
 */
public class ControllerHelper {
    public final Signal onChange = new Signal();
    private final AppController myApp;
    private int myLoadCount;
    private final EventListener myLoadListener = new EventListener() {
        public void onEvent(Event e) {
            myLoadCount--;
            onChange.dispatch(null);
        }
    };

    public ControllerHelper(AppController app) {
        myApp = app;
    }

    /** After a long break: the moment back to now, the weather reloaded where it has expired. */
    public void update() {
        LocationWeather weather = myApp.getModel().getLocation().weather;
        watch(weather.current.reload(false));
        watch(weather.forecast.reload(false));
        refresh();
    }

    private void watch(Task task) {
        if (task == null || task.isFinished()) return;
        myLoadCount++;
        task.onFinishSignal.add(myLoadListener);
        onChange.dispatch(null);
    }

    public boolean isLoading() {
        return myLoadCount > 0;
    }

    /** The moment back to now. */
    public void refresh() {
        Moment moment = myApp.getModel().getModel().moment;
        moment.setLive();
        moment.apply();
    }

    public void dispose() {
        myLoadCount = 0;
    }
}
