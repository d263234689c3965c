/*
 * Shows one user's profile photos in a swipeable pager, with one fragment per photo. onCreate
 * reads the user id and an optional initial photo URL from the intent extras, and loadUserPhotos
 * then fetches the profile. The pager, adapter and page indicator are built only when that result
 * arrives, so mPager, mAdapter and user stay null until then. Each page change updates the action
 * bar title and resets zoom on the selected page. The overflow menu opens AppMenuActivity for a
 * result, and choosing its first entry asks the current page's fragment to save its photo.
 */
package ru.ralvavio.iam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfilePhoto;
import ru.ralvavio.iam.widget.RalvaVioCirclePageIndicator;

public class OneUserPhotosActivity extends IamActivity {

	@Override
	protected boolean actionBarNotifications() {
		return true;
	}

	private static final String EXTRA_USER_ID = "userId";
	private static final String EXTRA_INITIAL_PHOTO = "EXTRA_INITIAL_PHOTO";

	/**
	 * Builds the extras an intent to this activity must carry; onCreate reads them back under the
	 * same keys. initialPhoto is matched against photo URLs, so it must be a photo URL to take
	 * effect.
	 */
	public static Bundle getIntentExtras(String userId, String initialPhoto) {
		Bundle res = new Bundle();
		res.putString(EXTRA_USER_ID, userId);
		res.putString(EXTRA_INITIAL_PHOTO, initialPhoto);
		return res;
	}

	private ViewPager mPager;
	private MyAdapter mAdapter;
	private RalvaVioCirclePageIndicator mIndicator;
	private int mScrollState;
	@InjectView(R.id.ivBackground)
	private ImageView ivBackground;

	private UserProfilePhoto[] photos;

