/*
 * Handles push-messaging callbacks for the app. On registration it stores the new id in Prefs,
 * marks it as not yet sent, and asks ServerApi to upload it once a client_id exists, setting the
 * flag when the upload succeeds. An incoming message's "message" extra is handed to Api only after
 * the app is initialized and a client_id is stored. Errors are only logged.
 */
package ru.ralvavio.iam;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.inject.Injector;

import roboguice.RoboGuice;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] {"YOUR_GCM_SENDER_ID"};
	}

	@Override
	protected void onError(Context context, String errorId) {
		LogHelper.i("c2dm", "registration error = " + errorId);
		if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
			LogHelper.d("c2dm", "SERVICE_NOT_AVAILABLE");
		}
	}

	@Override
	protected void onMessage(Context context,Intent intent) {
		String pushMessage = intent.getExtras().getString("message");
		LogHelper.i("server", "GCM message = " + pushMessage);
		// The Api instance comes from the injector of the application context, not the service
		// context passed in.
		Injector injector = RoboGuice.getInjector(App.getContext());
		final Api api = injector.getInstance(Api.class);
		// Messages that arrive before the app is initialized or before a client_id is saved are
		// logged and then dropped.
		if (App.appInitialized() && Prefs.containsKey("client_id"))
			api.proccessPushMessage(pushMessage);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		LogHelper.i("c2dm", "registration = " + registrationId);
		Prefs.addStringProperty("C2DM_REGISTRATION_ID", registrationId);
		// The flag is reset before any upload, so a skipped or failed upload still records that
		// this id has not reached the server.
		Prefs.addBooleanProperty("C2DM_REGISTRATION_ID_SENT_TO_SERVER", false);

		Injector injector = RoboGuice.getInjector(context);
		final ServerApi serverApi = injector.getInstance(ServerApi.class);
		// The id is stored before this call, which takes no id argument. Without a client_id no
		// upload is attempted and the flag stays false.
		if (Prefs.containsKey("client_id")) {
			serverApi.sendC2dmRegistrationIdToServer(new ServerApiCallback<Boolean>() {

				@Override
				public void callback(ServerApiResult<Boolean> result) {
					// Only a non-null result counts as success. Otherwise the flag stays false.
					if (result.result != null) {
						Prefs.addBooleanProperty("C2DM_REGISTRATION_ID_SENT_TO_SERVER", true);
						LogHelper.i("c2dm", "registration id sent to server");
					}
				}
			});
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}
}
