/*
 * Process-wide singleton around the Firebase Analytics instance for the first context passed in.
 * logEvent sends an event name with action and label string parameters.
 */
package com.belmera.mute.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    private static AnalyticsLogger instance;
    private FirebaseAnalytics analytics;
    private Context context;

    private AnalyticsLogger(Context context) {
        this.context = context;
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public synchronized static AnalyticsLogger getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new AnalyticsLogger(context);
        return instance;
    }

    public void logEvent(String event, String action, String label, int price) {
        // If the handle is ever null, it is obtained again from the stored context.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("lable", label);

        analytics.logEvent(event, bundle);
    }
}
