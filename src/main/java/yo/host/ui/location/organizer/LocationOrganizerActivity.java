/*
 * Shows and edits the list of place ids passed in, keeping the selection, home id and geo switch
 * in fields until finish() packs them into the result. refresh() rebuilds the adapter from myIds
 * after each change, so a list position maps to the same index in myIds. Adding goes through
 * LocationSearchActivity; onActivityResult appends the id it returns and selects it.
 */
package yo.host.ui.location.organizer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import rs.lib.locale.Localizer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The user's places ("yo.app.ids", home marked): a tap selects one (home as Location.ID_HOME) and
 * returns at once when "selectOnChoice"; a long tap removes one other than home, "Add" finds one
 * through LocationSearchActivity, the check box switches geo location. Closing returns "selectedId",
 * "homeId", "geoLocationEnabled", "ids" and "geoLocationInfo" (as it came).
 */
public class LocationOrganizerActivity extends AppCompatActivity {
    private ArrayList<String> myIds;
    private String mySelectedId;
    private String myHomeId;
    private CheckBox myGeoLocation;
    private ArrayAdapter<String> myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localizer.get("Locations"));
        Intent intent = getIntent();
        myIds = intent.getStringArrayListExtra("yo.app.ids");
        // A missing extra starts an empty list, so later add and remove calls have a list to work
        // on.
        if (myIds == null) myIds = new ArrayList<>();
        mySelectedId = intent.getStringExtra("selectedId");
        myHomeId = intent.getStringExtra("homeId");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        myGeoLocation = new CheckBox(this);
        myGeoLocation.setText(Localizer.get("Current location"));
        myGeoLocation.setChecked(intent.getBooleanExtra("geoLocationEnabled", false));
        layout.addView(myGeoLocation);
        Button add = new Button(this);
        add.setText(Localizer.get("Add"));
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent search = new Intent(LocationOrganizerActivity.this, LocationSearchActivity.class);
                // The server script url is passed on under the key the search screen reads.
                search.putExtra("extraServerUrl", getIntent().getStringExtra("serverScriptUrl"));
                startActivityForResult(search, 1);
            }
        });
        layout.addView(add);
        ListView list = new ListView(this);
        myAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(myAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String chosen = myIds.get(position);
                // Picking the home row stores the fixed home constant instead of its real id, so
                // the result names home rather than a specific place.
                mySelectedId = chosen.equals(myHomeId) ? Location.ID_HOME : chosen;
                // finish() is overridden, so even this early close returns the full result.
                if (getIntent().getBooleanExtra("selectOnChoice", false)) finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false for home leaves the long tap unhandled and the home row in
                // place.
                if (myIds.get(position).equals(myHomeId)) return false;
                myIds.remove(position);
                refresh();
                return true;
            }
        });
        layout.addView(list);
        setContentView(layout);
        refresh();
    }

    private void refresh() {
        myAdapter.clear();
        for (String id : myIds) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            // Falls back to the raw id when the collection has no info or no name for it.
            String name = info != null && info.getName() != null ? info.getName() : id;
            myAdapter.add(id.equals(myHomeId) ? name + " (" + Localizer.get("Home") + ")" : name);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result is read, whatever its request or result code. A canceled search sends no
        // location id, so it returns here.
        String id = data == null ? null : data.getStringExtra("extraLocationId");
        if (id == null) return;
        // A place already listed is not added again but still becomes the selection.
        if (!myIds.contains(id)) myIds.add(id);
        mySelectedId = id;
        refresh();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("selectedId", mySelectedId);
        data.putExtra("homeId", myHomeId);
        data.putExtra("geoLocationEnabled", myGeoLocation.isChecked());
        data.putStringArrayListExtra("ids", myIds);
        // The geo location info is echoed back untouched; this screen never reads it.
        data.putExtra("geoLocationInfo", getIntent().getSerializableExtra("geoLocationInfo"));
        setResult(RESULT_OK, data);
        super.finish();
    }
}
