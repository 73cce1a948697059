package yo.host.settings.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.LibContext;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitProperties;
import rs.lib.unit.UnitSystem;
import rs.lib.util.DeferredAction;

import yo.lib.model.location.LocationManager;

/**
 * The app's stored options: the current unit system, the units of the custom system, the forecast
 * options and the locations; FeatureFlags keeps its switches here too. They are read when the
 * options are first used and written shortly after invalidate(), which onChange then announces.
 */
public class AppOptions {
    private static AppOptions ourInstance;
    private final Context myContext;
    final SharedPreferences myPrefs;
    public final EventDispatcher onChange = new EventDispatcher();
    private final ForecastOptions myForecastOptions = new ForecastOptions();
    private LocationManager myLocationManager;
    private final DeferredAction mySaveAction = new DeferredAction(new Runnable() {
        public void run() {
            save();
        }
    }, "AppOptions.save");

    public static synchronized AppOptions getMainThreadInstance() {
        Context context = LibContext.getInstance().getContext();
        if (ourInstance == null || ourInstance.myContext != context) ourInstance = new AppOptions(context);
        return ourInstance;
    }

    private AppOptions(Context context) {
        myContext = context;
        myPrefs = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        load();
    }

    public ForecastOptions getForecastOptions() {
        return myForecastOptions;
    }

    /** The stored options and settings as JSON. */
    public JSONObject getJson() {
        return new JSONObject(myPrefs.getAll());
    }

    /** The manager gets its stored places back now, and they are saved with the options from now on. */
    public void setLocationManager(LocationManager manager) {
        myLocationManager = manager;
        String json = myPrefs.getString("locations", null);
        try {
            if (json != null) manager.readJson(new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void invalidate() {
        mySaveAction.invalidate();
    }

    /** Saves a pending change now. */
    public void apply() {
        mySaveAction.validate();
    }

    private void load() {
        myForecastOptions.daysCount = myPrefs.getInt("forecast.days", myForecastOptions.daysCount);
        String id = myPrefs.getString("unitSystem", null);
        if (id == null) return;
        UnitSystem custom = UnitManager.getInstance().getUnitSystem("custom");
        for (String property : UnitProperties.ids) {
            String unit = myPrefs.getString("unit." + property, null);
            if (property.equals("pressureLevel")) custom.setPressureLevel(unit);
            else custom.setUnit(property, unit);
        }
        UnitManager.getInstance().setCurrentUnitSystem(id);
    }

    private void save() {
        UnitSystem custom = UnitManager.getInstance().getUnitSystem("custom");
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString("unitSystem", UnitManager.getInstance().getCurrentUnitSystem().getId());
        for (String property : UnitProperties.ids) {
            editor.putString("unit." + property, property.equals("pressureLevel") ? custom.getPressureLevel() : custom.getUnit(property));
        }
        editor.putInt("forecast.days", myForecastOptions.daysCount);
        try {
            if (myLocationManager != null) editor.putString("locations", myLocationManager.toJson().toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        editor.apply();
        onChange.dispatch(new Event("change"));
    }
}
