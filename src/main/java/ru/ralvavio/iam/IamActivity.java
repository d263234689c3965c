/*
 * Base screen that applies a theme chosen by overridable flags, then wires analytics, the
 * action-bar message badge and EventBus listeners into the activity lifecycle. onStart opens
 * Google Analytics and Flurry sessions and sends Flurry the profile's gender and age. onStop
 * closes those sessions and reports the whole seconds since onStart. The instance is registered
 * with the default EventBus from onCreate to onDestroy, so the onEventMainThread handlers fire
 * only in between. Subclasses steer all of this through the protected boolean hooks and the two
 * change callbacks.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.util.List;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.MessagesReadEvent;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.ActionBarHelper;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class IamActivity extends RoboSherlockFragmentActivity {

	private Long										startTime;

	@Inject
	private Api											api;

	private GoogleAnalytics									myInstance;

	private Tracker											defaultGATracker;

	protected ActionBar									ab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting the theme here, before a subclass inflates its layout, lets the chosen theme
		// style those views.
		if (canSetThemeProgrammatically()) {
			this.setTheme(ThemeHelper.getThemeResId(this.hasDarkTheme(), this.hasDialogTheme()));
		}
		DialogHelper.removeDialogs(getSupportFragmentManager());

		myInstance = GoogleAnalytics.getInstance(this.getApplicationContext());
		defaultGATracker = myInstance.getDefaultTracker();

		ab = getSupportActionBar();
		if (actionBarNotifications() && ab != null) ActionBarHelper.updateActionBar(ab, null);
		EventBus.getDefault().register(this);
	}

	protected boolean canSetThemeProgrammatically() {
		return true;
	}

	protected boolean hasDarkTheme() {
		return false;
	}

	protected boolean hasDialogTheme() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (trackPageViews()) {
			// Whole seconds: started at 1000.9 s and stopped at 1003.2 s gives 1003 - 1000 = 3.
			startTime = System.currentTimeMillis() / 1000;
			EasyTracker.getInstance().activityStart(this);
			FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
			api.getMyProfile(new ApiCallback<Profile>() {
				@Override
				public void callback(ApiResult<Profile> result) {
					if (result.result != null) {
						byte gender = -1;
						// Null sex maps to -1, 0 stays 0 and any other value becomes 1. setGender
						// is called in all three cases, but age is set only when a birthday is
						// known.
						if (result.result.sex != null) gender = (byte) ((result.result.sex == 0) ? 0 : 1);
						FlurryAgent.setGender(gender);
						if (result.result.birthday != null) FlurryAgent.setAge(AgeHelper.getAge(result.result.birthday));
					}
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (trackPageViews()) {
			// Requires trackPageViews to have returned true in the matching onStart, because
			// startTime is assigned only there.
			Long resTime = System.currentTimeMillis() / 1000 - startTime;
			defaultGATracker.trackTiming("Activity loading", resTime, (String) getTitle(), "");
			EasyTracker.getInstance().activityStop(this);
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onResume() {
		// The flag is raised before super.onResume and lowered before super.onPause, so it
		// brackets the visible period.
		App.setInForeground(true);
		super.onResume();
		// The entry and error screens are excluded so they are not redirected while the app is
		// uninitialized. Other screens open the recorded top activity class, or the splash screen
		// if there is none. CLEAR_TOP with SINGLE_TOP drops the screens above it in the task.
		if (!App.appInitialized() && !(this instanceof TopActivity) && !(this instanceof SplashActivity) && !(this instanceof ErrorActivity)) {
			Intent intent = new Intent(App.getContext(), (TopActivity.topActivity != null) ? TopActivity.topActivity : SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the home (up) button is handled, by closing this screen; other items return false
		// without consulting the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				handled = true;
				break;

		}
		return handled;
	}

	@Override
	protected void onPause() {
		App.setInForeground(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	protected boolean trackPageViews() {
		return true;
	}

	protected boolean actionBarNotifications() {
		return true;
	}

	/**
	 * EventBus delivers these handlers on the main thread, so the action bar can be touched
	 * directly. An arrival passes a null count, while a read event passes its newMessagesCount.
	 */
	public void onEventMainThread(MessagesArrivedEvent event) {
		if (actionBarNotifications() && ab != null) ActionBarHelper.updateActionBar(ab, null);
	}

	public void onEventMainThread(MessagesReadEvent event) {
		if (actionBarNotifications() && ab != null) ActionBarHelper.updateActionBar(ab, event.newMessagesCount);
	}

	public void onEventMainThread(MyProfileChangedEvent event) {
		onMyProfileChanged(event.profile);
	}

	public void onEventMainThread(UsersChangedEvent event) {
		onUsersChanged(event.users);
	}

	protected void onUsersChanged(List<User> changedUsers) {
		// override to override default behavior
	}

	protected void onMyProfileChanged(Profile newProfile) {
		// override to override default behavior
	}

}
