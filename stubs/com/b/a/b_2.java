// Stand-in for the promo-offer SDK's entry point (a/b/c = the activity's start/stop/destroy, a(Activity, Intent) = a new intent); it offers nothing.
package com.b.a;

import android.app.Activity;
import android.content.Intent;

public class b_2 {
    public static void a(Activity activity) {
    }

    public static void b(Activity activity) {
    }

    public static void c(Activity activity) {
    }

    public static void a(Activity activity, Intent intent) {
    }

    /** The listeners; none is ever called. */
    public static class a_2 {
        public static void a(e listener) {
        }

        public static void a(f listener) {
        }
    }
}
