// Stand-in for the engine's package helpers.
package rs.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PackageUtil {
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether an activity answers the intent. */
    public static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
