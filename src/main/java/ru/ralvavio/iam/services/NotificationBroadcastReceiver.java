/*
 * Handles the broadcast sent when a feed-like notification is dismissed, passing the entity id
 * extra to Notifications.feedLikeNotificationDone.
 */
package ru.ralvavio.iam.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Notifications;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "-TAG-" + NotificationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Any other action is ignored.
        if (action.equals("ru.ralvavio.iam.BROADCAST_ACTION_FEED_LIKE_NOTIFICATION_DISMISSED")) {
            // notification is dismissed by user

            String id = intent.getStringExtra("BROADCAST_EXTRA_ENTITY_ID");
            LogHelper.i(TAG, "dismiss notification broadcast mid = " + id);

            // getStringExtra returns null when the extra is absent, and that null is passed on
            // unchanged.
            Notifications.feedLikeNotificationDone(id);
        }
    }
}
