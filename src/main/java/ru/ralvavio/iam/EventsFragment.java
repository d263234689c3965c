/*
 * Shows a paginated feed of FeedItem entries in a pull-to-refresh list, either the full feed or a
 * circles-only feed chosen by a fragment argument. On activity creation it seeds the feed radius
 * preferences. It then builds the adapter at once, or first fetches the user's profile so it can
 * add an avatar header and pass the profile and interests to the adapter. loadItems asks the
 * server or the local database for the current page and advances the page counter.
 * loadMoreItemsInternal merges each response, attaches or detaches the loading footer and re-arms
 * the scroll-to-bottom trigger. Results from child screens and EventBus events either reload the
 * list or patch the users inside it.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.EventsAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class EventsFragment extends RoboSherlockFragment {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ADD_WALL_MESSAGE = 2;
	private static final int EDIT_ACTIONS = 3;
	private static final int EDIT_FILTER = 4;
	private static final String EXTRA_IN_CIRCLES = "EXTRA_IN_CIRCLES";
	private static final String TAG = "-TAG- " + EventsFragment.class.getName();
	/**
	 * Stores the circles flag in the fragment arguments, where onActivityCreated reads it back, so
	 * the flag survives the fragment being recreated by the system.
	 */
	public static EventsFragment newInstance(boolean circlesView) {
		EventsFragment res = new EventsFragment();
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_IN_CIRCLES, circlesView);
		res.setArguments(args);
		return res;
	}
	@InjectView(R.id.btnRefresh)
	private View btnRefresh;
	@InjectView(R.id.ivBackground)
	private ImageView ivBackground;
	@InjectView(R.id.listView)
	private PullToRefreshListView mPullRefreshListView;
	
	@InjectView(R.id.emptyResultContainer)
	private View emptyResultContainer;

	private AQuery aq;

	@Inject
	private Api api;
	private ListView listView;
	private EventsAdapter mAdapter;

	/**
	 * Backing list shared with the adapter; it is cleared and appended in place, so each change
	 * must be followed by notifyDataSetChanged.
	 */
	private List<FeedItem> mItems;

	private View mHeader;

	/**
	 * Its tag is a Boolean: true means the footer is currently removed from the list, false means
	 * attached. Every add or remove is paired with a setTag so the footer is never added twice.
	 */
	private View mFooter;

	private List<String> myInterests;


	// page numbers start with zero
	private int page = 0;

	/**
	 * Stays null until getMyProfile returns, and is never loaded when the profile is not
	 * activated; it is passed to the adapter and to the refresh analytics.
	 */
	private Profile profile;

	private boolean inCircles;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View res = inflater.inflate(R.layout.events_fragment, container, false);
		return res;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Used only to hook the list's scrolled-to-bottom callback.
		aq = new AQuery(getActivity());

		FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Events"));
		
		inCircles = getArguments().getBoolean(EXTRA_IN_CIRCLES);

		ImageHelper.setBlurBackgroundWithMyProfile(ivBackground, null);

		listView = mPullRefreshListView.getRefreshableView();

		mFooter = LayoutInflater.from(getActivity()).inflate(R.layout.loading_content, null);
		// False because the footer is attached on the next line.
		mFooter.setTag(false);
		listView.addFooterView(mFooter);

		mItems = new ArrayList<FeedItem>();

		// Defaults are written only when neither radius key exists; if either one is present, both
		// are left untouched.
		if (!Prefs.containsKey("PREFS_FEED_RADIUS_KEY") && !Prefs.containsKey("PREFS_FEED_RADIUS_VALUE")) {
			Prefs.addIntProperty("PREFS_FEED_RADIUS_KEY", Consts.DEFAULT_FEED_RADIUS_KEY);
			Prefs.addIntProperty("PREFS_FEED_RADIUS_VALUE", Consts.FEED_DISTANCES_METERS[Consts.DEFAULT_FEED_RADIUS_KEY]);
		}

		// Without an activated profile there is no header and no profile request, and the adapter
		// gets null interests and profile. Because the adapter exists immediately here, the
		// attachActionsListener call at the end of this method covers this branch.
		if (!Prefs.getBooleanProperty("profile_is_activated")) {
			mAdapter = new EventsAdapter(getActivity(), mItems, myInterests, profile, api, false);
			listView.setAdapter(mAdapter);

			showView(true);
			loadItems(true);
		} else {
			api.getMyProfile(false, new ApiCallbackWithCodesProcessing<Profile>(getFragmentManager()) {
				@Override
				public void callback(ApiResult<Profile> result) {
					super.callback(result);
					// The profile request is asynchronous, so the fragment may have lost its
					// activity by the time it returns; all UI work is skipped then.
					if (getActivity() != null) {
					profile = result.result;

					if (profile != null) {
						// myInterests stays null when the profile lists no interests.
						if (profile.interests != null && profile.interests.length > 0)
							myInterests = Arrays.asList(profile.interests);

						// The add-message header is built only when a first photo exists and this
						// is the main feed, not the circles feed.
						if (profile.photos.length > 0 && profile.photos[0] != null && !inCircles) {
							mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.item_events_add_message, null);

							ImageView ivAvatar = (ImageView) mHeader.findViewById(R.id.ivAvatar);
							ImageHelper.setAvatar(profile, ivAvatar, null);

							ImageButton ibEventsAddMessage = (ImageButton) mHeader.findViewById(R.id.ibEventsAddMessage);
							ibEventsAddMessage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startWallAddMessageActivity();
								}
							});

							RelativeLayout rlAddButtons = (RelativeLayout) mHeader.findViewById(R.id.rlAddButtons);
							rlAddButtons.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startWallAddMessageActivity();
								}
							});

							// The header is added before the adapter is set below.
							listView.addHeaderView(mHeader);
						}
					}

					// The adapter is created here, after the request, so the actions listener has
					// to be attached again because the earlier attach found no adapter.
					mAdapter = new EventsAdapter(getActivity(), mItems, myInterests, profile, api, false);
					listView.setAdapter(mAdapter);
					attachActionsListener();
					
					showView(true);
					loadItems(true);
					}
				}

			});
		}

		// Pull-down clears the list and reloads page 0 from the server; pull-up is left empty,
		// since paging is driven by the scroll-to-bottom hook instead.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshList(true, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		// Retry re-attaches the footer if it was removed, resets to page 0 and reloads from the
		// server.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Boolean) mFooter.getTag()) {
					listView.addFooterView(mFooter);
					mFooter.setTag(false);
				}
				showView(true);
				page = 0;
				loadItems(true);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition counts header rows, and header or footer rows added without
				// data return null, so taps on them are ignored.
				FeedItem item = (FeedItem) listView.getItemAtPosition(position);
				if (item != null) {
					// "wall" opens the single post, photo events open that user's photos with
					// item.data as a string, and every other type opens the user's profile.
					if (item.type.equals("wall")) {
						Intent intent = new Intent(getActivity(), OneFeedActivity.class);
						intent.putExtras(OneFeedActivity.getIntentExtras(item.mid));
						startActivity(intent);
					} else if (item.type.equals("new_photo") || item.type.equals("set_avatar")) {
						Intent intent = new Intent(getActivity(), OneUserPhotosActivity.class);
						intent.putExtras(OneUserPhotosActivity.getIntentExtras(item.user.id, item.data.toString()));
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), OneUserActivity.class);
						ArrayList<String> ids = new ArrayList<String>();
						ids.add(item.user.id);
						intent.putExtra("ids", ids);
						intent.putExtra("userId", item.user.id);
						// Requests the user's profile with no callback before the profile screen
						// opens.
						api.getUsersProfiles(Arrays.asList(item.user.id), false, null);
						startActivity(intent);
					}
				}
			}
		});

		attachActionsListener();

		EventBus.getDefault().register(this);
	}

	private void attachActionsListener() {
		if (mAdapter != null) {
			mAdapter.setOnActionsListener(new EventsAdapter.OnEventsActionClickListener() {

				@Override
				public void onClick(int position) {
					// This position comes from the adapter itself, so no header offset applies
					// here.
					FeedItem item = (FeedItem) mAdapter.getItem(position);
					if (item != null) {
						Intent intent = new Intent(getActivity(), WallActionsDialog.class);
						intent.putExtras(WallActionsDialog.getIntentExtras(item.user.id, item.mid));
						startActivityForResult(intent, EDIT_ACTIONS);
					}
				}

			});
		}
	}

	@Override
	public void onDestroy() {
		// Paired with the register call at the end of onActivityCreated.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Does nothing until the adapter exists, for example while the profile request is still
	 * pending. removeFooter detaches the footer and records that in its tag; fromServer chooses
	 * between the server and the local database.
	 */
	private void refreshList(boolean removeFooter, boolean fromServer) {
		FlurryAgent.logEvent("Refresh event", AppUtils.getFlurryMap("Gender who refresh", AppUtils.getFlurryGender(profile), "Age who refresh", String.valueOf(AgeHelper.getAge(profile))));

		if (mAdapter != null) {
			mItems.clear();
			mAdapter.notifyDataSetChanged();

			page = 0;
			if (removeFooter) {
				listView.removeFooterView(mFooter);
				mFooter.setTag(true);
			}

			loadItems(fromServer);
		}
	}

	public void loadMoreItems() {
		loadItems(true);
	}

	private void loadItems(boolean fromServer) {
		if (mAdapter != null) {
			((AQuery) aq.id(listView)).scrolledBottom(this, null);
			if(fromServer) {
				api.loadFeedList(page, false, inCircles, new ApiCallback<PaginatedSearchResult<FeedItem>>() {
					@Override
					public void callback(ApiResult<PaginatedSearchResult<FeedItem>> result) {
						loadMoreItemsInternal(result);
					}
				});
			} else {
				api.loadFeedListFromDB(page, false, inCircles, new ApiCallback<PaginatedSearchResult<FeedItem>>() {
					@Override
					public void callback(ApiResult<PaginatedSearchResult<FeedItem>> result) {
						loadMoreItemsInternal(result);
					}
				});
			}
			// The page advances when the request is sent, not when it answers: with page 0, page 0
			// is requested and the counter becomes 1 for the next scroll.
			page++;
		}
	}

	private void loadMoreItemsInternal(ApiResult<PaginatedSearchResult<FeedItem>> result) {
		// Re-attaches the footer that an earlier refresh removed, before this response decides
		// whether more pages remain.
		if ((Boolean) mFooter.getTag()) {
			listView.addFooterView(mFooter);
			mFooter.setTag(false);
		}

		if (result.result != null) {
			// A page-0 response replaces the list and resets the counter to 1, whatever value it
			// had reached.
			if (result.result.page == 0) {
				mItems.clear();
				page = 1;
			}

			// An empty page means there is nothing more to load, so the footer is dropped.
			if (!result.result.items.isEmpty()) {
				mItems.addAll(result.result.items);
				mAdapter.notifyDataSetChanged();
			} else {
				listView.removeFooterView(mFooter);
				mFooter.setTag(true);
			}
			// Compares against the adapter's count, which excludes header and footer. Example:
			// totalCount 40 after two pages of 20 gives 40, so the footer is removed.
			if (result.result.totalCount == mAdapter.getCount()) {
				listView.removeFooterView(mFooter);
				mFooter.setTag(true);
			}
		} else {
			// On failure the items and footer are left as they were.
			Log.i("-TAG-", "error loading feeds");
		}
		// Stops the pull-to-refresh spinner whether the load succeeded or failed.
		mPullRefreshListView.onRefreshComplete();

		// Load-more is re-armed only when something is shown.
		if (!mItems.isEmpty())
			((AQuery) aq.id(listView)).scrolledBottom(this, "loadMoreItems");

		showView(!mItems.isEmpty());
	}
	
	/**
	 * With no items, the empty container appears, but the list stays visible if it has a header so
	 * the add-message row remains usable.
	 */
	private void showView(boolean showList) {
		if (showList) {
			emptyResultContainer.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			emptyResultContainer.setVisibility(View.VISIBLE);
			if (listView.getHeaderViewsCount() > 0) {
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any existing items first; the filter action is offered only in the main feed.
		menu.clear();
		if (!inCircles) {
			menu.add(1, 1, 1, R.string.ab_hint_feed_filter).setIcon(R.drawable.ab_icon_range_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(getActivity(), FeedFilterActivity.class);
			startActivityForResult(intent, EDIT_FILTER);
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	/**
	 * Swaps in the updated user for every item whose user appears in the event and differs, then
	 * notifies the adapter only once, and only if something changed.
	 */
	public void onEventMainThread(UsersChangedEvent event) {
		boolean dataChanged = false;
		for (FeedItem item : mItems) {
			if (item.user != null) {
				User newUser = UserHelper.findUserInList(event.users, item.user);
				if(newUser != null && !UserHelper.equals(item.user, newUser)) {
					item.user = newUser;
					dataChanged = true;
				}
			}			
		}
		if (dataChanged) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void onEventMainThread(MyProfileChangedEvent event) {
		// Re-blurs the background using the profile carried by the event.
		ImageHelper.setBlurBackgroundWithMyProfile(ivBackground, event.profile);
	}
	
	private void startWallAddMessageActivity() {
		// Only the presence of the key is checked here. When it is absent, an analytics event is
		// sent and the first-auth screen opens, with the add-message screen as the activity to
		// return to.
		if (Prefs.containsKey("profile_is_activated")) {
			startActivityForResult(new Intent(getActivity(), WallAddMessageActivity.class), ADD_WALL_MESSAGE);
		} else {
			EasyTracker.getTracker().sendEvent("create profile", "create", "send wall message on EventsActivity", null);

			Intent intent = new Intent(getActivity(), FirstAuthActivity.class);
			intent.putExtra("activity_to_return_to", WallAddMessageActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Only writes a log line.
	 */
	public void btnLikeClick() {
		LogHelper.i("-TAG-", "btnLikeClick");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_WALL_MESSAGE:
			if (resultCode == Activity.RESULT_OK) {
				// After a new wall message, the list is reloaded from the local database rather
				// than the server.
				refreshList(true, false);
			}
			break;
		case EDIT_ACTIONS:
			// Only COMPLAIN_ACTION_SENT from the actions dialog reloads the feed; any other code
			// leaves the list unchanged.
			if (resultCode == WallActionsDialog.COMPLAIN_ACTION_SENT) {
				refreshList(true, true);
			}
			break;
		case EDIT_FILTER:
			// A changed filter reloads page 0 from the server.
			if (resultCode == Activity.RESULT_OK) {
				refreshList(true, true);
			}
			break;
		}
	}
}
