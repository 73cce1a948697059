// Stand-in for the Google Analytics tracker: it keeps the screen name and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String myScreenName;

    public void setScreenName(String screenName) {
        myScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
