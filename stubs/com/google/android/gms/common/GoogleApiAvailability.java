// Stand-in for Google Play services' availability check: the stand-ins in stubs/ serve the app, so they are available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability ourInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return ourInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
