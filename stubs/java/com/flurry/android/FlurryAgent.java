// Stand-in for the Flurry Analytics SDK's FlurryAgent, which no registry serves: sessions, events
// and user properties are accepted and dropped; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogLevel(int level) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setGender(byte gender) {
    }

    public static void setAge(int age) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
