/*
 * Lighter base for dialog-style screens, built on the non-Sherlock Robo fragment activity. It
 * applies the theme from the same three hooks and opens and closes Google Analytics and Flurry
 * sessions around onStart and onStop. It reports the seconds between those two calls as a timing
 * and toggles the app's foreground flag in onResume and onPause. Unlike IamActivity, it fetches no
 * profile for Flurry, keeps no action-bar badge and does not redirect when the app is
 * uninitialized.
 */
package ru.ralvavio.iam;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;

import roboguice.activity.RoboFragmentActivity;

import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class IamDialogActivity extends RoboFragmentActivity {

	/**
	 * Epoch seconds from onStart; onStop needs this value, so trackPageViews must return true in
	 * both calls.
	 */
	private Long									startTime;

	private GoogleAnalytics							myInstance;

	private Tracker							defaultGATracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (canSetThemeProgrammatically()) {
			this.setTheme(ThemeHelper.getThemeResId(this.hasDarkTheme(), this.hasDialogTheme()));
		}
		DialogHelper.removeDialogs(getSupportFragmentManager());

		myInstance = GoogleAnalytics.getInstance(this.getApplicationContext());
		defaultGATracker = myInstance.getDefaultTracker();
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
			startTime = System.currentTimeMillis() / 1000;
			com.google.analytics.tracking.android.EasyTracker.getInstance().activityStart(this);
			FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (trackPageViews()) {
			// For example, starting at 50 s and stopping at 62 s gives a timing of 12, labelled
			// with the window title.
			Long resTime = System.currentTimeMillis() / 1000 - startTime;
			defaultGATracker.trackTiming("Activity loading", resTime, (String) getTitle(), "");
			com.google.analytics.tracking.android.EasyTracker.getInstance().activityStop(this);
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onResume() {
		App.setInForeground(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		App.setInForeground(false);
		super.onPause();
	}

	protected boolean trackPageViews() {
		return true;
	}

	public void onEventMainThread(MyProfileChangedEvent event) {
		onMyProfileChanged(event.profile);
	}

	public void onEventMainThread(UsersChangedEvent event) {
		// Both handlers only forward the event payload to the overridable hooks below, which do
		// nothing by default.
		onUsersChanged(event.users);
	}

	protected void onUsersChanged(List<User> changedUsers) {
		// override to override default behavior
	}

	protected void onMyProfileChanged(Profile newProfile) {
		// override to override default behavior
	}

}
