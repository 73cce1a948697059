/*
 * Runs the app headlessly under Robolectric. main hands the command-line arguments to the single
 * JUnit test through a system property, and start parses them in order; --server, --pref, --alarm
 * and --storage take effect as soon as they are read. The target name is matched first against
 * wallpaper services. Only then are --home and the permission grants applied, and the name is
 * tried as the notification keyword, then as a widget receiver with metadata, and finally as an
 * activity. Each path waits with settle before printing what it shows; the activity, notification
 * and widget paths can also write a PNG to target/screens.
 */
package yo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.AlarmInstance;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.server.WeatherServer;

import yo.lib.model.location.Location;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app's activity named on the command line in its host, Robolectric.
 * Arguments: [ActivityName] [--action A] [--data URI] [--extra key=value]... [--pref key=value]... [--storage DIR]...
 * (--pref sets a string in the default SharedPreferences first). A wallpaper service named instead
 * is started as the system does, and its state is printed. The name may also be "notification" (the
 * posted weather notification) or a widget provider, which is added as a home screen would add it, sized
 * by the appWidget... extras or else its provider info. --server FOLDER starts the weather server
 * replacement on FOLDER and points the app at it; --home ID gives the device position: that location
 * becomes home, as geo location would make it. --alarm stores a ringing alarm instance (default tune,
 * vibrating) and starts the screen with the alarm intent for it; --tap NAME taps the stage's control
 * of that name once the screen has settled. The alarm instance's state is printed at the end.
 * It lets the loopers run, writes a PNG of the window to target/screens/ and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * The arguments are joined with single spaces and split again on whitespace in start, so no
     * single value can contain a space.
     */
    public static void main(String[] argv) {
        // The test runs in Robolectric's own class loader: the arguments reach it as a property.
        System.setProperty("launcher.args", String.join(" ", argv).trim());
        // Only the single start test runs; the exit code is 0 only if it passed, and each
        // failure's stack trace is printed first.
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Used when no bare argument names a target; if several bare arguments are given, the last
        // one wins.
        String name = "MainActivity";
        Intent intent = new Intent();
        // An empty property splits to one empty string, which the isEmpty check below skips.
        String[] args = System.getProperty("launcher.args", "").split("\\s+");
        String home = null, tap = null;
        long alarm = -1;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.isEmpty()) continue;
            // Each option that takes a value consumes the next token with ++i; an option given as
            // the last token makes that index run past the array and throw.
            if (arg.equals("--server")) startServer(args[++i]);
            else if (arg.equals("--home")) home = args[++i];
            else if (arg.equals("--action")) intent.setAction(args[++i]);
            else if (arg.equals("--data")) intent.setData(Uri.parse(args[++i]));
            else if (arg.equals("--extra")) putExtra(intent, args[++i]);
            else if (arg.equals("--pref")) putPref(args[++i]);
            else if (arg.equals("--alarm")) intent.setAction(AlarmStateManager.ALARM_ACTION).putExtra("_id", alarm = storeAlarm());
            else if (arg.equals("--tap")) tap = args[++i];
            else if (arg.equals("--storage")) org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(args[++i]).getAbsoluteFile().toPath());
            else name = arg;
        }
        // Services are checked first, so a wallpaper run skips --home, the permission grants and
        // --tap, and ignores the intent built from --action, --data and --extra.
        ServiceInfo service = findService(name);
        if (service != null) {
            startWallpaper(service);
            return;
        }
        // Home is set before any screen is built, so the screen starts with that location already
        // as home.
        if (home != null) setHome(home);
        // The user allows what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The notification path comes after the permission grants, so work that needs a permission
        // can run before the notification is read.
        if (name.equals("notification")) {
            showNotification();
            return;
        }
        // A receiver counts as a widget only if it has metadata. Its name is matched in full or as
        // the part after a dot, so "ForecastWidgetProvider" matches
        // yo.widget.forecast.ForecastWidgetProvider.
        for (ActivityInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            if ((receiver.name.equals(name) || receiver.name.endsWith("." + name)) && receiver.metaData != null) {
                // getExtras is null when no --extra was given; showWidget then keeps the
                // provider's own size.
                showWidget(receiver, intent.getExtras());
                return;
            }
        }
        // Falls through to activities last, and find throws if none in the manifest matches.
        ActivityInfo info = find(name);
        intent.setComponent(new ComponentName(info.packageName, info.name));
        // setup() takes the activity through create, start and resume to visible, with the intent
        // built from the options.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        // The tap is looked for under each top-level stage child, in the view that shows the
        // stage.
        if (tap != null) for (rs.lib.display.DisplayObject o : rs.lib.pixi.Stage.getInstance().getChildren()) tap(playerView(root), o, tap);
        // The result code is printed only for an activity that finished itself, for example one
        // that returned at once.
        System.out.println("Screen: " + info.name + (activity.isFinishing() ? " (finished, result " + shadowOf(activity).getResultCode() + ")" : ""));
        System.out.println("Title: " + activity.getTitle());
        print(root, "  ");
        if (rs.lib.pixi.Stage.getInstance() != null) printStage(rs.lib.pixi.Stage.getInstance(), "  ");
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("Started: " + next);
        if (alarm != -1) System.out.println("Alarm instance state: " + AlarmInstance.getInstance(activity.getContentResolver(), alarm).alarmState);
        // A picture is taken only after the decor view has been laid out to a nonzero size.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named after the simple class name: yo.app.activity.MainActivity becomes
            // target/screens/MainActivity.png.
            File file = new File("target/screens/" + info.name.substring(info.name.lastIndexOf('.') + 1) + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getPath());
        }
    }

    /** Stores a ringing alarm instance, as the alarm clock does when its time comes; returns its id. The device's alarm sound lasts a second. */
    private static long storeAlarm() {
        // Robolectric's MediaPlayer plays a source only after media info has been registered for
        // it; this gives the default alarm URI a length of 1000 ms and no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM)), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        ContentValues values = new ContentValues();
        values.put("ringtone", yo.host.ui.alarm.RingtonePickerActivity.DEFAULT_RINGTONE.toString());
        values.put("vibrate", 1);
        values.put("alarm_state", AlarmInstance.FIRED_STATE);
        // The insert returns the new row's URI; its last segment is the numeric row id, so a URI
        // ending in /7 gives 7.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(AlarmInstance.CONTENT_URI, values).getLastPathSegment());
    }

    /** The view that shows the stage and takes its touches. */
    private static View playerView(View v) {
        // Depth-first search that returns the first view implementing PlayerState, or null if the
        // tree has none.
        if (v instanceof yo.app.view.PlayerState) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = playerView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A finger taps the middle of the stage's control of that name, on the view that shows the stage. */
    private static void tap(View view, rs.lib.display.DisplayObject o, String name) throws InterruptedException {
        // The search recurses through containers and keeps going after a match, so every object
        // with that name is tapped, not just the first one.
        if (!name.equals(o.name)) {
            if (o instanceof rs.lib.display.DisplayObjectContainer) for (rs.lib.display.DisplayObject c : ((rs.lib.display.DisplayObjectContainer) o).getChildren()) tap(view, c, name);
            return;
        }
        // Starts at the centre of the control in its own frame and adds the x and y of the control
        // and of each ancestor. For example, a 40x20 control at (10,5) in a container at (100,200)
        // is tapped at (130,215).
        float x = o.getWidth() / 2, y = o.getHeight() / 2;
        for (rs.lib.display.DisplayObject p = o; p != null; p = p.parent) {
            x += p.getX();
            y += p.getY();
        }
        System.out.println("Tap: " + name);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 100 ms apart, then settle lets the resulting work run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static void startServer(String folder) throws Exception {
        // The URL is built from the port the server actually bound, which is read back from its
        // address.
        HttpServer server = WeatherServer.start(new File(folder), 0);
        // commit writes synchronously, so the URL is already stored when the app first reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(YoServer.PREF_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    private static void setHome(String id) throws Exception {
        // Resolves the id through the app's own server request, so --server must come first if the
        // request is to reach the local folder.
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
        task.start();
        // Polls up to 200 times, 20 ms apart, while idling the main looper so callbacks posted
        // there are delivered. The loop stops early once either info or an error has arrived.
        for (int i = 0; i < 200 && task.getInfo() == null && task.getError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A timeout with neither info nor error also lands here, and the message then shows a null
        // error.
        if (task.getInfo() == null) throw new IllegalStateException("No location " + id + ": " + task.getError());
        LocationManager lm = Host.getInstance().getHostManager().getLocationManager();
        // The location is added the way geo detection adds a location, and apply makes it take
        // effect.
        lm.addFirstAutoDetectedLocation(task.getInfo());
        lm.apply();
    }

    private static void showNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        settle();
        // Only notification id 30 is checked; if nothing is posted under that id, the run prints
        // No notification.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
        if (n == null) {
            System.out.println("No notification");
            return;
        }
        System.out.println("Notification 30, status bar icon " + context.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        LinearLayout shade = new LinearLayout(context);
        shade.setOrientation(LinearLayout.VERTICAL);
        // The collapsed view and, if present, the expanded view are inflated into one vertical
        // column, which is printed and drawn 360 dp wide.
        shade.addView(n.contentView.apply(context, shade));
        if (n.bigContentView != null) shade.addView(n.bigContentView.apply(context, shade));
        print(shade, "  ");
        picture(shade, 360, "notification");
    }

    /** Adds the widget, then gives it its size, as a launcher does; the provider info's minimum size unless extras give one. */
    private static void showWidget(ActivityInfo receiver, Bundle extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opens the provider XML named by the receiver's metadata and skips ahead to its first
        // start tag, the root element that holds the sizes.
        XmlResourceParser xml = context.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG) ;
        String ns = "http://schemas.android.com/apk/res/android";
        Bundle options = new Bundle();
        // Lowercase letters are stripped before parsing, so "110dp" gives 110 and "40.5dp" gives
        // 40 after the int cast.
        int width = (int) Float.parseFloat(xml.getAttributeValue(ns, "minWidth").replaceAll("[a-z]", ""));
        int height = (int) Float.parseFloat(xml.getAttributeValue(ns, "minHeight").replaceAll("[a-z]", ""));
        // Minimum and maximum are set equal, so the widget sees one fixed size.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        // Extras override the defaults; for example, --extra appWidgetMaxWidth=250 is parsed as an
        // int and replaces the maximum width.
        if (extras != null) options.putAll(extras);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A missing initialLayout falls back to 0.
        int id = shadowOf(manager).createWidget(Class.forName(receiver.name).asSubclass(AppWidgetProvider.class), xml.getAttributeResourceValue(ns, "initialLayout", 0));
        manager.updateAppWidgetOptions(id, options);
        // Besides storing the options, the options-changed broadcast is sent to the provider
        // itself; super.onReceive turns it into onAppWidgetOptionsChanged.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(context, receiver.name))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        settle();
        View view = shadowOf(manager).getViewFor(id);
        System.out.println("Widget " + id + ": " + receiver.name + " " + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) + "x" + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) + " dp");
        print(view, "  ");
        // The picture uses the maximum width, the same value printed in the header line.
        picture(view, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH), receiver.name.substring(receiver.name.lastIndexOf('.') + 1));
    }

    /** Lays the view out widthDp wide and writes it to target/screens/NAME.png. */
    private static void picture(View view, int widthDp, String name) throws Exception {
        // Converts dp to pixels with the display density; for example, 360 dp at density 2.0 gives
        // 720 px.
        int width = Math.round(widthDp * view.getResources().getDisplayMetrics().density);
        // The width is exact and the height unlimited, so the view takes its natural height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        // The height is at least 1 because a bitmap cannot have a zero dimension.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        // The bitmap is filled with a fixed colour first, so transparent parts of the view are
        // drawn over that colour.
        bitmap.eraseColor(0xffeceff1);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }

    private static ActivityInfo find(String name) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The first activity in manifest order whose full name matches, or whose name ends with
        // "." plus the given name, is returned.
        for (ActivityInfo a : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
            if (a.name.equals(name) || a.name.endsWith("." + name)) return a;
        }
        throw new IllegalArgumentException("No activity " + name + " in the manifest");
    }

    private static ServiceInfo findService(String name) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ServiceInfo[] services = pm.getPackageInfo(pkg, PackageManager.GET_SERVICES).services;
        // A package with no services yields a null array, which is treated as empty so the method
        // returns null.
        for (ServiceInfo s : services == null ? new ServiceInfo[0] : services) {
            if (s.name.equals(name) || s.name.endsWith("." + name)) return s;
        }
        return null;
    }

    /** As the system does: the service, its engine, the surface callbacks, then visible. */
    private static void startWallpaper(ServiceInfo info) throws Exception {
        // Calls the engine in the order the system does: create the service and its engine, then
        // onCreate, surface created, surface sized to the system display, then visible.
        WallpaperService service = Robolectric.buildService(Class.forName(info.name).asSubclass(WallpaperService.class)).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, dm.widthPixels, dm.heightPixels);
        engine.onVisibilityChanged(true);
        settle();
        System.out.println("Wallpaper: " + info.name);
        // The cast assumes the app's own engine type; any other wallpaper service throws
        // ClassCastException here.
        Wallpaper.WallpaperEngine wallpaperEngine = (Wallpaper.WallpaperEngine) engine;
        System.out.println("Loaded: " + (wallpaperEngine.getHostSession() != null && wallpaperEngine.getHostSession().isStarted()));
        // Stops after the Loaded line when the session or the settings model is missing, because
        // everything below reads through them.
        if (wallpaperEngine.getHostSession() == null || wallpaperEngine.getSettingsModel() == null) return;
        Landscape landscape = wallpaperEngine.getHostSession().getStage().getLandscape();
        System.out.println("Landscape: " + (wallpaperEngine.landscapeTask == null ? null : wallpaperEngine.landscapeTask.landscapeString)
                + (landscape == null ? "" : " (" + landscape.getClass().getSimpleName() + ")"));
        Location location = wallpaperEngine.getSettingsModel().getLocation();
        System.out.println("Location: " + location.getLocationId() + " = " + location.getResolvedId()
                + (location.getInfo() == null ? "" : " " + location.getInfo().getName()));
        Weather weather = location.weather.current.metar.getWeather();
        // The temperature and clouds are printed only when the current weather reports have;
        // otherwise "none" is printed.
        System.out.println("Weather: " + (weather.have ? weather.temperature.getValue() + " C, " + weather.sky.clouds.getValue() : "none"));
    }

    private static void putPref(String pair) {
        // Splits at the first '=', so the value may itself contain '='. The value is always stored
        // as a string, and a pair with no '=' throws.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1)).commit();
    }

    private static void putExtra(Intent intent, String pair) {
        String key = pair.substring(0, pair.indexOf('='));
        String value = pair.substring(pair.indexOf('=') + 1);
        // Values are typed by shape: "true" or "false" become a boolean, an optionally negative
        // run of digits becomes an int, and anything else stays a string. So "n=-3" gives int -3
        // and "x=3.5" gives "3.5"; digits beyond int range throw NumberFormatException.
        if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
        else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
        else intent.putExtra(key, value);
    }

    /** Runs the main looper while background threads finish their work. */
    static void settle() throws InterruptedException {
        // Always waits 40 rounds of 50 ms, about two seconds plus looper time, whether or not the
        // work has finished.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only positive ids are named, and an id with no resource entry prints without a name.
        String id = view.getId() > 0 ? idName(view) : "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + id + ": " + text);
        } else if (!id.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + id);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    /** The engine's display tree draws nothing here: its visible texts tell what the stage shows. */
    private static void printStage(rs.lib.display.DisplayObject o, String indent) {
        if (!o.isVisible()) return;
        // Text fields with null or empty text are skipped, and the name is added only when it is
        // set.
        if (o instanceof rs.lib.text.TextField && ((rs.lib.text.TextField) o).getText() != null && !((rs.lib.text.TextField) o).getText().isEmpty()) {
            System.out.println(indent + "Stage text" + (o.name != null ? " " + o.name : "") + ": " + ((rs.lib.text.TextField) o).getText());
        }
        if (o instanceof rs.lib.display.DisplayStage) for (rs.lib.display.DisplayObject c : ((rs.lib.display.DisplayStage) o).getChildren()) printStage(c, indent);
        if (o instanceof rs.lib.display.DisplayObjectContainer) for (rs.lib.display.DisplayObject c : ((rs.lib.display.DisplayObjectContainer) o).getChildren()) printStage(c, indent);
    }

    private static String idName(View view) {
        try {
            // Ids that were not defined in resources make getResourceEntryName throw; the view is
            // then printed without an id.
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
