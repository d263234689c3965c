/*
 * Presents the gift catalog as swipeable pages, one per group name fetched from Api. Each page is
 * a GiftChooserFragment that loads its group's gifts into a grid. Tapping a gift starts
 * GiftSendActivity through the hosting activity. When that screen returns RESULT_OK, the activity
 * marks the gift as presented, passes the result data on to its own caller and finishes. Finishing
 * without a presented gift logs a discard event with the genders of both profiles.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.GiftsChooserAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.UserMyProfileResult;
import ru.ralvavio.iam.dbmodels.GiftCatalogModel;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.widget.RalvaVioTitlePageIndicator;

public class GiftChooserActivity extends IamActivity{

	@InjectView(R.id.pager)
	private ViewPager mPager;
	@InjectView(R.id.indicator)
	private RalvaVioTitlePageIndicator mIndicator;
	
	@Inject
	private Api api;
	
	private String userId;
	/**
	 * Passed unchanged through each page fragment into GiftSendActivity.
	 */
	private boolean dontSendMessage;
	private boolean fromChat;
	/**
	 * Set only in onActivityResult. finish() reads it to decide whether to log a discard.
	 */
	private boolean giftPresented;
	
	/**
	 * Shared with MyFragmentAdapter: its size is the page count and each entry is both the page
	 * title and the group passed to that page.
	 */
	private List<String> mGroups = new ArrayList<String>();
	
	public static final String PARAM_USER_ID = "PARAM_USER_ID";
	public static final String PARAM_DONT_SEND_MESSAGE = "PARAM_DONT_SEND_MESSAGE";
	public static final String PARAM_FROM_CHAT = "PARAM_FROM_CHAT";
	
	private MyFragmentAdapter mAdapter;
	
	/**
	 * Builds the extras onCreate reads. PARAM_DONT_SEND_MESSAGE is always false here, so callers
	 * using this helper keep message sending enabled.
	 */
	public static Bundle getIntentBundle (String userId, boolean fromChat) {
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_USER_ID, userId);
		bundle.putBoolean(PARAM_DONT_SEND_MESSAGE, false);
		bundle.putBoolean(PARAM_FROM_CHAT, fromChat);
		return bundle;
	}
	
	@Override
	protected boolean actionBarNotifications() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_chooser_activity);
		
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		
		// The loading state stays until the loadGroups callback runs, whether the request succeeds
		// or fails.
		LayoutHelper.hideContentShowLoading(this);
		userId = getIntent().getStringExtra(PARAM_USER_ID);
		dontSendMessage = getIntent().getBooleanExtra(PARAM_DONT_SEND_MESSAGE, false);
		fromChat = getIntent().getBooleanExtra(PARAM_FROM_CHAT, false);
		ImageHelper.setBlurBackgroundWithUser(userId, (ImageView) findViewById(R.id.ivBackground), null);
		mIndicator.setTypeface(FontsHelper.robotoBold());
		// The adapter is attached before loadGroups, so the callback's notifyDataSetChanged has a
		// target. The pager starts with zero pages.
		mAdapter = new MyFragmentAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		
		loadGroups();		
	}
	
	/**
	 * On success, replaces the group list and refreshes the pager. On a null result the old list
	 * is kept, which on first load means an empty pager. Content is shown in either case.
	 */
	private void loadGroups() {
		api.getGiftsGroups(new ApiCallbackWithCodesProcessing<List<String>>(this) {

			@Override
			public void callback(ApiResult<List<String>> result) {
				super.callback(result);
				if (result.result != null) {
					mGroups.clear();
					mGroups.addAll(result.result);
					mAdapter.notifyDataSetChanged();
				}
				LayoutHelper.removeLoadingShowContent(GiftChooserActivity.this);
			}
		});
	}
	
	/**
	 * The discard event is sent from an async callback. super.finish() runs at once without
	 * waiting for it.
	 */
	@Override
	public void finish() {
		if (!giftPresented) {
			api.getUserProfileWithMyProfile(userId, false, new ApiCallback<UserMyProfileResult>() {
				
				@Override
				public void callback(ApiResult<UserMyProfileResult> result) {
					if (result.result != null) {
						FlurryAgent.logEvent("Gift - present discard", 
								AppUtils.getFlurryMap("Gender who present a gift", AppUtils.getFlurryGender(result.result.profile), 
										"Gender who choosed", AppUtils.getFlurryGender(result.result.user)));
					}
				}
			});
		}
        super.finish();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, for example the user closing GiftSendActivity, leaves the chooser
		// open. The request code is not checked.
		if (resultCode == RESULT_OK) {
			giftPresented = true;
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * A state-saving pager adapter, so pages can be destroyed and rebuilt through getItem.
	 * Positions must stay below mGroups.size().
	 */
	private class MyFragmentAdapter extends FragmentStatePagerAdapter{

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Every page gets the same user and flags. Only the group name differs.
			Fragment f = GiftChooserFragment.newInstance(userId, mGroups.get(position), dontSendMessage, fromChat);
			return f;
		}
		@Override
		public int getCount() {
			return mGroups.size();
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return mGroups.get(position);
		}
		
	}
	
	/**
	 * One page of gifts for a single group. It reads its arguments in onActivityCreated, loads the
	 * gifts asynchronously, and starts the send screen on a tap.
	 */
	public static class GiftChooserFragment extends RoboSherlockFragment {

		@Inject
		private Api api;
		
		@InjectView(R.id.mainContentContainer)
		private GridView gridView;
		private List<GiftCatalogModel> mItems = new ArrayList<GiftCatalogModel>();

		private String giftsGroup;

		private BaseAdapter mAdapter;

		private String userId;
		private boolean dontSendMessage;
		private boolean fromChat;
		
		public static final String PARAMS_GIFTS_GROUP = "PARAMS_GIFTS_GROUP";
		/**
		 * Same key string as the activity's PARAM_USER_ID.
		 */
		public static final String PARAM_USER_ID = "PARAM_USER_ID";

		public static GiftChooserFragment newInstance (String userId, String giftsGroup, boolean dontSendMessage, boolean fromChat) {
			GiftChooserFragment f = new GiftChooserFragment();
			Bundle b = new Bundle();
			b.putString(PARAM_USER_ID, userId);
			b.putString(PARAMS_GIFTS_GROUP, giftsGroup);
			// The dontSendMessage key is borrowed from GiftSendActivity. PARAM_FROM_CHAT below
			// resolves to the enclosing activity's constant. onActivityCreated reads the same
			// keys.
			b.putBoolean(GiftSendActivity.PARAM_DONT_SEND_MESSAGE, dontSendMessage);
			b.putBoolean(PARAM_FROM_CHAT, fromChat);
			f.setArguments(b);
			return f;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.gift_shooser_fragment, container, false);
			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// The loading state lasts until the loadGifts callback.
			LayoutHelper.hideContentShowLoading(getView());
			userId = getArguments().getString(PARAM_USER_ID);
			giftsGroup = getArguments().getString(PARAMS_GIFTS_GROUP);
			dontSendMessage = getArguments().getBoolean(GiftSendActivity.PARAM_DONT_SEND_MESSAGE);
			fromChat = getArguments().getBoolean(PARAM_FROM_CHAT);
			mAdapter = new GiftsChooserAdapter(getActivity(), mItems);
			gridView.setAdapter(mAdapter);
			
			// The request is async, so the click listener set next is in place before any data
			// arrives.
			loadGifts();
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Ignores taps that arrive after the fragment is detached.
					if (getActivity() != null) {
						FlurryAgent.logEvent("Gift - choose gift", AppUtils.getFlurryMap("Gift", giftsGroup));
						if (fromChat)
							FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Gift", giftsGroup));
						GiftCatalogModel item = (GiftCatalogModel) gridView.getItemAtPosition(position);
						EasyTracker.getTracker().sendEvent("Gift", giftsGroup, item.url, null);
						Intent intent = new Intent(getActivity(), GiftSendActivity.class);
						intent.putExtras(GiftSendActivity.getIntentBundle(userId, item.id, dontSendMessage));
						// Started from the activity rather than the fragment, so the result
						// reaches GiftChooserActivity.onActivityResult with request code 1.
						getActivity().startActivityForResult(intent, 1);
					}
				}
			});
		}
	
		/**
		 * Replaces mItems in place, since the grid adapter holds that same list, and then
		 * refreshes the grid. A null result keeps the current items.
		 */
		private void loadGifts() {
			api.getGiftsInGroup(giftsGroup, new ApiCallbackWithCodesProcessing<List<GiftCatalogModel>>(this) {

				@Override
				public void callback(ApiResult<List<GiftCatalogModel>> result) {
					super.callback(result);
					if (result.result != null) {
						mItems.clear();
						mItems.addAll(result.result);
						mAdapter.notifyDataSetChanged();
					}
					// The view can be gone if the response arrives after the page was destroyed by
					// the pager.
					if (getView() != null) {
						LayoutHelper.removeLoadingShowContent(getView());
					}
				}
			});
		}
		
	}
}
