// Stand-in for the Google Analytics v2 SDK's EasyTracker, which no registry serves. It is itself
// the Tracker that getTracker() returns, so callers may hold it as either type; nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public void dispatch() {
    }
}
