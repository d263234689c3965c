/*
 * Map-screen counterpart of IamActivity, built on the Sherlock map activity and so outside
 * RoboGuice activity injection. It fixes a light, non-dialog theme and pulls the Api from the
 * application injector by hand. onStart opens Google Analytics and Flurry sessions and sends the
 * profile's gender and age to Flurry; onStop closes them without any timing report. The instance
 * is registered with the default EventBus from onCreate to onDestroy, so the two message handlers
 * can refresh the action-bar badge.
 */
package ru.ralvavio.iam;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Injector;

import de.greenrobot.event.EventBus;

import roboguice.RoboGuice;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.MessagesReadEvent;
import ru.ralvavio.iam.helpers.ActionBarHelper;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.models.Profile;

public abstract class IamMapActivity extends SherlockMapActivity {

	private Api										api;

	protected ActionBar								ab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no theme hook here; every map screen gets the light, non-dialog theme.
		setTheme(ThemeHelper.getThemeResId(false, false));

		Application app = this.getApplication();
		Injector injector = RoboGuice.getBaseApplicationInjector(app);
		// Fetched from the base application injector because this class is not a RoboGuice
		// activity, so an @Inject field would stay empty.
		api = injector.getInstance(Api.class);

		ab = getSupportActionBar();
		if (actionBarNotifications()) ActionBarHelper.updateActionBar(ab, null);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (trackPageViews()) {
			EasyTracker.getInstance().activityStart(this);
			FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
			api.getMyProfile(new ApiCallback<Profile>() {
				@Override
				public void callback(ApiResult<Profile> result) {
					if (result.result != null) {
						byte gender = -1;
						// Same mapping as IamActivity: null sex gives -1, 0 gives 0 and anything
						// else gives 1.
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
			EasyTracker.getInstance().activityStop(this);
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onResume() {
		App.setInForeground(true);
		super.onResume();

		// No screen is excluded here. Any map screen resumed before initialization launches the
		// top activity, or the splash screen if none is recorded.
		if (!App.appInitialized()) {
			Intent intent = new Intent(App.getContext(), (TopActivity.topActivity != null) ? TopActivity.topActivity : SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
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
	 * An arrival passes a null count, while a read event passes the event's newMessagesCount.
	 */
	public void onEventMainThread(MessagesArrivedEvent event) {
		ActionBarHelper.updateActionBar(ab, null);
	}

	public void onEventMainThread(MessagesReadEvent event) {
		ActionBarHelper.updateActionBar(ab, event.newMessagesCount);
	}
}
