/*
 * Holds the playlist of scenarios and the one currently running; it starts, cycles and cancels
 * them and loads their canned weather JSON. The constructor switches the app to a fixed demo
 * location and selects the en_us locale that scenarios read names from. Starts requested through
 * playNext are held back until that location switch has finished.
 */
package yo.app.scenario;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoader;
import rs.lib.script.Script;
import rs.lib.task.Task;
import rs.lib.util.StringUtil;

import yo.app.AppController;
import yo.app.Locales;
import yo.app.model.LocationModels;
import yo.lib.model.location.Location;

public class ScenarioManager {
    public Locales.Bundle locale;
    private AppController app;
    private Script current;
    /**
     * Played in order by playNext. index is the next slot to play and wraps to 0 past the end.
     */
    private Script[] scenarios;
    private int index;
    /** The switch to the demo location; scenarios start once it has finished. */
    private Task selection;

    public ScenarioManager(AppController app) {
        this.app = app;

        scenarios = new Script[]{
                new AutumnScenario(this),
        };

        index = 0;

        // switch to the demo location
        LocationModels model = this.app.getModel();
        Location location = model.getLocation();
        String id = location.getResolvedId();
        // When the location already resolves to the demo id, no selection task is kept, so
        // playNext starts a scenario at once.
        if (!StringUtil.equals(id, "2640729")) {
            this.app.selectLocation("2640729", true);
            selection = this.app.getSelectLocationTask();
        }
        locale = Locales.load("en_us");
        Locales.select(locale);

    }

    public void playNext() {
        if (current != null) {
            current.cancel();
        }
        // With the single scenario here, index goes from 0 to 1 after each call and wraps back to
        // 0 on the next, so the same scenario replays.
        if (index == scenarios.length)
            index = 0;

        current = scenarios[index];

        if (selection != null && !selection.isFinished()) {
            // The listener captures the script it was added for, so if a different scenario has
            // become current since then, this listener does nothing.
            final Script script = current;
            selection.onFinishSignal.add(new EventListener() {
                @Override
                public void onEvent(Event event) {
                    // Not when it was toggled off meanwhile.
                    if (current == script) script.start();
                }
            });
        } else {
            current.start();
        }
        index++;
    }

    /** Stops the scenario playing, or plays the next one. */
    public void toggle() {
        if (current != null) {
            current.cancel();
            current = null;
            return;
        }
        playNext();
    }

    public void startPromo() {
        if (current != null) {
            current.cancel();
        }
        // The promo is not part of the playlist, leaves index untouched and does not wait for the
        // location selection.
        current = new SummerPromoScenario(this);
        current.start();
    }

    public JSONObject loadJson(String id) {
        String path = "weather/" + id + ".js";
        JSONObject json = null;
        try {
            json = JsonLoader.load(path);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // IO and JSON errors are only printed. The null result then surfaces as an unchecked
        // exception naming the path, such as "weather/forecastAutumn.js" for the id
        // "forecastAutumn".
        if (json == null)
            throw new RuntimeException("json load error, path: " + path);

        return json;
    }

    public AppController getApp() {
        return app;
    }


}
