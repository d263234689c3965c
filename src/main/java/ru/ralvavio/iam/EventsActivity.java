/*
 * Shows the events feed in a swipeable pager with a title indicator: one events page, plus a
 * circles page when the profile is activated. The adapter fixes the pages once, when it is built,
 * from the profile_is_activated preference. The current profile loads asynchronously, and when it
 * arrives an "All-Event" analytics event is logged. Later page changes log "All-Event" or
 * "Circle-Event" with gender and age.
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ShowcaseHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.RalvaVioTitlePageIndicator;

public class EventsActivity extends IamActivity {
	private static final String TAG = "-TAG- " + EventsActivity.class.getName();

	@Inject
	private Api api;

	private MyAdapter mAdapter;
	private ViewPager mPager;
	private RalvaVioTitlePageIndicator mIndicator;
	private Profile profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.events_activity);

		ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		// The walkthrough for this screen is shown only while the showcase3 preference key is
		// absent.
		if (!Prefs.containsKey("showcase3"))
		{
			ShowcaseHelper mShowcase = new ShowcaseHelper(EventsActivity.this, 3);
			mShowcase.show();
		}

		mPager = (ViewPager) findViewById(R.id.pager);
		// Keeps one page on each side of the current one; with at most two pages, both stay
		// loaded.
		mPager.setOffscreenPageLimit(1);
		mIndicator = (RalvaVioTitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setTypeface(FontsHelper.robotoBold());

		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);

		mIndicator.setViewPager(mPager);

		api.getMyProfile(new ApiCallback<Profile>() {
			@Override
			public void callback(ApiResult<Profile> apiResult) {
				if (apiResult.result != null) {
					profile = apiResult.result;
					FlurryAgent.logEvent("All-Event", AppUtils.getFlurryMap(
							"Gender", AppUtils.getFlurryGender(profile),
							"Age", String.valueOf(AgeHelper.getAge(profile))
					));
				}
			}
		});

		// The listener is set on the indicator, which is attached to the pager above. Until the
		// profile callback stores profile, page changes log nothing.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}
			@Override
			public void onPageSelected(int position) {
				if (profile != null) {
					// Position 0 is always the all-events page; position 1 exists only when the
					// circles page was added.
					FlurryAgent.logEvent(position == 0 ? "All-Event" : "Circle-Event", AppUtils.getFlurryMap(
							"Gender", AppUtils.getFlurryGender(profile),
							"Age", String.valueOf(AgeHelper.getAge(profile))
					));
				}
			}
			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no menu items; the up button is handled in onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			// The home/up button simply closes this activity.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean actionBarNotifications(){
		return true;
	}

	public class MyAdapter extends FragmentStatePagerAdapter {
		/**
		 * fragments and names are parallel lists built once in the constructor. getCount uses
		 * fragments and getPageTitle uses names, so both must always have the same length.
		 */
		private final List<Fragment> fragments = new ArrayList<Fragment>();
		private final List<String> names;

		public MyAdapter(FragmentManager fm) {
			super(fm);
			// The preference is read only here, so a change shows only when the adapter is
			// rebuilt. The instance created with false is paired with the events title, and the
			// one created with true with the circles title.
			if (!Prefs.getBooleanProperty("profile_is_activated")) {
				fragments.add(EventsFragment.newInstance(false));
				names = Arrays.asList(EventsActivity.this.getString(R.string.ab_title_events));
			} else {
				fragments.add(EventsFragment.newInstance(false));
				fragments.add(EventsFragment.newInstance(true));
				names = Arrays.asList(EventsActivity.this.getString(R.string.ab_title_events),
									  EventsActivity.this.getString(R.string.events_circles));
			}
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return names.get(position);
		}
	}
}
