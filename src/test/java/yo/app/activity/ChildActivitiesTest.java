/*
 * Starts each child activity of the main screen with the extras it expects and drives it through
 * its views. Each test then checks the result code and result intent it returns. info registers
 * location names in the shared LocationInfoCollection before an activity reads them. find and tap
 * walk the view tree and click rows, and each step idles the main looper so posted work completes
 * before the next assertion.
 */
package yo.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.radar.RadarActivity;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.stage.landscape.LandscapeInfo;

/** Each activity the main screen starts, given the extras MainFragment sends; the result holds the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class ChildActivitiesTest {

    /**
     * setClass points the intent at c; idling afterwards runs anything the activity posted while
     * starting.
     */
    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The first view of the type (and text, if given) in the activity's views. */
    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View v, Class<V> type, String text) {
        // Matching by text casts to TextView, so text may be given only for TextView types.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return (V) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static <V extends View> V find(Activity a, Class<V> type, String text) {
        // The search starts at the content root, so decor views outside the activity's layout are
        // never matched.
        return find(a.findViewById(android.R.id.content), type, text);
    }

    private static void tap(ListView list, int position) {
        // The click is made with no row view, which is enough for listeners that use only the
        // position.
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationInfo info(String id, String name) throws Exception {
        // Builds the minimal JSON with just an id and a name, and puts the result into the shared
        // collection the activities read.
        LocationInfo info = LocationInfo.fromJson(new JSONObject().put("id", id).put("name", name));
        LocationInfoCollection.geti().put(info);
        return info;
    }

    @Test
    public void organizerAddsRemovesSelectsAndReturnsTheListUnderIds() throws Exception {
        info("101", "Home town");
        info("102", "Other town");
        Intent intent = new Intent().putExtra("serverScriptUrl", "http://server/script").putExtra("geoLocationInfo", "geo")
                .putExtra("selectOnChoice", true).putExtra("selectedId", "102")
                .putStringArrayListExtra("yo.app.ids", new ArrayList<>(Arrays.asList("101", "102")))
                .putExtra("homeId", "101").putExtra("geoLocationEnabled", false);
        LocationOrganizerActivity a = start(LocationOrganizerActivity.class, intent);
        ListView list = find(a, ListView.class, null);
        // The home row is labelled with "(Home)" after its name.
        assertEquals("Home town (Home)", list.getAdapter().getItem(0));
        // This checkbox toggles geo location, which is why the result below reports true although
        // false was sent.
        find(a, CheckBox.class, null).performClick();
        // A long click on the home row (0) is refused, while the long click on row 1 removes "102"
        // and leaves one row.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
        assertEquals(1, list.getAdapter().getCount());

        find(a, Button.class, "Add").performClick();
        ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LocationSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals("http://server/script", search.intent.getStringExtra("extraServerUrl"));
        info("103", "New town");
        // The search returns "103"; the organizer stays open, and the new row becomes position 1
        // in a list that is now 101 then 103.
        shadowOf(a).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", "103"));
        assertFalse(a.isFinishing());
        // With selectOnChoice true, tapping a row selects it and finishes the activity.
        tap(list, 1);

        assertTrue(a.isFinishing());
        Intent data = shadowOf(a).getResultIntent();
        assertEquals(Arrays.asList("101", "103"), data.getStringArrayListExtra("ids"));
        assertEquals("103", data.getStringExtra("selectedId"));
        assertEquals("101", data.getStringExtra("homeId"));
        assertTrue(data.getBooleanExtra("geoLocationEnabled", false));
        assertEquals("geo", data.getSerializableExtra("geoLocationInfo"));
    }

    @Test
    public void propertiesRenameOrDeleteOnlyWhenAllowed() throws Exception {
        info("201", "Old name");
        Intent intent = new Intent().putExtra("id", "201").putExtra("isGeoLocation", true).putExtra("canDelete", false)
                .putExtra("geoLocationInfo", "geo");
        LocationPropertiesActivity a = start(LocationPropertiesActivity.class, intent);
        // With canDelete false, the Delete button is hidden.
        assertEquals(View.GONE, find(a, Button.class, "Delete").getVisibility());
        find(a, EditText.class, null).setText("New name");
        // The rename is applied on finish: the result keeps the id and flags, and the collection
        // now holds the new name.
        a.finish();
        Intent data = shadowOf(a).getResultIntent();
        assertEquals("201", data.getStringExtra("id"));
        assertFalse(data.getBooleanExtra("isDeleted", true));
        assertTrue(data.getBooleanExtra("isGeoLocation", false));
        assertEquals("geo", data.getSerializableExtra("geoLocationInfo"));
        assertEquals("New name", LocationInfoCollection.geti().get("201").getName());

        // The same intent is reused with geo off and deletion allowed, so Delete is now visible
        // and finishes with isDeleted true.
        a = start(LocationPropertiesActivity.class, intent.putExtra("isGeoLocation", false).putExtra("canDelete", true));
        find(a, Button.class, "Delete").performClick();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isDeleted", false));
        assertEquals("201", shadowOf(a).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void landscapeOrganizerListsBuiltInGivenAndUserFilesAndAsksForTheEditor() throws Exception {
        // The organizer lists only .yla files from this folder, so notes.txt is left out.
        File dir = new File(new PhotoIO(RuntimeEnvironment.getApplication()).getCacheDirPath(1));
        dir.mkdirs();
        File yla = new File(dir, "mine.yla");
        assertTrue(yla.createNewFile());
        new File(dir, "notes.txt").createNewFile();
        String village = LandscapeInfo.NATIVE_ID_PREFIX + "village";
        Intent intent = new Intent().putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList(village, "http://x/given.yla")))
                .putExtra("selectedLandscapeString", village).putExtra("extra_gallery_and_camera_buttons_discovery", true);
        LandscapeOrganizerActivity a = start(LandscapeOrganizerActivity.class, intent);
        ListView list = find(a, ListView.class, null);
        // The four rows are the given native id, a built-in "americana", the given URL shown by
        // its file name, and the user file.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("village", list.getAdapter().getItem(list.getCheckedItemPosition()));
        assertEquals(Arrays.asList("village", "americana", "given.yla", "mine.yla"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2), list.getAdapter().getItem(3)));
        // Edit stays hidden unless extra_edit_enabled is sent.
        assertEquals(View.GONE, find(a, Button.class, "Edit").getVisibility());
        // Row 3 is mine.yla: it comes back as its absolute path with RESULT_OK, and the discovery
        // extra is not copied into the result.
        tap(list, 3);
        Intent data = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(yla.getAbsolutePath(), data.getStringExtra("selectedLandscapeString"));
        assertFalse(data.hasExtra("extra_gallery_and_camera_buttons_discovery"));

        a = start(LandscapeOrganizerActivity.class, intent.putExtra("extra_edit_enabled", true));
        find(a, Button.class, "Edit").performClick();
        // With editing enabled, Edit finishes with result code 10 and a non-null result intent.
        assertEquals(10, shadowOf(a).getResultCode());
        assertNotNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void settingsEntriesReturnTheActionCodesAndRadarShowsThePlace() {
        String[] entries = {"Rate the app", "Getting started", "Account", "Send report", "Daydream"};
        int[] codes = {1, 3, 4, 5, 6};
        // Each click finishes the activity, so every entry gets a fresh one; entries and codes
        // pair by index, for example "Account" gives 4.
        for (int i = 0; i < codes.length; i++) {
            SettingsActivity a = start(SettingsActivity.class, new Intent());
            find(a, Button.class, entries[i]).performClick();
            assertTrue(a.isFinishing());
            assertEquals(codes[i], shadowOf(a).getResultCode());
        }
        RadarActivity radar = start(RadarActivity.class, new Intent().putExtra("extra_lat", 51.5).putExtra("extra_long", -0.125));
        // Coordinates are shown to four decimals in the default locale, for example "51.5000,
        // -0.1250".
        assertEquals(String.format("%.4f, %.4f", 51.5, -0.125), find(radar, TextView.class, null).getText().toString());
        radar = start(RadarActivity.class, new Intent());
        // Without coordinate extras, the place text reads "Location unknown".
        assertEquals("Location unknown", find(radar, TextView.class, null).getText().toString());
    }
}
