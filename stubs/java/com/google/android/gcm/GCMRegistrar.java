// Stand-in for the GCM client helper library's GCMRegistrar, which no registry serves. There is no
// GCM server to ask: register() makes a registration id itself and starts the app's
// <package>.GCMIntentService with a REGISTRATION intent carrying it, as GCM's reply would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        startIntentService(context, intent);
    }

    /** Hands a GCM intent to the app's service, which the GCM helper names <package>.GCMIntentService. */
    static void startIntentService(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }

    /** The stored registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
    }
}
