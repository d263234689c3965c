// Stand-in for the BugSense SDK's BugSenseHandler, which no registry serves: crash reporting is not
// installed and events are dropped; nothing is sent anywhere.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void sendEvent(String event) {
    }
}
