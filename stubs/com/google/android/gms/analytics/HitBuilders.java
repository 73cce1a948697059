// Stand-in for Google Analytics hit builders: they only collect the hit's fields into a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> myHit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            myHit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            myHit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            myHit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(myHit);
            hit.put("&t", "event");
            return hit;
        }
    }

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
