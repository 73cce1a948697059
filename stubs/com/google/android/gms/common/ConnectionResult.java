// Stand-in for Google Play services' ConnectionResult: a failed connection's error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    private final int myErrorCode;

    public ConnectionResult(int errorCode) {
        myErrorCode = errorCode;
    }

    public int getErrorCode() {
        return myErrorCode;
    }

    /** No resolution activity exists here. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
