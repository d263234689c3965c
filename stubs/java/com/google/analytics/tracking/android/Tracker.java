// Stand-in for the Google Analytics v2 SDK's Tracker, which no registry serves: hits are accepted
// and dropped; nothing is sent anywhere.
package com.google.analytics.tracking.android;

public class Tracker {

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void setCustomDimension(int index, String value) {
    }

    public void trackTiming(String category, long intervalInMilliseconds, String name, String label) {
    }
}
