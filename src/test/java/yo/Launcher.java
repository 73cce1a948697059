package yo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app's activity named on the command line in its host, Robolectric.
 * Arguments: [ActivityName] [--action A] [--data URI] [--extra key=value]...
 * It lets the loopers run, writes a PNG of the window to target/screens/ and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] argv) {
        // The test runs in Robolectric's own class loader: the arguments reach it as a property.
        System.setProperty("launcher.args", String.join(" ", argv).trim());
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String name = "SkyEraserActivity";
        Intent intent = new Intent();
        String[] args = System.getProperty("launcher.args", "").split("\\s+");
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.isEmpty()) continue;
            if (a.equals("--action")) intent.setAction(args[++i]);
            else if (a.equals("--data")) intent.setData(Uri.parse(args[++i]));
            else if (a.equals("--extra")) putExtra(intent, args[++i]);
            else name = a;
        }
        ActivityInfo info = find(name);
        intent.setComponent(new ComponentName(info.packageName, info.name));
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + info.name + (activity.isFinishing() ? " (finished, result " + shadowOf(activity).getResultCode() + ")" : ""));
        System.out.println("Title: " + activity.getTitle());
        print(root, "  ");
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("Started: " + next);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + info.name.substring(info.name.lastIndexOf('.') + 1) + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getPath());
        }
    }

    private static ActivityInfo find(String name) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        for (ActivityInfo a : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
            if (a.name.equals(name) || a.name.endsWith("." + name)) return a;
        }
        throw new IllegalArgumentException("No activity " + name + " in the manifest");
    }

    private static void putExtra(Intent intent, String pair) {
        String key = pair.substring(0, pair.indexOf('='));
        String value = pair.substring(pair.indexOf('=') + 1);
        if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
        else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
        else intent.putExtra(key, value);
    }

    /** Runs the main looper while background threads finish their work. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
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

    private static String idName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
