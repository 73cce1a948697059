/*
 * Builds, in code, a single screen for picking a landscape and returns the choice through the
 * activity result. onCreate assembles the list from the built-in names, the extra ids and the .yla
 * files in the photo cache, then wires the buttons. Every path that ends in a choice goes through
 * select(), which sets the result and finishes. The gallery path runs through PhotoImporter, which
 * relies on onActivityResult forwarding to it; the camera path starts the photo editor and reads
 * the data string it returns.
 */
package yo.host.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.locale.Localizer;

import yo.lib.landscapes.BuiltInLandscapes;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Chooses the landscape: the built-in ones, the "ids" given and the user's .yla files. A tap returns
 * "selectedLandscapeString"; so does a landscape picked in the landscape gallery (gallery button) or
 * made in the photo-landscape editor from a new photo (camera button), with
 * "extra_gallery_and_camera_buttons_discovery" false: those buttons were found. "Edit" (shown when
 * "extra_edit_enabled") finishes with result 10, asking for the editor on the current landscape.
 * Started with "extra_gallery_and_camera_buttons_discovery" true (the gallery guide runs), a line
 * names those buttons.
 */
public class LandscapeOrganizerActivity extends AppCompatActivity {
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;
    private final ArrayList<String> myLandscapes = new ArrayList<>();
    /**
     * Set in onCreate and used by both the gallery button and onActivityResult.
     */
    private PhotoImporter myPhotoImporter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localizer.get("Landscapes"));
        // Built-ins come first, so their positions stay fixed. Given ids follow and are skipped
        // when already present, so an id equal to a built-in name is not listed twice.
        myLandscapes.addAll(Arrays.asList(BuiltInLandscapes.names));
        ArrayList<String> ids = getIntent().getStringArrayListExtra("ids");
        if (ids != null) for (String id : ids) if (!myLandscapes.contains(id)) myLandscapes.add(id);
        // listFiles gives null when the directory is missing or unreadable, hence the check below.
        // Sorting keeps the file order stable by path.
        File[] files = new File(new PhotoIO(this).getCacheDirPath(1)).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) if (file.getName().endsWith(".yla")) myLandscapes.add(file.getAbsolutePath());
        }
        ArrayList<String> names = new ArrayList<>();
        for (String landscape : myLandscapes) {
            // The shown name is the id without the native prefix, or the last path element for a
            // file. names stays index-aligned with myLandscapes, which the list click relies on.
            names.add(landscape.startsWith(LandscapeInfo.NATIVE_ID_PREFIX) ? landscape.substring(LandscapeInfo.NATIVE_ID_PREFIX.length()) : new File(landscape).getName());
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button edit = new Button(this);
        edit.setText(Localizer.get("Edit"));
        edit.setVisibility(getIntent().getBooleanExtra("extra_edit_enabled", false) ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Result 10 comes with an empty Intent and no landscape extra.
                setResult(10, new Intent());
                finish();
            }
        });
        layout.addView(edit);
        myPhotoImporter = new PhotoImporter(this);
        // The importer's request code has to equal REQUEST_GALLERY because onActivityResult routes
        // that code back to it.
        myPhotoImporter.requestCode = REQUEST_GALLERY;
        myPhotoImporter.setListener(new PhotoImporter.PhotoImportListener() {
            public void onPhotoImported(String photoPath) {
                select(photoPath, true);
            }
        });
        Button gallery = new Button(this);
        gallery.setText(Localizer.get("Gallery"));
        gallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myPhotoImporter.launchGallery();
            }
        });
        layout.addView(gallery);
        Button camera = new Button(this);
        camera.setText(Localizer.get("Camera"));
        camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(LandscapeOrganizerActivity.this, SkyEraserActivity.class).setAction("action_open_any"), REQUEST_CAMERA);
            }
        });
        layout.addView(camera);
        if (getIntent().getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false)) {
            TextView hint = new TextView(this);
            hint.setText(Localizer.format("Make a landscape of your own photo: {0} or {1}", gallery.getText().toString(), camera.getText().toString()));
            layout.addView(hint);
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Checks the row whose entry exactly matches the current landscape string.
        list.setItemChecked(myLandscapes.indexOf(getIntent().getStringExtra("selectedLandscapeString")), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(myLandscapes.get(position), false);
            }
        });
        layout.addView(list);
        setContentView(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery results are handed on whatever their result code, and the importer decides what
        // to do with them. Camera results count only when OK and carrying data; otherwise the
        // screen stays open.
        if (requestCode == REQUEST_GALLERY) {
            myPhotoImporter.onActivityResult(resultCode, data);
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null) {
            select(data.getDataString(), true);
        }
    }

    private void select(String landscape, boolean byButton) {
        Intent data = new Intent();
        data.putExtra("selectedLandscapeString", landscape);
        // Only the button paths add the discovery flag as false; a plain list tap leaves it out.
        if (byButton) data.putExtra("extra_gallery_and_camera_buttons_discovery", false);
        setResult(RESULT_OK, data);
        finish();
    }
}
