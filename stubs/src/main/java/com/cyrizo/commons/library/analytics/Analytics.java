// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
// Tracked events are kept, as a JSON array, in the commons preferences under "analyticsEvents".
package com.cyrizo.commons.library.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrizo.internal.db.CommonsDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * Records analytics events. Modules extend it with their own trackers.
 */
public class Analytics {

    private static final String KEY_EVENTS = "analyticsEvents";

    private final Context context;

    public Analytics(Context context) {
        this.context = context;
    }

    /**
     * Appends the event to the stored events.
     */
    protected void track(AnalyticsEvent event) {
        final SharedPreferences preferences = context.getSharedPreferences(CommonsDatabase.PREFERENCES, Context.MODE_PRIVATE);
        // One tracker at a time, so concurrent events are not lost between the read and the write.
        synchronized (Analytics.class) {
            final JsonArray events = JsonParser.parseString(preferences.getString(KEY_EVENTS, "[]")).getAsJsonArray();
            events.add(new Gson().toJsonTree(event));
            preferences.edit().putString(KEY_EVENTS, events.toString()).apply();
        }
    }

    /**
     * One event: an action within a scope, its value and when it happened.
     */
    public static class AnalyticsEvent {

        private final String scope;
        private final String action;
        private final boolean value;
        private final long timestamp;

        public AnalyticsEvent(String scope, String action, boolean value, long timestamp) {
            this.scope = scope;
            this.action = action;
            this.value = value;
            this.timestamp = timestamp;
        }
    }
}
