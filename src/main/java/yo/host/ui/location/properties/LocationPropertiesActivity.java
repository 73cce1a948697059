/*
 * Shows the name of the place whose id comes in the intent, with a delete button the caller can
 * switch on. Both the delete button and any other call of finish() end in the overridden finish(),
 * so saving the name and building the result happen in one place. The name is written back to the
 * shared LocationInfo only when the place is known, not deleted, and the text is non-empty and
 * different from the stored name.
 */
package yo.host.ui.location.properties;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import rs.lib.locale.Localizer;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * One place ("id"): its name can be changed, and "Delete" (shown when "canDelete") removes it.
 * Closing returns "id", "isDeleted", "isGeoLocation" and "geoLocationInfo" (the last two as they came).
 */
public class LocationPropertiesActivity extends AppCompatActivity {
    private LocationInfo myInfo;
    private EditText myName;
    private boolean myIsDeleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localizer.get("Location properties"));
        String id = getIntent().getStringExtra("id");
        // Null when no id came or the collection has no info for it; then the field shows the raw
        // id.
        myInfo = id == null ? null : LocationInfoCollection.geti().get(id);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        myName = new EditText(this);
        myName.setText(myInfo != null ? myInfo.getName() : id);
        // With no info there is nothing to save to, so the field is disabled rather than letting
        // edits be dropped in finish().
        myName.setEnabled(myInfo != null);
        layout.addView(myName);
        Button delete = new Button(this);
        delete.setText(Localizer.get("Delete"));
        // An absent "canDelete" extra reads as false, so the button stays hidden unless the caller
        // asks for it.
        delete.setVisibility(getIntent().getBooleanExtra("canDelete", false) ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before finish() so that finish() skips the rename and reports isDeleted
                // true.
                myIsDeleted = true;
                finish();
            }
        });
        layout.addView(delete);
        setContentView(layout);
    }

    @Override
    public void finish() {
        String name = myName.getText().toString();
        // For example, clearing the field or leaving "London" unchanged keeps the stored name and
        // opens no delta.
        if (myInfo != null && !myIsDeleted && name.length() != 0 && !name.equals(myInfo.getName())) {
            myInfo.setName(name);
            myInfo.apply();
        }
        Intent data = new Intent();
        // The id and geo extras are copied from the incoming intent; absent ones come back as
        // null, or false for isGeoLocation.
        data.putExtra("id", getIntent().getStringExtra("id"));
        data.putExtra("isDeleted", myIsDeleted);
        data.putExtra("isGeoLocation", getIntent().getBooleanExtra("isGeoLocation", false));
        data.putExtra("geoLocationInfo", getIntent().getSerializableExtra("geoLocationInfo"));
        // RESULT_OK is returned even when nothing changed; the caller reads isDeleted to tell a
        // deletion apart.
        setResult(RESULT_OK, data);
        super.finish();
    }
}
