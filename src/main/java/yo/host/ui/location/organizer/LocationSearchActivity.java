/*
 * Searches for places by name on a background thread and returns the one tapped. search() builds
 * the request url and parses the server's "locations" array into LocationInfo objects off the UI
 * thread. show() then swaps them into myFound and the adapter on the UI thread, keeping both lists
 * aligned by index. choose() stores the tapped info in the shared collection before finishing, so
 * the returned id can be looked up there.
 */
package yo.host.ui.location.organizer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import rs.lib.Log2;
import rs.lib.locale.Localizer;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;

/**
 * Finds places by name on the weather server ("extraServerUrl", the script url, with
 * "?request=search&query=NAME"). A tap returns "extraLocationId" and "extraName"; "initialHomeSearch"
 * goes back as it came. The chosen place's info is put into LocationInfoCollection.
 */
public class LocationSearchActivity extends AppCompatActivity {
    private final List<LocationInfo> myFound = new ArrayList<>();
    private ArrayAdapter<String> myAdapter;
    private EditText myQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localizer.get("Search"));
        // A canceled result is set up front, so backing out still carries initialHomeSearch back.
        setResult(RESULT_CANCELED, new Intent().putExtra("initialHomeSearch", getIntent().getBooleanExtra("initialHomeSearch", false)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        myQuery = new EditText(this);
        myQuery.setHint(Localizer.get("Location name"));
        layout.addView(myQuery);
        Button search = new Button(this);
        search.setText(Localizer.get("Search"));
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search(myQuery.getText().toString());
            }
        });
        layout.addView(search);
        ListView list = new ListView(this);
        myAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(myAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(myFound.get(position));
            }
        });
        layout.addView(list);
        setContentView(layout);
        // A non-empty "query" extra fills in the text and starts a search at once.
        String query = getIntent().getStringExtra("query");
        if (query != null && query.length() != 0) {
            myQuery.setText(query);
            search(query);
        }
    }

    private void search(String query) {
        // Also appends "lang" from "extraLanguage". The query is URL-encoded, so "New York"
        // becomes "New+York".
        final String url = getIntent().getStringExtra("extraServerUrl") + "?request=search&query=" + URLEncoder.encode(query)
                + "&lang=" + getIntent().getStringExtra("extraLanguage");
        new Thread(new Runnable() {
            public void run() {
                final List<LocationInfo> found = new ArrayList<>();
                try {
                    JSONArray locations = YoServer.loadJson(url).getJSONArray("locations");
                    for (int i = 0; i < locations.length(); i++) {
                        LocationInfo info = LocationInfo.fromJson(locations.getJSONObject(i));
                        // Entries that fromJson turns into null are dropped, so the list may be
                        // shorter than the server's array.
                        if (info != null) found.add(info);
                    }
                } catch (Exception e) {
                    Log2.warn("LocationSearchActivity, search failed: " + e);
                }
                // Adapter and view changes have to happen on the UI thread, hence the hop back.
                runOnUiThread(new Runnable() {
                    public void run() {
                        show(found);
                    }
                });
            }
        }, "LocationSearch").start();
    }

    private void show(List<LocationInfo> found) {
        myFound.clear();
        myFound.addAll(found);
        myAdapter.clear();
        for (LocationInfo info : found) myAdapter.add(info.getName());
        // An empty result marks the query field with an error instead of leaving a silent empty
        // list.
        if (found.isEmpty()) myQuery.setError(Localizer.get("Nothing found"));
    }

    private void choose(LocationInfo info) {
        // Stored before finishing so the returned id resolves in LocationInfoCollection when the
        // organizer refreshes its list.
        LocationInfoCollection.geti().put(info);
        Intent data = new Intent();
        data.putExtra("extraLocationId", info.getId());
        data.putExtra("extraName", info.getName());
        data.putExtra("initialHomeSearch", getIntent().getBooleanExtra("initialHomeSearch", false));
        setResult(RESULT_OK, data);
        finish();
    }
}
