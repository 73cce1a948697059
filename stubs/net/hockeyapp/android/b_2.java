// Stand-in for the crash/update reporter's update check; the service is retired, no update is offered.
package net.hockeyapp.android;

import android.app.Activity;

public class b_2 {
    public static void a(Activity activity, String appId) {
    }
}
