package yo.lib.ui.weather;

import rs.lib.controls.Container;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.display.PointerEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.Localizer;
import rs.lib.text.TextField;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.model.Weather;

/**
 * The weather of a moment model in a few lines: temperature, sky, and a warning when the weather
 * has expired. It is visible while there is weather. An editable panel dispatches onAction when
 * tapped.
 */
public class WeatherStatePanel extends Container {
    public final Signal onAction = new Signal();
    /** Dispatched when the lines change, so the size may have. */
    public final Signal onResize = new Signal();
    public boolean showWeatherExpiredWarning = true;
    private final MomentModel myModel;
    private final TextField myTemperature = new TextField(null);
    private final TextField mySky = new TextField(null);
    private final TextField myWarning = new TextField(null);
    private boolean myIsPressed;
    private final EventListener myChangeListener = new EventListener() {
        public void onEvent(Event e) {
            update();
        }
    };
    private final EventListener myMotionListener = new EventListener() {
        public void onEvent(Event e) {
            PointerEvent p = (PointerEvent) e;
            if (p.isDown()) myIsPressed = true;
            else if (p.isUp() && myIsPressed) {
                myIsPressed = false;
                if (hitTest(p.localX, p.localY)) onAction.dispatch(new Event("action"));
            }
        }
    };

    public WeatherStatePanel(MomentModel model) {
        super(new VerticalLayout());
        name = "weather-state";
        myModel = model;
        addChild(myTemperature);
        addChild(mySky);
        addChild(myWarning);
        model.onChange.add(myChangeListener);
        onMotion.add(myMotionListener);
    }

    public void update() {
        Weather w = myModel.weather;
        float t = w.temperature.getValue();
        myTemperature.setText(Float.isNaN(t) ? "" : Math.round(t) + "°");
        String sky = w.sky.description.getValue();
        String clouds = w.sky.clouds.getValue(), mode = w.sky.precipitation.mode;
        // Forecast and debug weather have no description; their clouds and precipitation stand for it.
        if (sky == null && clouds != null) sky = SkyDescriptionLocale.get(clouds) + (mode == null || "no".equals(mode) ? "" : ", " + SkyDescriptionLocale.get(mode));
        mySky.setText(sky == null ? "" : sky);
        myWarning.setVisible(showWeatherExpiredWarning && w.have && w.isExpired());
        myWarning.setText(Localizer.get("Weather expired"));
        invalidate();
        setVisible(w.have);
        onResize.dispatch(null);
    }

    /** The texture the panel must stay readable over; nothing is drawn here. */
    public void setHudReadConflict(Object texture) {
    }

    public void setEditable(boolean editable) {
        setInteractive(editable);
    }

    /** A press under way is not a tap any more. */
    public void cancelPress() {
        myIsPressed = false;
    }

    public void dispose() {
        myModel.onChange.remove(myChangeListener);
        onMotion.remove(myMotionListener);
    }
}
