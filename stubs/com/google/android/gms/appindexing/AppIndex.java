// Stand-in for Google app indexing: nothing is indexed.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
    public static final Api API = new Api("AppIndex.API");

    public static class AppIndexApi {
        /**
         * Does nothing here; the real call reports the action to Google's app index and returns a
         * PendingResult.
         */
        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
