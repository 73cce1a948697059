// Stand-in for the crash/update reporter's crash manager registration; the service is retired, nothing is sent.
package net.hockeyapp.android;

import android.app.Activity;

public class k {
    public static void a(Activity activity, String appId) {
    }
}
