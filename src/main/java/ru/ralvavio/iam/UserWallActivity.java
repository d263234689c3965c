/*
 * Shows one user's wall feed in a pull-to-refresh list, loading pages from the server or the local
 * database, and lets the wall's owner select and delete messages. onCreate builds the list and its
 * loading footer, then creates the adapter either at once (when "profile_is_activated" is false)
 * or after fetching the viewer's profile, which sets isMyProfile, the add-message header and the
 * options menu. loadItems requests the current page and advances page, and loadMoreItemsInternal
 * merges each result and decides whether the footer stays. Action mode, started by long-click or
 * the menu, switches the list to multiple choice, and deletion runs through a confirm dialog that
 * calls back into removeWallMessages.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.EventsAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.api.UserMyProfileResult;
import ru.ralvavio.iam.events.WallUpdatedEvent;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamConfirmDialog;

public class UserWallActivity extends IamActivity {

    /**
     * Builds the extras a caller must put on the start intent; onCreate reads the user id back
     * through getExtras() without a null check, so these extras are required.
     */
    public static Bundle getIntentExtras(String userId) {
        Bundle res = new Bundle();

        res.putString(EXTRA_USER_ID, userId);

        return res;
    }

    private static final String TAG = "-TAG- " + UserWallActivity.class.getName();

	@InjectView(R.id.listView)
	private PullToRefreshListView mPullRefreshListView;
	@Inject
	private Api api;
	private ListView listView;
	private View mFooter;
	private EventsAdapter mAdapter = null;
	private List<FeedItem> mItems;
	/**
	 * Zero-based index of the next page to request; loadItems increments it right after sending a
	 * request, and a response for page 0 sets it to 1.
	 */
	private int page = 0;
	private AQuery aq = new AQuery(this);
    /**
     * The viewer's own profile, set only by the profile callback in onCreate; it stays null when
     * the profile is not activated.
     */
    private Profile myProfile;
    private String userId;
    private ActionMode mActionMode;
    /**
     * True when the wall's user id equals the viewer's profile id; it stays false until the
     * profile callback runs, so the menu, long-click and empty view act as on another user's wall
     * until then.
     */
    private boolean isMyProfile;
    private ImageView ivBackground;
    private EventsAdapter.OnEventsActionClickListener mActionsListener;

    /**
     * EDIT_WALL serves as the menu item id and as the request code for both WallAddMessageActivity
     * and WallActionsDialog.
     */
    private static final int EDIT_WALL = 1;
    private static final int ADD_WALL_MESSAGE = 2;

	private static final String EXTRA_USER_ID = "user_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_fragment);

        userId = getIntent().getExtras().getString(EXTRA_USER_ID);

        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        ImageHelper.setBlurBackgroundWithMyProfile(ivBackground, null);

        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);

		listView = mPullRefreshListView.getRefreshableView();

		mFooter = getLayoutInflater().inflate(R.layout.loading_content, null);
		// The footer tag records whether mFooter is detached: false means attached, true means
		// removed and to be added back before the next load result is shown.
		mFooter.setTag(Boolean.valueOf(false));

		listView.addFooterView(mFooter);

		mItems = new ArrayList<FeedItem>();

        // Without an activated profile the adapter is built at once with a null profile and no
        // actions listener; otherwise adapter creation waits for the profile request below.
        if (!Prefs.getBooleanProperty("profile_is_activated")) {
            mAdapter = new EventsAdapter(this, mItems, new ArrayList<>(), myProfile, api, true);
            mAdapter.setOneUserMode(true);
            listView.setAdapter(mAdapter);
            showView(true);
            loadItems(true);
        } else
            api.getUserProfileWithMyProfile(userId, false, new ApiCallbackWithCodesProcessing<UserMyProfileResult>(getSupportFragmentManager()) {
                @Override
                public void callback(ApiResult<UserMyProfileResult> result) {
                    super.callback(result);

                    // myProfile is set only when both the user and the viewer's profile come back;
                    // the adapter is still built below in either case, with whatever myProfile
                    // holds.
                    if (result.result.user != null && result.result.profile != null) {
                        myProfile = result.result.profile;

                        FlurryAgent.logEvent(
                                "User profile event",
                                AppUtils.getFlurryMap(
                                        "Gender who see user event", AppUtils.getFlurryGender(myProfile),
                                        "Age who see user event", String.valueOf(AgeHelper.getAge(myProfile)),
                                        "Gender whos event seen", AppUtils.getFlurryGender(result.result.user),
                                        "Age whos event seen", String.valueOf(result.result.user.age)
                                )
                        );

                        isMyProfile = result.result.user.id.equals(result.result.profile.id);
                        // Rebuilds the options menu so onCreateOptionsMenu can choose the trash or
                        // the refresh item from the new isMyProfile.
                        invalidateOptionsMenu();

                        // The add-message header appears only on the owner's wall and only when
                        // the first photo exists; it is added before setAdapter below.
                        if (myProfile != null && myProfile.photos.length > 0 && myProfile.photos[0] != null && isMyProfile) {
                            View mHeader = getLayoutInflater().inflate(R.layout.item_events_add_message, null);

                            ImageView ivAvatar = (ImageView) mHeader.findViewById(R.id.ivAvatar);
                            ImageHelper.setAvatar(myProfile, ivAvatar, null);

                            ImageButton ibEventsAddMessage = (ImageButton) mHeader.findViewById(R.id.ibEventsAddMessage);
                            ibEventsAddMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(UserWallActivity.this, WallAddMessageActivity.class);
                                    // Both the button and the surrounding layout start the same
                                    // activity with EDIT_WALL, so a RESULT_OK return reloads the
                                    // list in onActivityResult.
                                    startActivityForResult(intent, EDIT_WALL);
                                }
                            });

                            RelativeLayout rlAddButtons = (RelativeLayout) mHeader.findViewById(R.id.rlAddButtons);
                            rlAddButtons.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(UserWallActivity.this, WallAddMessageActivity.class);
                                    startActivityForResult(intent, EDIT_WALL);
                                }
                            });

                            listView.addHeaderView(mHeader);
                        }
                    }

                    mAdapter = new EventsAdapter(UserWallActivity.this, mItems, new ArrayList<>(), myProfile, api, true);
                    mAdapter.setOneUserMode(true);
                    // mActionsListener is read when this callback runs, so the adapter gets
                    // whatever onCreate has assigned to it by then.
                    mAdapter.setOnActionsListener(mActionsListener);
                    listView.setAdapter(mAdapter);
                    showView(true);
                    loadItems(true);
                }
            });

		// Only the pull-down gesture reloads; pull-up does nothing, because further pages load
		// through the scrolled-bottom hook set in loadMoreItemsInternal.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                 refreshList(true, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-attaches the footer if an earlier load detached it, then reloads page 0 from
				// the server with the list shown.
				if((Boolean) mFooter.getTag()) {
					listView.addFooterView(mFooter);
					mFooter.setTag(Boolean.valueOf(false));
				}
				showView(true);
				page = 0;
				loadItems(true);
			}
		});

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // Header and footer rows yield null here, which the null check below skips.
                FeedItem item = (FeedItem) listView.getItemAtPosition(position);

                // Taps only toggle selection while action mode is active; item.checked is kept
                // equal to the ListView's checked state so the adapter can draw the selection.
                if (item != null && mActionMode != null) {
                    listView.setItemChecked(position, !item.checked);
                    item.checked = !item.checked;

                    mActionMode.setTitle(getActionModeTitle());
                }
            }
        });

        // isMyProfile is set only in the profile callback above, so the long-click listener is
        // registered whenever that callback can run and checks isMyProfile when pressed.
        if (Prefs.getBooleanProperty("profile_is_activated")) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> av, View arg1, int position, long id) {
                    FeedItem item = (FeedItem) listView.getItemAtPosition(position);

                    // Only the owner can start action mode, and only when none is running;
                    // returning isMyProfile consumes the long-press on the own wall and leaves it
                    // unhandled elsewhere.
                    if (isMyProfile && item != null && mActionMode == null) {
                        mActionMode = startActionMode(new AnActionModeOfEpicProportions());
                        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        mAdapter.setInActionMode(true);
                        item.checked = true;
                        listView.setItemChecked(position, true);
                        mActionMode.setTitle(getActionModeTitle());

                        Log.i("-TAG-", "Wall: onItemLongClick - ActionMode set. " + position);
                    }

                    return isMyProfile;
                }
            });
        }

        // mAdapter is assigned in the non-activated branch or in the profile callback. If it is
        // still null here, the profile callback attaches this listener when it builds the adapter.
        mActionsListener = new EventsAdapter.OnEventsActionClickListener() {
                @Override
                public void onClick(int position) {
                    // Opens the actions dialog with the message's author id and message id; a
                    // RESULT_OK return reloads the list from the local database in
                    // onActivityResult.
                    FeedItem item = (FeedItem) mAdapter.getItem(position);
                    if (item != null) {
                        Intent intent = new Intent(UserWallActivity.this, WallActionsDialog.class);
                        intent.putExtras(WallActionsDialog.getIntentExtras(item.user.id, item.mid));
                        startActivityForResult(intent, EDIT_WALL);
                    }
                }
            };
        if (mAdapter != null)
            mAdapter.setOnActionsListener(mActionsListener);
	}

    /**
     * Counts the positions whose flag is true, since the SparseBooleanArray can also hold entries
     * set back to false; for {2:true, 5:false, 7:true} the count is 2, delete is shown and the
     * title is "2 " plus the string.
     */
    private String getActionModeTitle() {
        int count = 0;

        SparseBooleanArray ids = listView.getCheckedItemPositions();
        if (ids != null) {
            int n = ids.size();

            for (int i = 0; i < n; i++) {
                if (ids.valueAt(i))
                    count++;
            }
        }

        // Copy is always hidden on the wall; delete shows only when at least one message is
        // selected.
        findViewById(R.id.miCopyMessage).setVisibility(View.GONE);
        findViewById(R.id.miDeleteMessages).setVisibility(count != 0 ? View.VISIBLE : View.GONE);

        return count + " " + getResources().getString(R.string.messages_selected);
    }

    private void removeWallMessages() {
        // The ids are collected when the request is sent, before the callback finishes action mode
        // and onDestroyActionMode unchecks the rows.
        api.removeWallMessages(myProfile.id, getCheckedItemsString(), new ApiCallback<Boolean>() {
            @Override
            public void callback(ApiResult<Boolean> result) {
                // Runs whatever the result: ends action mode, reloads from the local database with
                // the footer detached and returns RESULT_OK to the caller.
                if (mActionMode != null) {
                    mActionMode.finish();
                }

                refreshList(true, false);

                setResult(RESULT_OK);
            }
        });
    }

    /**
     * Clears both the ListView's checked state and each FeedItem.checked flag, so rows drawn by
     * the adapter lose their selection too.
     */
    private void uncheckListViewItems() {
        SparseBooleanArray ids = listView.getCheckedItemPositions();
        if (ids != null) {
            int n = ids.size();

            for (int i = 0; i < n; i++) {
                if (ids.valueAt(i)) {
                    listView.setItemChecked(ids.keyAt(i), false);
                    FeedItem item = (FeedItem) listView.getItemAtPosition(ids.keyAt(i));
                    item.checked = false;
                }
            }
        }
    }

    /**
     * Returns the mid of each checked row, ordered by position as the sparse array keeps its keys.
     */
    private List<String> getCheckedItemsString() {
        List<String> res = new ArrayList<String>();
        SparseBooleanArray ids = listView.getCheckedItemPositions();

        if (ids != null) {
            int n = ids.size();

            for (int i = 0; i < n; i++) {
                if (ids.valueAt(i)) {
                    FeedItem item = (FeedItem) listView.getItemAtPosition(ids.keyAt(i));
                    res.add(item.mid);
                }
            }
        }

        return res;
    }

	/**
	 * Does nothing until an adapter exists. Clearing items and resetting page first makes the load
	 * fetch page 0 and drops stale rows; with removeFooter the footer is detached and
	 * loadMoreItemsInternal re-attaches it.
	 */
	private void refreshList(boolean removeFooter, boolean fromServer) {
		if(mAdapter != null) {
			mItems.clear();
			mAdapter.notifyDataSetChanged();
			page = 0;
			
			if(removeFooter) {
				listView.removeFooterView(mFooter);
				mFooter.setTag(Boolean.valueOf(true));
			}
			
			loadItems(fromServer);
		}
	}
	
	/**
	 * Entry point called by name ("loadMoreItems") through AQuery's scrolledBottom when the list
	 * reaches its end; it always loads from the server.
	 */
	public void loadMoreItems() {
		loadItems(true);
	}

	public void loadItems(boolean fromServer) {
		((AQuery) aq.id(listView)).scrolledBottom(this, null);

		if(fromServer) {
			api.loadWallFeedList(userId, page, false, new ApiCallback<PaginatedSearchResult<FeedItem>>() {
                @Override
                public void callback(ApiResult<PaginatedSearchResult<FeedItem>> result) {
                    loadMoreItemsInternal(result);
                }
            });
		} else {
			api.loadWallFeedListFromDB(userId, page, false, new ApiCallback<PaginatedSearchResult<FeedItem>>() {
                @Override
                public void callback(ApiResult<PaginatedSearchResult<FeedItem>> result) {
                    loadMoreItemsInternal(result);
                }
            });
		}

		// page advances as soon as the request is sent, not in the callback: from 0 this asks for
		// page 0 and leaves page at 1.
		page++;
	}

	/**
	 * Handles results from both the server and the database; the footer is re-attached first so
	 * the checks below can detach it again.
	 */
	private void loadMoreItemsInternal(ApiResult<PaginatedSearchResult<FeedItem>> result) {
		if((Boolean) mFooter.getTag()) {
			listView.addFooterView(mFooter);
			mFooter.setTag(Boolean.valueOf(false));
		}
		
		if (result.result != null) {
			// A page-0 response replaces the whole list and sets page to 1, so the next
			// scroll-to-bottom asks for page 1.
			if (result.result.page == 0) {
				mItems.clear();
				page = 1;
			}

			// An empty page means there is nothing more to load, so the footer is detached.
			if(!result.result.items.isEmpty()) {
				mItems.addAll(result.result.items);
				mAdapter.notifyDataSetChanged();
			} else {
				listView.removeFooterView(mFooter);
				mFooter.setTag(Boolean.valueOf(true));
			}

			// The footer is also detached once every item is shown: with totalCount 25, pages of
			// 20 and 5 items bring getCount to 25.
			if(result.result.totalCount == mAdapter.getCount()) {
				listView.removeFooterView(mFooter);
				mFooter.setTag(Boolean.valueOf(true));
			}
		} else {
			Log.i(TAG, "error loading feeds");
		}

		// Ends the pull-to-refresh spinner on every response, failures included.
		mPullRefreshListView.onRefreshComplete();

		if (!mItems.isEmpty()) {
			((AQuery) aq.id(listView)).scrolledBottom(this, "loadMoreItems");
        }

		// An empty list switches to the empty-result view; showView keeps the list visible on the
		// owner's own wall.
		showView(!mItems.isEmpty() ? true : false);
	}

	/**
	 * On the owner's empty wall the list stays visible next to the empty container, so the
	 * add-message header can still be reached, and the footer is detached.
	 */
	private void showView(boolean showList) {
		if (showList) {
            findViewById(R.id.emptyResultContainer).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
            findViewById(R.id.emptyResultContainer).setVisibility(View.VISIBLE);
			if (isMyProfile && mItems.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                listView.removeFooterView(mFooter);
                mFooter.setTag(Boolean.valueOf(true));
            } else
                listView.setVisibility(View.GONE);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single item with id EDIT_WALL: trash on the own wall, refresh elsewhere.
        if (isMyProfile)
            menu.add(1, EDIT_WALL, Menu.FIRST, R.string.ab_hint_delete)
                    .setIcon(R.drawable.ab_icon_trash)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        else
            menu.add(1, EDIT_WALL, Menu.FIRST, R.string.ab_hint_refresh)
                    .setIcon(R.drawable.ab_icon_refresh)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case EDIT_WALL:
                // For other users' walls, or while action mode runs, the item reloads from the
                // server; otherwise it starts action mode with nothing selected, so delete stays
                // hidden until a row is tapped.
                if (!isMyProfile || mActionMode != null)
                    refreshList(false, true);
                else {
                    mActionMode = startActionMode(new AnActionModeOfEpicProportions());
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    mAdapter.setInActionMode(true);
                    mActionMode.setTitle(getActionModeTitle());
                }

            break;
            case android.R.id.home:
                // Up navigation finishes the activity with RESULT_OK.
                setResult(RESULT_OK);
                finish();
            break;
        }

        return true;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected boolean actionBarNotifications() {
        return true;
    }

    @Override
    protected void onUsersChanged(List<User> changedUsers) {
        boolean dataChanged = false;
        for (FeedItem item : mItems) {
            if (item.user != null) {
                User newUser = UserHelper.findUserInList(changedUsers, item.user);
                if (newUser != null && !UserHelper.equals(item.user, newUser)) {
                    item.user = newUser;
                    dataChanged = true;
                }
            }
        }

        if (dataChanged) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onMyProfileChanged(Profile newProfile) {
        ImageHelper.setBlurBackgroundWithMyProfile(ivBackground, newProfile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes reload from the local database with the footer detached and pass
        // RESULT_OK on to the caller.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case EDIT_WALL:
                case ADD_WALL_MESSAGE:
                    refreshList(true, false);
                    setResult(RESULT_OK);
                    break;
            }
        }
    }

    /**
     * Reloads page 0 from the server on a wall update, but only on the viewer's own wall.
     */
    public void onEventMainThread(WallUpdatedEvent event) {
        if (isMyProfile)
            refreshList(true, true);
    }

    /**
     * Confirm dialog for deletion; a positive click calls removeWallMessages on the hosting
     * activity while it is still attached.
     */
    public static class IamConfirmDialogDelete extends IamConfirmDialog {
        @Inject
        private Api api;

        @Override
        public void onPositiveClick() {
            if (getActivity() != null)
                ((UserWallActivity) getActivity()).removeWallMessages();
        }
    }

    public final class AnActionModeOfEpicProportions implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(com.actionbarsherlock.view.ActionMode mode, Menu menu) {
            getSupportMenuInflater().inflate(R.menu.chat_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Deletion waits for the confirm dialog, whose positive click calls
                // removeWallMessages.
                case R.id.miDeleteMessages:
                    IamConfirmDialog delDialog = IamConfirmDialog.newInstance(
                            IamConfirmDialogDelete.class,
                            null,
                            getString(R.string.delete_wall_feeds_confirmation),
                            null,
                            true,
                            getString(android.R.string.ok)
                    );
                    delDialog.show(getSupportFragmentManager(), null);
                    break;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode lets a later long-click or menu tap start a new action mode;
            // rows are unchecked while the list is still in multiple-choice mode, so
            // getCheckedItemPositions still lists them.
            mActionMode = null;
            uncheckListViewItems();
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mAdapter.setInActionMode(false);
        }
    }
}
