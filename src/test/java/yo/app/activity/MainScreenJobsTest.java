/*
 * Exercises the round trips MainActivity makes to child activities. A test makes the fragment
 * start a child for a result, checks its class and request code, runs the real child on that
 * intent where needed, and delivers the child's result back through the shadow's receiveResult.
 * serve() writes per-id copies of London's test files with the id (and, for Paris, the name)
 * replaced and coordinates added, starts the local server and points the app at it. Permission
 * prompts are answered by replaying the system request activity's result extras. View and stage
 * lookups are shared with MainActivityTest and ChildActivitiesTest.
 */
package yo.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.common.ConnectionResult;

import yo.app.R;
import yo.app.overlay.LocationButton;
import yo.host.Host;
import yo.host.settings.AppConfig;
import yo.host.settings.HostGeoLocationMonitor;
import yo.host.settings.storage.AppSettings;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.server.YoServer;
import yo.lib.radar.RadarActivity;
import yo.lib.AppConstants;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.system.gallery.LandscapeGallery;
import yo.server.WeatherServer;

/** The jobs the main screen starts: each begins at MainActivity and the child's answer comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Ids of the places the server can be told to answer for; assertions compare shown and stored
     * ids with these.
     */
    private static final String LONDON = "2643743", PARIS = "2988507", BERLIN = "2950159";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    /** The server answers for the ids (London's data under each id, Paris renamed), at 51.5,-0.125. */
    private void serve(boolean grant, String... ids) throws Exception {
        // newFolder throws when the folder already exists, so serve can run only once per test.
        File folder = tmp.newFolder("server");
        for (String id : ids) {
            File dir = new File(folder, id);
            dir.mkdir();
            for (File f : new File("src/test/resources/weather/" + LONDON).listFiles()) {
                String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                // "auto" keeps London's id inside the data, so the detected place resolves to
                // London. Every other id replaces each occurrence of London's id with its own.
                if (!"auto".equals(id)) s = s.replace(LONDON, id);
                if (PARIS.equals(id)) s = s.replace("London", "Paris");
                // Inserts latitude 51.5 and longitude -0.125 before each "timeZone" key, so every
                // served place has these coordinates; the radar test reads 51.5 back. A file
                // without that key gets no coordinates.
                s = s.replace("\"timeZone\"", "\"latitude\":\"51.5\",\"longitude\":\"-0.125\",\"timeZone\"");
                Files.write(new File(dir, f.getName()).toPath(), s.getBytes("UTF-8"));
            }
        }
        server = WeatherServer.start(folder, 0);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // Without the grant, the first launch must ask for the location permission.
        if (grant) shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Only the edition is reset here, because it is the only static these tests change.
        AppConfig.edition = AppConfig.Edition.FREE;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void settle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private void start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitShown();
    }

    /**
     * Polls up to 400 rounds until the splash is GONE, the fragment has location info and the main
     * screen exists. Like start(), it does not fail on timeout.
     */
    private void waitShown() throws InterruptedException {
        for (int i = 0; i < 400 && (controller.get().findViewById(R.id.splash_view).getVisibility() != View.GONE || fragment().getLocationInfo() == null || fragment().getAppViewController().getAppView().mainScreen == null); i++) settle(1);
        settle(10);
    }

    private void start() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
    }

    private MainActivity main() {
        return controller.get();
    }

    private MainFragment fragment() {
        return (MainFragment) controller.get().getFragmentManager().findFragmentByTag("main");
    }

    private LocationManager locations() {
        return Host.getInstance().getHostManager().getLocationManager();
    }

    private String shownId() {
        // Uses the resolved id, so when home is selected it reports the real place id rather than
        // Location.ID_HOME.
        return fragment().getLocationModel().getLocation().getResolvedId();
    }

    private IntentForResult started(Class<?> c, int requestCode) {
        // Pops the next activity started for result. If nothing was started, r is null and the
        // first assertion throws.
        IntentForResult r = shadowOf(main()).getNextStartedActivityForResult();
        assertEquals(c.getName(), r.intent.getComponent().getClassName());
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    /** Runs the real child activity on the intent the main screen sent and passes its answer back. */
    private <T extends Activity> T child(IntentForResult r, Class<T> c) {
        // setup() runs the child through resume. Idling the main looper then runs whatever the
        // child posted during startup.
        T a = Robolectric.buildActivity(c, r.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void answer(IntentForResult r, Activity child) throws InterruptedException {
        // Finishing the child, unless it already finished, fixes its result before the code and
        // data are forwarded to MainActivity with the original request intent. The 60 rounds let
        // the screen react.
        if (!child.isFinishing()) child.finish();
        shadowOf(main()).receiveResult(r.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle(60);
    }

    private static <V extends View> V find(Activity a, Class<V> type, String text) {
        return ChildActivitiesTest.find(a, type, text);
    }

    private static void pick(Activity a, int position) {
        // Clicks the row at that position with no view, the same path a user's tap on the list
        // takes.
        find(a, ListView.class, null).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment's permission request (a system activity) is answered. */
    private void grant(String permission, boolean granted) throws InterruptedException {
        // The framework records the permission request as an activity for result. The test checks
        // the first requested name, then replies with RESULT_OK and the names and results arrays
        // that the system request activity returns. Five rounds let the fragment handle the
        // answer.
        IntentForResult r = shadowOf(main()).getNextStartedActivityForResult();
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        assertEquals(permission, r.intent.getStringArrayExtra(names)[0]);
        shadowOf(main()).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(names, new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        settle(5);
    }

    // First launch: the location permission is asked; the detected place becomes home and is shown.
    @Test
    public void firstLaunchAsksLocationPermissionAndDetectedPlaceBecomesHome() throws Exception {
        serve(false, LONDON, "auto");
        // The activity is built directly because waitShown cannot finish before the permission is
        // answered. This loop waits up to 100 rounds for the request to be pending.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        for (int i = 0; i < 100 && shadowOf(main()).peekNextStartedActivityForResult() == null; i++) settle(1);
        assertNull(locations().getHomeId());
        grant(Manifest.permission.ACCESS_FINE_LOCATION, true);
        waitShown();
        assertEquals(LONDON, locations().getHomeId());
        assertEquals(Location.ID_HOME, locations().getSelectedId());
        assertEquals(LONDON, shownId());
    }

    // "Getting started" in settings searches for home: the place found by name becomes home and is shown.
    @Test
    public void gettingStartedSearchByNameSetsHome() throws Exception {
        serve(true, LONDON, "auto", PARIS);
        start();
        fragment().openOptions();
        // The settings activity is checked to come from openOptions with request code 4. Its
        // "Getting started" answer makes MainActivity start the search with code 2.
        IntentForResult r = started(SettingsActivity.class, 4);
        SettingsActivity settings = child(r, SettingsActivity.class);
        find(settings, Button.class, "Getting started").performClick();
        answer(r, settings);
        searchParisForHome(started(LocationSearchActivity.class, 2));
    }

    /** The first-launch search finds Paris by name; it becomes home and is shown. */
    private void searchParisForHome(IntentForResult r) throws Exception {
        assertTrue(r.intent.getBooleanExtra("initialHomeSearch", false));
        LocationSearchActivity search = child(r, LocationSearchActivity.class);
        // Typing "par" and searching queries the local server. The loop waits up to 300 rounds for
        // results, and the first row reads "Paris" only because serve renamed that data.
        find(search, EditText.class, null).setText("par");
        find(search, Button.class, "Search").performClick();
        ListView list = find(search, ListView.class, null);
        for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) settle(1);
        assertEquals("Paris", list.getAdapter().getItem(0));
        pick(search, 0);
        answer(r, search);
        assertEquals(PARIS, locations().getHomeId());
        assertEquals(Location.ID_HOME, locations().getSelectedId());
        assertEquals(PARIS, shownId());
    }

    // First launch where nothing is detected: the default place shows, its title asks for a search, the place found becomes home.
    @Test
    public void firstLaunchWithoutDetectedPlaceShowsDefaultThenSearchSetsHome() throws Exception {
        // No "auto" folder is served, so detection finds nothing and the default place is shown
        // with no home set.
        serve(true, LONDON, PARIS);
        start();
        assertNull(locations().getHomeId());
        assertEquals(LocationManager.DEFAULT_ID, shownId());
        // The loop waits up to 200 rounds for the default place's current weather to arrive, so
        // the title is checked once that weather is present.
        for (int i = 0; i < 200 && !fragment().getLocationModel().getLocation().weather.current.metar.getWeather().have; i++) settle(1);
        assertTrue(fragment().getLocationModel().getLocation().weather.current.metar.getWeather().have);
        LocationButton title = (LocationButton) MainActivityTest.find(fragment().getAppViewController().getAppView().mainScreen.getHud(), "location-button");
        assertEquals("Tap to search for a location", title.label.getText());
        MainActivityTest.tap(fragment(), title);
        searchParisForHome(started(LocationSearchActivity.class, 2));
        assertEquals("Paris", title.label.getText());
    }

    // A place opened on the running screen whose info is not known yet is loaded and shown; one the server does not know changes nothing.
    @Test
    public void openedPlaceNotKnownYetIsLoadedAndUnknownPlaceLeavesTheScreen() throws Exception {
        serve(true, LONDON, "auto", BERLIN);
        start();
        // Berlin is absent from the info collection, so the open intent must fetch it from the
        // server before showing it. The id "1" is not served, so nothing changes.
        assertNull(LocationInfoCollection.geti().get(BERLIN));
        controller.newIntent(new Intent(main(), MainActivity.class).setAction("open").putExtra("locationId", BERLIN));
        for (int i = 0; i < 200 && !BERLIN.equals(shownId()); i++) settle(1);
        assertEquals(BERLIN, shownId());
        assertEquals(BERLIN, locations().getSelectedId());
        controller.newIntent(new Intent(main(), MainActivity.class).setAction("open").putExtra("locationId", "1"));
        settle(100);
        assertEquals(BERLIN, shownId());
        assertEquals(BERLIN, locations().getSelectedId());
    }

    // Organizer: add Paris, select it, flip geo-location; then its properties delete it. The screen follows.
    @Test
    public void organizerAddsAndSelectsLocationAndSwitchesGeoLocation() throws Exception {
        serve(true, LONDON, "auto", PARIS);
        start();
        fragment().openLocationOrganizer();
        IntentForResult r = started(LocationOrganizerActivity.class, 1);
        LocationOrganizerActivity organizer = child(r, LocationOrganizerActivity.class);
        CheckBox geo = find(organizer, CheckBox.class, null);
        // geoOn is the opposite of the current setting, the state expected after the checkbox
        // click flips it.
        boolean geoOn = !locations().isGeoLocationEnabled();
        geo.performClick();
        find(organizer, Button.class, "Add").performClick();
        IntentForResult search = shadowOf(organizer).getNextStartedActivityForResult();
        // Paris info is put into the collection and the organizer is answered with extraLocationId
        // directly, so the search activity never runs.
        LocationInfoCollection.geti().put(LocationInfo.fromJson(new JSONObject().put("id", PARIS).put("name", "Paris")));
        shadowOf(organizer).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", PARIS));
        // Picks the row at position 1, which the assertions below show to be Paris, so it becomes
        // selected while London stays home.
        pick(organizer, 1);
        answer(r, organizer);
        assertEquals(Arrays.asList(LONDON, PARIS), locations().getIds());
        assertEquals(PARIS, locations().getSelectedId());
        assertEquals(LONDON, locations().getHomeId());
        assertEquals(geoOn, locations().isGeoLocationEnabled());
        assertEquals(PARIS, shownId());

        fragment().openLocationProperties();
        // Properties open with request code 9 and canDelete set. Deleting Paris leaves only
        // London, and the screen falls back to it.
        r = started(LocationPropertiesActivity.class, 9);
        assertTrue(r.intent.getBooleanExtra("canDelete", false));
        LocationPropertiesActivity properties = child(r, LocationPropertiesActivity.class);
        find(properties, Button.class, "Delete").performClick();
        answer(r, properties);
        assertEquals(Arrays.asList(LONDON), locations().getIds());
        assertEquals(LONDON, shownId());
    }

    // Landscape organizer: the chosen landscape loads and is kept for the location.
    @Test
    public void landscapeChosenInOrganizerLoadsAndIsKept() throws Exception {
        serve(true, LONDON, "auto");
        start();
        fragment().openLandscapeOrganizer();
        settle(2);
        IntentForResult r = started(LandscapeOrganizerActivity.class, 3);
        LandscapeOrganizerActivity organizer = child(r, LandscapeOrganizerActivity.class);
        // Row 1 of the landscape organizer is expected to be the Americana landscape, which is
        // stored on the location info and loaded onto the stage.
        pick(organizer, 1);
        answer(r, organizer);
        String americana = MainFragment.americanaOffer.landscapeId;
        assertEquals(americana, fragment().getLocationInfo().getLandscapeString());
        assertEquals(americana, stageLandscape().getId());
    }

    private LandscapeInfo stageLandscape() {
        return fragment().getAppViewController().getAppView().mainScreen.stage.getLandscape().info;
    }

    private Uri photo() throws Exception {
        // A 40×30 solid green bitmap is compressed to JPEG at quality 90 in a temp file and
        // returned as a file Uri.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        File jpg = tmp.newFile();
        try (FileOutputStream os = new FileOutputStream(jpg)) { b.compress(Bitmap.CompressFormat.JPEG, 90, os); }
        return Uri.fromFile(jpg);
    }

    /** What the editor's save writes for the photo: NAME.yla in the landscape folder, its path. */
    private String save(Uri photo, String name) throws Exception {
        // A picture-type info is built with id NAME-id. The preview size comes from loading the
        // photo, and a blank bitmap of that size serves as the edited image. The save task runs
        // for 30 rounds. The returned path is only where the file is expected; it is not checked
        // to exist.
        LandscapeInfo info = new LandscapeInfo();
        info.setType("picture");
        info.setId(name + "-id");
        info.setName(name);
        PhotoData data = new PhotoData(info, photo);
        new PhotoIO(app()).loadPhoto(data);
        data.bitmap = Bitmap.createBitmap(data.previewBitmap.getWidth(), data.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new SaveLandscapeTask(app(), data, () -> {}).execute();
        settle(30);
        return new File(Environment.getExternalStorageDirectory(), AppConstants.LANDSCAPE_FOLDER + "/" + name + ".yla").getAbsolutePath();
    }

    private IntentForResult organizer() throws InterruptedException {
        // Two rounds pass before the next started intent is read and checked for request code 3.
        fragment().openLandscapeOrganizer();
        settle(2);
        return started(LandscapeOrganizerActivity.class, 3);
    }

    // An image opened with the app goes through the editor and its landscape loads; "Edit" reopens it.
    @Test
    public void imageOpenedWithTheAppGoesThroughTheEditorAndEditReopensIt() throws Exception {
        serve(true, LONDON, "auto");
        Uri photo = photo();
        // Viewing a JPEG with the app starts the editor (request code 8) with the open-new-photo
        // action and the photo's Uri.
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/jpeg"));
        IntentForResult r = started(SkyEraserActivity.class, 8);
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", r.intent.getAction());
        assertEquals(photo, r.intent.getData());

        String yla = save(photo, "mine");
        // The editor's answer carries the saved .yla as data, and the updated flag marks it as
        // changed. normalizeUrl turns the stage's URL back into a path for comparison.
        shadowOf(main()).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(yla)).putExtra("param_landscape_updated", true));
        settle(100);
        assertTrue(AppSettings.isPhotoLandscapeEnabled());
        assertEquals(yla, LandscapeInfo.normalizeUrl(stageLandscape().getUrl()));

        fragment().openLandscapeOrganizer();
        settle(2);
        r = started(LandscapeOrganizerActivity.class, 3);
        LandscapeOrganizerActivity organizer = child(r, LandscapeOrganizerActivity.class);
        // "Edit" closes the organizer, and MainActivity then reopens the editor on the current
        // .yla.
        find(organizer, Button.class, "Edit").performClick();
        answer(r, organizer);
        IntentForResult editor = started(SkyEraserActivity.class, 8);
        assertEquals(yla, editor.intent.getDataString());
    }

    // Share: a refused storage permission explains and retries; granted, the chooser is sent.
    @Test
    public void shareAsksStoragePermissionExplainsRefusalThenSendsChooser() throws Exception {
        serve(true, LONDON, "auto");
        start();
        // Refusing storage shows an explanation dialog; its positive button asks again. Granting
        // it then starts a chooser around an ACTION_SEND whose text ends with the place name.
        fragment().requestShareOnResume();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("permission"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(2);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Intent chooser = shadowOf(main()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("London"));
    }

    // Settings' return actions, the radar at the location, the report and crash e-mails; a refused account permission is not asked again.
    @Test
    public void settingsActionsRadarAndEmails() throws Exception {
        serve(true, LONDON, "auto");
        start();
        fragment().openRadar();
        IntentForResult r = started(RadarActivity.class, 10);
        // The radar receives the served latitude. The cancelled answer carries no data, and the
        // screen must accept that.
        assertEquals(51.5, r.intent.getDoubleExtra("extra_lat", 0), 1e-9);
        shadowOf(main()).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        settle(5);

        fragment().openOptions();
        r = started(SettingsActivity.class, 4);
        SettingsActivity settings = child(r, SettingsActivity.class);
        find(settings, Button.class, "Send report").performClick();
        answer(r, settings);
        // "Send report" leads to a chooser wrapping a mail whose subject holds the place id and
        // name.
        Intent mail = shadowOf(main()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android@app-maker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(LONDON + " London"));

        fragment().openOptions();
        r = started(SettingsActivity.class, 4);
        settings = child(r, SettingsActivity.class);
        find(settings, Button.class, "Rate the app").performClick();
        answer(r, settings);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main()).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Dispatching the weather cache's out-of-memory signal, with storage granted, starts a
        // report mail directly (not wrapped) with an attached stream.
        WeatherManager.geti().getCache().onOutOfMemoryError.dispatch(null);
        settle(2);
        mail = shadowOf(main()).getNextStartedActivity();
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Report: "));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        fragment().openOptions();
        r = started(SettingsActivity.class, 4);
        settings = child(r, SettingsActivity.class);
        find(settings, Button.class, "Account").performClick();
        answer(r, settings);
        grant(Manifest.permission.GET_ACCOUNTS, false);
        // After GET_ACCOUNTS is refused, the next pending request for result is checked not to be
        // another permission request.
        assertNotEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main()).peekNextStartedActivityForResult().intent.getAction());
    }

    // Push notifications: update when outdated, a landscape offer (for the app's own version) that opens it, the egg-hunt welcome.
    @Test
    public void notificationIntentsShowUpdateOfferAndEasterEgg() throws Exception {
        serve(true, LONDON, "auto");
        start();
        // Each push below copies this base intent, so extras from one case never carry into the
        // next.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("title", "News");
        // With this version code the screen shows an update dialog, and its positive button opens
        // a VIEW intent.
        controller.newIntent(new Intent(push).putExtra("versionCode", "999999"));
        settle(2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("update"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(2);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main()).getNextStartedActivity().getAction());

        String americana = MainFragment.americanaOffer.landscapeId;
        // Version code "1" with a landscape extra shows an offer titled with the landscape's name.
        // Accepting it loads the landscape within 60 rounds.
        controller.newIntent(new Intent(push).putExtra("versionCode", "1").putExtra("landscape", americana));
        settle(2);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getTitle().toString().contains("Americana"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(60);
        assertEquals(americana, stageLandscape().getId());

        // The "easterEggHunt" id shows a dialog and marks the stage's egg-hunt welcome as seen.
        controller.newIntent(new Intent(push).putExtra("id", "easterEggHunt"));
        settle(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(fragment().getAppViewController().getAppView().mainScreen.stage.getStageModel().eggHuntModel.welcomeSeen);
    }

    // The offer SDK offers nothing: the free edition stays free; Play-services errors, app index.
    @Test
    public void promoOfferLeavesFreeEditionPlayServicesErrorShownPageIndexed() throws Exception {
        serve(true, LONDON, "auto");
        start();
        // An unlock link with a code parameter changes neither the edition nor the purchase state.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://weather-site.example/unlock?code=UNLIMITED")));
        settle(5);
        assertEquals(AppConfig.Edition.FREE, AppConfig.edition);
        assertFalse(Host.getInstance().getHostManager().getPurchases().isUnlimitedPurchased());

        // The private listener is reached by reflection to report a connection failure. The
        // resulting error dialog fragment has the tag "tag" in the support fragment manager.
        Field f = HostGeoLocationMonitor.class.getDeclaredField("myListener");
        f.setAccessible(true);
        ((HostGeoLocationMonitor.GeoLocationListener) f.get(locations().getGeoLocationMonitor()))
                .onConnectionFailed(new ConnectionResult(2));
        settle(2);
        assertNotNull(main().getSupportFragmentManager().findFragmentByTag("tag"));
        // Shown once: after it is closed, a resume does not bring it back.
        ((android.support.v4.app.DialogFragment) main().getSupportFragmentManager().findFragmentByTag("tag")).dismiss();
        controller.pause().resume();
        settle(2);
        assertNull(main().getSupportFragmentManager().findFragmentByTag("tag"));

        // The private index action is read by reflection; its web URI ends with the shown
        // location's id.
        f = MainFragment.class.getDeclaredField("appIndexAction");
        f.setAccessible(true);
        assertTrue(((Action) f.get(fragment())).webUri.toString().endsWith("location_id=" + LONDON));
    }

    // Organizer's gallery button: a saved landscape picked in the landscape gallery shows for the place.
    @Test
    public void galleryButtonPicksSavedLandscapeWhichShows() throws Exception {
        serve(true, LONDON, "auto");
        // The landscape is saved before start, so the gallery already lists it as the first grid
        // item.
        String yla = save(photo(), "mine");
        start();
        IntentForResult r = organizer();
        LandscapeOrganizerActivity organizer = child(r, LandscapeOrganizerActivity.class);
        find(organizer, Button.class, "Gallery").performClick();
        IntentForResult g = shadowOf(organizer).getNextStartedActivityForResult();
        LandscapeGallery gallery = child(g, LandscapeGallery.class);
        GridView grid = gallery.findViewById(R.id.image_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The gallery's result goes to the organizer, and the organizer's answer then goes to
        // MainActivity, the same two hops a user's pick takes.
        shadowOf(organizer).receiveResult(g.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        answer(r, organizer);
        assertEquals(yla, fragment().getLocationInfo().getLandscapeString());
        assertEquals(yla, LandscapeInfo.normalizeUrl(stageLandscape().getUrl()));

        // A load replaced by another before it finished is not shown.
        String other = save(photo(), "other");
        YoStage stage = fragment().getAppViewController().getAppView().mainScreen.stage;
        Object shown = stage.getLandscape();
        // Both loads start back to back. The stage still shows the old landscape right after, and
        // the loop waits up to 200 rounds for it to change. Only the later yla load may end up
        // shown.
        fragment().getAppViewController().selectLandscape(other, true);
        fragment().getAppViewController().selectLandscape(yla, true);
        assertSame(shown, stage.getLandscape());
        for (int i = 0; i < 200 && stage.getLandscape() == shown; i++) settle(1);
        assertEquals(yla, LandscapeInfo.normalizeUrl(stageLandscape().getUrl()));
    }

    // Organizer's camera button: the editor opens on a new photo, and the landscape it saves shows.
    @Test
    public void cameraButtonOpensEditorAndSavedLandscapeShows() throws Exception {
        serve(true, LONDON, "auto");
        start();
        IntentForResult r = organizer();
        LandscapeOrganizerActivity organizer = child(r, LandscapeOrganizerActivity.class);
        find(organizer, Button.class, "Camera").performClick();
        // The camera button starts the editor with action_open_any. The test answers it directly
        // with a saved file instead of running the editor.
        IntentForResult e = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(SkyEraserActivity.class.getName(), e.intent.getComponent().getClassName());
        assertEquals("action_open_any", e.intent.getAction());
        String yla = save(photo(), "shot");
        shadowOf(organizer).receiveResult(e.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(yla)).putExtra("param_landscape_updated", true));
        answer(r, organizer);
        assertEquals(yla, LandscapeInfo.normalizeUrl(stageLandscape().getUrl()));
    }

    // A new user is guided to the organizer's gallery and camera buttons (named there) until one is used; then not again, also after a restart.
    @Test
    public void galleryGuideLastsUntilOrganizerButtonIsUsed() throws Exception {
        serve(true, LONDON, "auto");
        start();
        // The first start of a new user shows a toast pointing at the landscape button.
        assertEquals("Tap the landscape button to choose a landscape", ShadowToast.getTextOfLatestToast());
        String discovery = "extra_gallery_and_camera_buttons_discovery";
        IntentForResult r = organizer();
        assertTrue(r.intent.getBooleanExtra(discovery, false));
        LandscapeOrganizerActivity organizer = child(r, LandscapeOrganizerActivity.class);
        assertNotNull(find(organizer, TextView.class, "Make a landscape of your own photo: Gallery or Camera"));
        // Picking a built-in landscape does not end the guide: the next organizer still gets the
        // discovery flag. Using Gallery does end it.
        pick(organizer, 1);
        answer(r, organizer);
        r = organizer();
        assertTrue(r.intent.getBooleanExtra(discovery, false));
        organizer = child(r, LandscapeOrganizerActivity.class);
        find(organizer, Button.class, "Gallery").performClick();
        IntentForResult g = shadowOf(organizer).getNextStartedActivityForResult();
        shadowOf(organizer).receiveResult(g.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(save(photo(), "mine"))));
        answer(r, organizer);
        // The flag stays absent after the activity is destroyed and restarted.
        assertFalse(organizer().intent.hasExtra(discovery));

        controller.pause().stop().destroy();
        start();
        assertFalse(organizer().intent.hasExtra(discovery));
    }
}
