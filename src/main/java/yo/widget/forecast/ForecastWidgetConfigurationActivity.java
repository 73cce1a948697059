/*
 * Lists home first and then every id from the host's location manager as rows of a plain list.
 * Tapping a row saves that id into the widget's stored data, replaces the widget's running
 * controller so it is rebuilt from the new data and redraws, and returns OK. The result is set to
 * cancelled in advance, so leaving without a tap reports cancellation.
 */
package yo.widget.forecast;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import rs.lib.locale.Localizer;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.WidgetData;

/**
 * Chooses the location of the widget named by EXTRA_APPWIDGET_ID: home or one of the app's
 * locations. The widget is then redrawn for it.
 */
public class ForecastWidgetConfigurationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // ids and names are parallel lists and a row position indexes both, so every add to one
        // must be matched by an add to the other in the same order.
        final ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ids.add(Location.ID_HOME);
        names.add(Localizer.get("Home"));
        for (String id : Host.getInstance().getHostManager().getLocationManager().getIds()) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            ids.add(id);
            // A location whose info is not in the collection is labelled with its raw id.
            names.add(info == null ? id : info.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WidgetData data = new WidgetData(widgetId);
                data.locationId = ids.get(position);
                data.save(ForecastWidgetConfigurationActivity.this);
                // The old controller holds the WidgetData it loaded earlier, so it is stopped and
                // dropped first; getController then finds no entry and builds a new controller
                // from the data just saved.
                ForecastWidgetProvider.remove(widgetId);
                ForecastWidgetProvider.getController(ForecastWidgetConfigurationActivity.this, widgetId).onUpdate();
                setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
                finish();
            }
        });
        setContentView(list);
        setTitle(Localizer.get("Widget location"));
        // This runs before any tap, and a later tap overrides it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }
}
