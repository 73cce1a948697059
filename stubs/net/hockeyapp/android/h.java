// Stand-in for the crash/update reporter's usage tracking (a = start, b = stop); the service is retired, nothing is sent.
package net.hockeyapp.android;

import android.app.Activity;

public class h {
    public static void a(Activity activity) {
    }

    public static void b(Activity activity) {
    }
}
