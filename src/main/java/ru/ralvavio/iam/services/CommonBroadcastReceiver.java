/*
 * Reacts to two system broadcasts: after boot it starts GPSLoggerService, and on a connectivity
 * change it compares the network state saved in preferences with the current one. Only a change
 * from offline to online, with the app initialized and a client id stored, makes it send pending
 * messages and download message media through the injected Api.
 */
package ru.ralvavio.iam.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.inject.Injector;

import roboguice.RoboGuice;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.serverapi.ServerHelper;

public class CommonBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent startServiceIntent = new Intent(context, GPSLoggerService.class);
            context.startService(startServiceIntent);
        }
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean lastState = Prefs.getBooleanProperty("PREFS_LAST_CONNECTION_STATE");
            boolean state = ServerHelper.hasNetworkConnection();
            // The new state is saved before the check, so the next broadcast compares against it.
            // Saved false and now true triggers the sync; a repeated online broadcast (true, true)
            // does nothing.
            Prefs.addBooleanProperty("PREFS_LAST_CONNECTION_STATE", state);

            if (! lastState && state) {
                // now we have connection
                LogHelper.i("api", "has connection");

                // The Api comes from the RoboGuice injector and is fetched only once the app and a
                // client id are ready.
                if (App.appInitialized() && Prefs.containsKey("client_id")) {
                    Injector i = RoboGuice.getInjector(App.getContext());
                    Api api = i.getInstance(Api.class);
                    // Passing null means nothing here waits on the send result.
                    api.sendMessages(null);
                    api.downloadMessagesMediaFiles();
                }
            }
        }
    }
}
