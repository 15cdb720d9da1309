/*
 * Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android), an
 * analytics service that the registry does not serve. It is a stand-in, not the library: it has
 * only the members that the app calls, and it records and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    /** The tracker that screen views and events go to; here the same do-nothing object. */
    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public void sendView(String screenName) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
