// Stand-in for Google Play services' GoogleApiClient: keeps its APIs and whether it is connected.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;

public class GoogleApiClient {
    public final ArrayList<Api> apis = new ArrayList<>();
    private boolean myIsConnected;

    public static class Builder {
        private final GoogleApiClient myClient = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            myClient.apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return myClient;
        }
    }

    /**
     * Connects at once here; the real client connects asynchronously and reports through
     * callbacks.
     */
    public void connect() {
        myIsConnected = true;
    }

    public void disconnect() {
        myIsConnected = false;
    }

    public boolean isConnected() {
        return myIsConnected;
    }
}
