/*
 * Push notification settings screen made of three checkbox rows in the shared prefs layout, each
 * tied by PrefsLayoutHelper to its own preference key.
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.ralvavio.iam.helpers.PrefsLayoutHelper;

/**
 * Push notifications screen
 */

public class PrefsNotificationsActivity extends IamDarkActivity {

	@Override
	protected boolean actionBarNotifications() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_activity);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		buildUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The key strings PREFS_NOTIFICATIONS, PREFS_NOTIFICATIONS_VIBRO and PREFS_NOTIFICATIONS_SOUND
	 * must match the keys the settings are read under elsewhere; renaming one here separates the
	 * checkbox from its stored value.
	 */
	private void buildUI() {
		ViewGroup root = (ViewGroup) findViewById(R.id.prefsContainer);
		LayoutInflater inflater = getLayoutInflater();

		// notifications
		PrefsLayoutHelper.addItemWithCheckbox(this, inflater, root, R.string.prefs_notifications, getString(R.string.prefs_receive_notifications), "PREFS_NOTIFICATIONS");

		// notifications vibro
		PrefsLayoutHelper.addItemWithCheckbox(this, inflater, root, R.string.prefs_notifications_vibro, null, "PREFS_NOTIFICATIONS_VIBRO");

		// notifications sound
		PrefsLayoutHelper.addItemWithCheckbox(this, inflater, root, R.string.prefs_notifications_sound, null, "PREFS_NOTIFICATIONS_SOUND");

	}

}
