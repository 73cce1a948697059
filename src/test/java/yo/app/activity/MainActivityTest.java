/*
 * Drives MainActivity under Robolectric against a local weather server that serves London's test
 * data, then checks the rendered stage tree (hud, panels, text fields) and the intents the
 * activity starts. setUp gives the server London's files under both London's id and "auto", points
 * the app's server preference at it and grants location. start() then polls until the splash is
 * gone and the info panel is visible. Helpers find stage controls by name, join their texts and
 * send touches at stage coordinates. tearDown resets the static flags that tests change, so the
 * next test starts from the defaults.
 */
package yo.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import rs.lib.Log2;
import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.text.TextField;
import rs.lib.time.Moment;
import rs.lib.time.MomentDates;
import yo.app.R;
import yo.app.view.controls.Hud;
import yo.app.view.screen.ScreenController;
import yo.host.Host;
import yo.host.model.options.HudState;
import yo.host.settings.AppConfig;
import yo.host.settings.storage.AppSettings;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.RateDialog;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * London's id; it also names the resource folder the weather files are copied from.
     */
    private static final String LONDON = "2643743";
    /**
     * Each test gets a fresh temporary root, so the fixed "server" folder name cannot collide
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * Reassigned by every start(), so after a destroy and restart the helpers below read the
     * newest activity.
     */
    private ActivityController<MainActivity> controller;

    /** The server answers London for it and for "auto" (where the device is); the location permission is granted. */
    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("server");
        // Both ids get identical files, so the detected place ("auto") and an explicit London
        // request get the same answer.
        for (String id : new String[] {LONDON, "auto"}) {
            File dir = new File(folder, id);
            dir.mkdir();
            for (File f : new File("src/test/resources/weather/" + LONDON).listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        // The port actually bound is read back from the server's address, so the preference below
        // always matches the running server.
        server = WeatherServer.start(folder, 0);
        // commit() writes synchronously, so the URL is stored before the activity built in start()
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // With the permission already granted, no permission request interrupts startup.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop(0);
        AppConfig.edition = AppConfig.Edition.FREE;
        Log2.forceFullscreen = false;
        RateDialog.rated = false;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each round drains the main looper, then sleeps 20 ms so work on other threads, such as
     * server replies, can post back; n rounds take at least n×20 ms.
     */
    private static void settle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * setup() runs the activity through create, start and resume. The loop then polls for up to
     * 400 rounds (about 8 s of sleep) until the splash is GONE and the info panel exists and is
     * visible. It never fails on timeout; the test's own assertions catch that. Ten more rounds
     * let animations finish.
     */
    private MainActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int i = 0; i < 400 && (splash().getVisibility() != View.GONE || info() == null || !info().isVisible()); i++) settle(1);
        settle(10);
        return controller.get();
    }

    private MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private View splash() {
        return controller.get().findViewById(R.id.splash_view);
    }

    /**
     * Looked up by the "main" tag on each call, so it always follows whichever activity the
     * controller holds now.
     */
    private MainFragment fragment() {
        return (MainFragment) controller.get().getFragmentManager().findFragmentByTag("main");
    }

    /**
     * Returns null until the main screen is built; info() and start()'s wait loop rely on that.
     */
    private Hud hud() {
        ScreenController screen = fragment().getAppViewController().getAppView().mainScreen;
        return screen == null ? null : screen.getHud();
    }

    private Control info() {
        return hud() == null ? null : find(hud(), "info-panel");
    }

    private Moment moment() {
        return fragment().getLocationModel().getModel().moment;
    }

    private LocationManager locations() {
        return Host.getInstance().getHostManager().getLocationManager();
    }

    /**
     * Depth-first, pre-order search that returns the first child in list order with that name, or
     * null when none matches. The cast throws ClassCastException if the first match is not a
     * Control. It is package-visible and static, so MainScreenJobsTest reuses it.
     */
    static Control find(DisplayObjectContainer c, String name) {
        for (DisplayObject o : c.children) {
            if (name.equals(o.name)) return (Control) o;
            Control found = o instanceof DisplayObjectContainer ? find((DisplayObjectContainer) o, name) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Walks the tree depth-first and appends each TextField's text followed by '|'. For example, a
     * temperature field followed by a description field gives "14°|overcast, rain|", so the
     * startsWith assertions depend on child order.
     */
    private static String texts(DisplayObjectContainer c) {
        StringBuilder s = new StringBuilder();
        for (DisplayObject o : c.children) {
            if (o instanceof TextField) s.append(((TextField) o).getText()).append('|');
            if (o instanceof DisplayObjectContainer) s.append(texts((DisplayObjectContainer) o));
        }
        return s.toString();
    }

    /** A finger moved over the player view from the first to the second point (stage pixels). */
    private void touch(float x, float y, float x2, float y2) throws InterruptedException {
        touch(fragment(), x, y, x2, y2);
    }

    /**
     * Sends DOWN, a MOVE to the midpoint at +50 ms, a MOVE to the end at +100 ms and UP at +150
     * ms, all with the same down time. Then 40 rounds (at least 800 ms) let the gesture's
     * animation finish. Passing the same point twice makes a tap.
     */
    public static void touch(MainFragment fragment, float x, float y, float x2, float y2) throws InterruptedException {
        View v = fragment.getAppViewController().getAppView().playerState;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + x2) / 2, (y + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
        settle(40);
    }

    private void tap(Control c) throws InterruptedException {
        tap(fragment(), c);
    }

    /** A tap in the middle of a control on the stage. */
    public static void tap(MainFragment fragment, Control c) throws InterruptedException {
        // Starts at the control's centre and adds the offset of the control and of every ancestor
        // up to the root. For example, a 100×40 control at (10,5) inside a panel at (200,300) is
        // tapped at (50+10+200, 20+5+300) = (260,325).
        float x = c.getWidth() / 2, y = c.getHeight() / 2;
        for (DisplayObject p = c; p != null; p = p.parent) {
            x += p.getX();
            y += p.getY();
        }
        touch(fragment, x, y, x, y);
    }

    private Intent nextStarted() {
        // Pops the next recorded startActivity intent; it returns null when the activity started
        // nothing.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void startsOnHomeWithTitleInfoPanelAndLiveButton() throws Exception {
        // Because "auto" is answered with London's data, the detected place becomes home with
        // London's id and title.
        start();
        assertEquals(View.GONE, splash().getVisibility());
        assertEquals(LONDON, locations().getHomeId());
        assertEquals("London", ((yo.app.overlay.LocationButton) find(hud(), "location-button")).label.getText());
        assertTrue(info().isVisible());
        assertFalse(info().children.isEmpty());
        assertTrue(find(hud(), "yo-live-button").getWidth() > 0);
    }

    @Test
    public void openIntentShowsLocationAtTimeAndHomeComesBackAfterTwoMinutes() throws Exception {
        start();
        // The first activity is torn down so the next start builds a fresh one from the "open"
        // intent rather than delivering it as a new intent.
        controller.pause().stop().destroy();
        Intent open = new Intent(app(), MainActivity.class).setAction("open").putExtra("locationId", LONDON)
                .putExtra("date", "2030-01-02T00:00:00Z").putExtra("time", "2030-01-02T15:30:00Z");
        start(open);
        assertEquals(LONDON, locations().getSelectedId());
        assertFalse(moment().isLive());
        // The time extra, not the date extra, is what comes back as the moment's local time, and
        // the moment is no longer live.
        assertEquals("2030-01-02T15:30:00Z", MomentDates.formatDate(moment().getLocalTime()));

        controller.pause().stop().destroy();
        // The last exit is set three minutes in the past, beyond the two minutes the test name
        // gives, so the next plain start selects home and goes live again.
        AppSettings.setLastExitTime(new Date(System.currentTimeMillis() - 3 * 60 * 1000));
        start();
        assertEquals(Location.ID_HOME, locations().getSelectedId());
        assertTrue(moment().isLive());
    }

    /** A later day shows its forecast, within the day limit of the edition; LIVE shows the current weather again. */
    @Test
    public void laterDayShowsItsForecastWithinTheDayLimitAndLiveTheCurrentWeather() throws Exception {
        // With the unlimited purchase the 2030 forecast is inside the day limit. Once it is
        // revoked, the info panel drops every temperature. LIVE then shows the test data's current
        // weather.
        Host.getInstance().getHostManager().getPurchases().setUnlimitedPurchased(true);
        start(new Intent(app(), MainActivity.class).setAction("open").putExtra("locationId", LONDON)
                .putExtra("date", "2030-01-02T00:00:00Z").putExtra("time", "2030-01-02T15:30:00Z"));
        assertTrue(texts(info()), texts(info()).startsWith("14°|overcast, rain|"));
        Host.getInstance().getHostManager().getPurchases().setUnlimitedPurchased(false);
        assertFalse(texts(info()), texts(info()).contains("°"));
        tap(find(hud(), "yo-live-button"));
        assertTrue(texts(info()), texts(info()).startsWith("13°|Partly cloudy|"));
    }

    @Test
    public void toolbarOpensLandscapeOrganizerAndMenu() throws Exception {
        start();
        // The toolbar is reached as the parent of the hud's focus target.
        yo.app.overlay.ToolbarPanel toolbar = (yo.app.overlay.ToolbarPanel) hud().getFocusTarget().parent;
        tap(toolbar.landscapeButton);
        Intent intent = nextStarted();
        assertEquals(LandscapeOrganizerActivity.class.getName(), intent.getComponent().getClassName());
        // The organizer receives every landscape id, including the first built-in name, plus the
        // location's current landscape string to preselect.
        assertTrue(intent.getStringArrayListExtra("ids").contains(yo.lib.landscapes.BuiltInLandscapes.names[0]));
        assertEquals(fragment().getLocationModel().getLocation().getInfo().getLandscapeString(), intent.getStringExtra("selectedLandscapeString"));

        tap(toolbar.moreButton);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        // The "more" popup is expected to hold exactly five items.
        assertEquals(5, menu.getMenu().size());
    }

    @Test
    public void liveButtonSlidesInAwayFromNowAndReturnsToLive() throws Exception {
        start();
        Control live = find(hud(), "yo-live-button");
        // While the moment is live, the LIVE button sits left of the stage (x < 0). Moving the
        // local time five hours ahead and applying it slides the button in.
        assertTrue(live.getX() < 0);
        moment().setLocalTime(new Date(moment().getLocalTimeMs() + 5 * 3600 * 1000L));
        moment().apply();
        settle(60);
        assertTrue(live.isVisible() && live.getX() >= 0);
        tap(live);
        settle(60);
        assertTrue(moment().isLive());
        assertTrue(live.getX() < 0);

        // Once the screen is gone, its button no longer follows the moment.
        Moment moment = moment();
        controller.pause().stop().destroy();
        moment.setLocalTime(new Date(moment.getLocalTimeMs() + 5 * 3600 * 1000L));
        moment.apply();
        settle(60);
        assertFalse(live.isVisible());
    }

    /** Right to left, the toolbar's title fills the gap between its buttons and the left edge. */
    @Test
    public void toolbarTitleStaysWithinTheToolbarRightToLeft() throws Exception {
        // The static RTL flag is set before start so the layout is built right to left. The
        // finally block restores it even on failure.
        rs.lib.locale.Localizer.isRtl = true;
        try {
            start();
            yo.app.overlay.ToolbarPanel toolbar = (yo.app.overlay.ToolbarPanel) hud().getFocusTarget().parent;
            Control title = find(hud(), "location-button");
            // On failure, the message reports the title's x and the toolbar width.
            assertTrue(title.getX() + " of " + toolbar.getWidth(), title.getX() >= 0 && title.getX() + title.getWidth() <= toolbar.getWidth());
        } finally {
            rs.lib.locale.Localizer.isRtl = false;
        }
    }

    @Test
    public void infoPanelShowsLandscapeErrorAndOpensLocationProperties() throws Exception {
        start();
        assertFalse(texts(info()).contains("Landscape"));
        // This file is never created, so opening it always fails and produces the landscape error.
        String missing = new File(tmp.getRoot(), "missing.yla").getPath();
        fragment().appViewController.openLandscape(missing, false);
        settle(100);
        assertTrue(texts(info()), texts(info()).contains("Landscape: "));

        // A good landscape clears the error; a later error shows again.
        fragment().appViewController.openLandscape(MainFragment.americanaOffer.landscapeId, false);
        settle(100);
        assertFalse(texts(info()), texts(info()).contains("Landscape"));
        fragment().appViewController.openLandscape(missing, false);
        settle(100);
        assertTrue(texts(info()), texts(info()).contains("Landscape: "));

        // Tapping the WeatherStatePanel child of the info panel opens London's location
        // properties.
        for (DisplayObject o : info().children) if (o instanceof yo.lib.ui.weather.WeatherStatePanel) tap((Control) o);
        Intent intent = nextStarted();
        assertEquals(LocationPropertiesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LONDON, intent.getStringExtra("id"));
    }

    @Test
    public void hudPanelSlidesOpenAndClosedAndStaysOpenAfterRestart() throws Exception {
        start();
        assertFalse(hud().isOpen());
        // The drag starts 10 px below the top of the hud panel, at half the hud's width, and goes
        // down half the hud's height. The closing drag starts 10 px above the panel's bottom and
        // goes up by the same amount.
        float y = find(hud(), "hud-panel").getY() + 10, w = hud().getWidth() / 2;
        touch(w, y, w, y + hud().getHeight() / 2);
        assertTrue(hud().isOpen());
        // The open state is stored in HudState, which is why the restarted activity opens with the
        // hud still open.
        assertTrue(HudState.isHudOpen());

        controller.pause().stop().destroy();
        start();
        assertTrue(hud().isOpen());
        Control panel = find(hud(), "hud-panel");
        y = panel.getY() + panel.getHeight() - 10;
        touch(w, y, w, y - hud().getHeight() / 2);
        assertFalse(hud().isOpen());
        assertFalse(HudState.isHudOpen());
    }

    @Test
    public void pauseStopsRenderingAndStartsAwayTimersBackClosesHudFirst() throws Exception {
        start();
        View player = fragment().getAppViewController().getAppView().playerState;
        // London is selected by id rather than as home, so a return to ID_HOME can be observed.
        fragment().appViewController.selectLocation(LONDON, false);
        settle(40);
        assertEquals(LONDON, locations().getSelectedId());
        controller.pause().stop();
        settle(5);
        assertTrue(fragment().isPaused());
        assertTrue(((yo.app.view.PlayerState) player).isPaused());
        // Advancing the main looper clock by 61 s while paused lets the away timer fire and switch
        // back to home. After resume, the same 61 s leaves London selected, so the timer only runs
        // while the activity is away.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        settle(20);
        assertEquals(Location.ID_HOME, locations().getSelectedId());
        controller.restart().resume();
        settle(10);
        assertFalse(((yo.app.view.PlayerState) player).isPaused());
        fragment().appViewController.selectLocation(LONDON, false);
        settle(40);
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        settle(20);
        assertEquals(LONDON, locations().getSelectedId());

        // With fullscreen forced and the hud open, the first back press only closes the hud; the
        // second finishes the activity.
        Log2.forceFullscreen = true;
        hud().open();
        settle(10);
        controller.get().onBackPressed();
        settle(10);
        assertFalse(hud().isOpen());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        settle(10);
        assertTrue(controller.get().isFinishing());
    }

    /** The panel of that name on the stage, over the main screen. */
    private Control panel(String name) {
        // Searches only the stage's direct children, where overlay panels such as "welcome" and
        // "promo" are added.
        for (DisplayObject o : fragment().getAppViewController().getAppView().getStage().getChildren()) if (name.equals(o.name)) return (Control) o;
        return null;
    }

    private static Control button(Control panel, String label) {
        // Searches only the panel's direct children for a Button whose label text matches; returns
        // null if there is none.
        for (DisplayObject o : panel.children) if (o instanceof rs.lib.controls.Button && label.equals(((rs.lib.controls.Button) o).getLabel().getText())) return (Control) o;
        return null;
    }

    @Test
    public void newFreeUserSeesWelcomeThenPromoOnceAndPromoOpensStore() throws Exception {
        start();
        // A new free user sees the welcome panel first; the promo appears only after it is closed.
        // After a restart neither comes back.
        assertTrue(texts(panel("welcome")).contains("Welcome"));
        assertNull(panel("promo"));
        tap(button(panel("welcome"), "Close"));
        assertNull(panel("welcome"));
        assertTrue(texts(panel("promo")).contains("Full Version"));
        tap(button(panel("promo"), "Get Full Version"));
        assertNull(panel("promo"));
        assertEquals("market://details?id=yo.app", nextStarted().getDataString());

        controller.pause().stop().destroy();
        start();
        assertNull(panel("welcome"));
        assertNull(panel("promo"));
    }

    private RatingBar rate() throws InterruptedException {
        // Opens the startup menu and fires the item at index 3 through the shadow's click
        // listener, which shows the rate dialog. The rating bar is read from the latest dialog, so
        // this depends on that menu order.
        fragment().getStartupController().openMenu();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(3));
        settle(2);
        return ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
    }

    @Test
    public void rateDialogSendsLowRatingToSupportAndHighToStoreUninstallFreeOffered() throws Exception {
        // Set before start; tearDown puts the static flag back to false.
        RateDialog.rated = true;
        start();
        // A rating of 2 starts a chooser whose wrapped intent is a mail to support. A rating of 5
        // opens the store page.
        rate().setRating(2);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app-maker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        rate().setRating(5);
        assertEquals("market://details?id=yo.app", nextStarted().getDataString());
        controller.pause().stop().destroy();

        // The free package is installed. The free edition shows no alert on start, but the
        // unlimited edition offers to uninstall it. Confirming starts ACTION_DELETE and finishes
        // the activity.
        PackageInfo free = new PackageInfo();
        free.packageName = "yo.app.free";
        shadowOf(app().getPackageManager()).installPackage(free);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
        AppConfig.edition = AppConfig.Edition.UNLIMITED;
        start();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("uninstall"));
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle(2);
        assertEquals(Intent.ACTION_DELETE, nextStarted().getAction());
        assertTrue(controller.get().isFinishing());
    }
}
