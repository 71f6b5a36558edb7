// Stand-in for the Parse.ly tracker: queues pageview events and logs them; there is no Parse.ly server here.
package com.parsely.parselyandroid;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParselyTracker {
    private static ParselyTracker instance;
    private final String siteId;
    private final List<Map<String, Object>> eventQueue = new ArrayList<>();

    private ParselyTracker(String siteId) {
        this.siteId = siteId;
    }

    public static ParselyTracker sharedInstance() {
        return instance;
    }

    public static ParselyTracker sharedInstance(String siteId, Context context) {
        if (instance == null) {
            instance = new ParselyTracker(siteId);
        }
        return instance;
    }

    // metadata is ParselyMetadata in the real API; the callers only pass null.
    public void trackPageview(String url, String urlRef, Object metadata, Map<String, Object> extraData) {
        Map<String, Object> event = new HashMap<>();
        event.put("idsite", siteId);
        event.put("action", "pageview");
        event.put("url", url);
        event.put("urlref", urlRef != null ? urlRef : "");
        event.put("ts", System.currentTimeMillis());
        if (metadata != null) {
            event.put("metadata", metadata);
        }
        if (extraData != null) {
            event.put("data", extraData);
        }
        // The queue is never sent or emptied here. The Parse.ly tracker flushes its queue to its
        // server on a timer.
        eventQueue.add(event);
        Log.d("ParselyTracker", "Queued pageview " + event + " (" + eventQueue.size() + " queued)");
    }
}
