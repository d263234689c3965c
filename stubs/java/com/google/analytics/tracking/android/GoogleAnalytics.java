// Stand-in for the Google Analytics v2 SDK's GoogleAnalytics, which no registry serves: hands out
// one default Tracker that sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Tracker mDefaultTracker = new Tracker();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Tracker getDefaultTracker() {
        return mDefaultTracker;
    }
}
