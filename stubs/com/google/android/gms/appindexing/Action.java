// Stand-in for Google app indexing's Action: what a screen shows, with its web and app links.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public final String type;
    public final String title;
    public final Uri webUri;
    public final Uri appUri;

    private Action(String type, String title, Uri webUri, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUri = webUri;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUri, Uri appUri) {
        return new Action(type, title, webUri, appUri);
    }
}