	private String initicalPhoto;
	private User user;
	@Inject
	private Api api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState hands no saved state to the superclass, so
		// the pager is always rebuilt from the network load rather than from restored fragments.
		super.onCreate(null);
		setContentView(R.layout.one_user_photos_activity);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		// Without an intent, loadUserPhotos(null) makes no request and the screen stays empty.
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			initicalPhoto = extras.getString(EXTRA_INITIAL_PHOTO);
			loadUserPhotos(extras.getString(EXTRA_USER_ID));
		} else
			loadUserPhotos(null);
	}

	private void loadUserPhotos(String userId) {
		// A null user id skips the request entirely, so no pager is ever set up.
		if (userId != null)
			api.getUserProfile(userId, new ApiCallbackWithCodesProcessing<User>(this) {

				@Override
				public void callback(ApiResult<User> result) {
					// A null result leaves user null, which also keeps the overflow menu from
					// opening AppMenuActivity.
					if (result.result != null) {
						user = result.result;
						ImageHelper.setBlurBackground(UserHelper.getAvatarUrl(user), ivBackground);
						// A missing photo array becomes an empty one, so the adapter's getCount
						// returns 0 instead of failing.
						photos = result.result.photos != null ? result.result.photos : new UserProfilePhoto[0];

						mPager = (ViewPager) findViewById(R.id.pager);
						// Converts a 10 dp gap between pages to pixels; for example, density 2.0
						// gives 20 px.
						mPager.setPageMargin((int) (10 * getResources().getDisplayMetrics().density));
						mAdapter = new MyAdapter(getSupportFragmentManager(), photos);
						mPager.setAdapter(mAdapter);
						// Bind the indicator to the pager
						mIndicator = (RalvaVioCirclePageIndicator) findViewById(R.id.indicator);
						// The indicator starts hidden in the idle state, so the first scroll's
						// state change is what reveals it.
						mScrollState = ViewPager.SCROLL_STATE_IDLE;
						mIndicator.setVisibility(View.GONE);
						mIndicator.setViewPager(mPager);
						// Collects photo URLs in pager order and looks up the initial one. With
						// URLs [a, b, c] and initial b, the index is 1 and the pager opens on the
						// second page. A URL that is not found gives -1, and the pager stays on
						// page 0.
						if (initicalPhoto != null) {
							List<String> list = new ArrayList<String>();
							for (int i = 0; i < photos.length; i++)
								list.add(photos[i].url);

							int index = list.indexOf(initicalPhoto);
							if (index >= 0)
								mIndicator.setCurrentItem(index);
						}

						// Sets the title for the starting page here, because the listener only
						// fires on later page changes.
						updateWindowTitle();
						mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageSelected(int position) {
								updateWindowTitle();
								// The fragment may be missing from the cache or already collected;
								// in that case no reset happens.
								OneUserPhotosFragment fragement = mAdapter.getCachedFragment(position);
								if (fragement != null)
									fragement.resetScale();
							}

							@Override
							public void onPageScrolled(int arg0, float arg1, int arg2) {

							}

							public void onPageScrollStateChanged(final int state) {
								if (mScrollState != state) {
									mScrollState = state;

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
										// Alpha goes to 1 while dragging or settling and to 0 when
										// idle. Visibility changes only when the animation ends,
										// so the fade-out is seen before GONE. The end listener
										// reads mScrollState at that moment, so the latest state
										// decides the final visibility.
										mIndicator.animate().alpha(mScrollState == ViewPager.SCROLL_STATE_IDLE ? 0 : 1)
												.setDuration(shortAnimTime).setListener(new AnimatorListenerAdapter() {
													@Override
													public void onAnimationEnd(Animator animation) {
														mIndicator.setVisibility(mScrollState == ViewPager.SCROLL_STATE_IDLE ? View.GONE
																: View.VISIBLE);
													}
												});
									} else {
										// Before Honeycomb the indicator appears and disappears
										// without animation.
										mIndicator.setVisibility(mScrollState == ViewPager.SCROLL_STATE_IDLE ? View.GONE : View.VISIBLE);
									}

								}

							}
						});
					}
				}
			});
	}

	/**
	 * Creates one photo fragment per position on demand. It remembers weak references to recently
	 * created fragments by position, so the activity can reach the live fragment for zoom reset
	 * and saving.
	 */
	public class MyAdapter extends FragmentStatePagerAdapter {
		private UserProfilePhoto[] mPhotos;
		/**
		 * The LruCache holds at most 10 positions. Weak references keep the cache from holding
		 * destroyed fragments alive.
		 */
		private LruCache<Integer, WeakReference<OneUserPhotosFragment>> mItems = new LruCache<Integer, WeakReference<OneUserPhotosFragment>>(10);

		public MyAdapter(FragmentManager fm, UserProfilePhoto[] photos) {
			super(fm);
			mPhotos = photos;
		}

		@Override
		public int getCount() {
			return mPhotos.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Reads user.id, which is set because the adapter is only created after user is
			// assigned.
			OneUserPhotosFragment fragment = OneUserPhotosFragment.newInstance(mPhotos[position], user.id);
			mItems.put(position, new WeakReference<OneUserPhotosFragment>(fragment));
			return fragment;
		}

		public OneUserPhotosFragment getCachedFragment(int position) {
			WeakReference<OneUserPhotosFragment> reference = mItems.get(position);
			return reference == null ? null : reference.get();

		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Numbers pages from 1; for example, position 0 of 5 photos formats the counter with 1
			// and 5.
			return getString(R.string.one_user_photos_label_with_counter, position + 1, photos.length);
		}
	}

	private void updateWindowTitle() {
		CharSequence title = mAdapter.getPageTitle(mPager.getCurrentItem());
		ab.setTitle(title);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private static final int APP_MENU_DIALOG = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Uses APP_MENU_DIALOG as both group and item id, and the same value later serves as the
		// request code.
		menu.add(APP_MENU_DIALOG, APP_MENU_DIALOG, 1, R.string.ab_hint_menu)
				.setIcon(R.drawable.ab_icon_more)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case APP_MENU_DIALOG:
			ArrayList<AppMenuItem> items = new ArrayList<AppMenuItem>();
			// The menu opens only after the profile has loaded. It offers a single save entry, so
			// a returned index of 0 means save.
			if (user != null) {
				items.add(new AppMenuItem(R.string.gallery_save_photo));
				Intent intent = new Intent(this, AppMenuActivity.class);
				intent.putExtra("items", items);
				startActivityForResult(intent, APP_MENU_DIALOG);
			}
			break;
		// Up/home closes the activity.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		// Reports every item as handled, including unknown ones.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == APP_MENU_DIALOG && resultCode == RESULT_OK) {
			int item = data.getExtras().getInt("item");
			switch (item) {
			case 0:
				if (mPager == null || mAdapter == null)
					break;
				// Posts the lookup to the pager's message queue, so it runs after this callback
				// returns.
				mPager.post(new Runnable() {

					@Override
					public void run() {

						// If the current page's fragment is not cached, nothing is saved and no
						// message is shown.
						OneUserPhotosFragment fragment = mAdapter.getCachedFragment(mPager.getCurrentItem());
						if (fragment != null)
							fragment.savePhoto();
					}
				});

				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
