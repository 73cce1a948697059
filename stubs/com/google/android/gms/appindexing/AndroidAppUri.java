// Stand-in for Google app indexing's AndroidAppUri: reads android-app://PACKAGE/... URIs.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class AndroidAppUri {
    private final Uri myUri;

    private AndroidAppUri(Uri uri) {
        myUri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme())) throw new IllegalArgumentException("not an android-app URI: " + uri);
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return myUri.getHost();
    }
}
