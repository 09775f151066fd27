// Stand-in for the Google Analytics Tracker (com.google.android.gms.analytics.Tracker), written
// from this app's calls. Each sent hit is recorded, with the tracker's fields (the screen name as
// "&cd", the tracking id as "&tid") put in, in a list the host can read with getSentHits().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public synchronized void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(fields);
        recorded.putAll(hit);
        sentHits.add(Collections.unmodifiableMap(recorded));
    }

    /** Host-side (tests): the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
