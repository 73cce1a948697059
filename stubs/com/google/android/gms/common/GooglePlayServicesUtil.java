// Stand-in for Google Play services' error dialog helper: a plain dialog naming the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    /** Null for SUCCESS. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
