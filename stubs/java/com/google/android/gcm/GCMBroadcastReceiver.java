// Stand-in for the GCM client helper library's GCMBroadcastReceiver (declared in the manifest),
// which no registry serves: passes a RECEIVE or REGISTRATION broadcast on to the app's
// GCMIntentService, so a message sent as such a broadcast reaches onMessage.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMRegistrar.startIntentService(context, intent);
    }
}
