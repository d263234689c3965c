/*
 * Shows nearby users in a pull-to-refresh grid, fetched page by page with Api.searchCloseUsers.
 * loadMoreUsers is the single loading path: the scroll-to-bottom hook calls it to append the next
 * page, while pull-down, the refresh button and an OK result from the search screen first reset
 * the paging state and list. The fields page, loadingPage, allDataLoaded, lastPageFromServer and
 * requestGeneration together decide whether a request may start and whether a reply is still
 * wanted. showView switches between the grid, the empty container and the network-down container,
 * and the event bus handlers keep the shared list in step with user removals and edits.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.adapters.UsersAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.helpers.UsersAdapterHelper;
import ru.ralvavio.iam.models.User;

public class UsersCloseFragment extends RoboSherlockFragment {

	private BaseAdapter adapter;
	@InjectView(R.id.emptyResultContainer)
	private View emptyResultContainer;
	@InjectView(R.id.networkDownContainer)
	private View networkDownContainer;
	private GridView gvCloseUsers;
	private PullToRefreshGridView mPullRefreshGridView;
	/**
	 * Count of non-empty pages appended so far, which is also the page number sent with the next
	 * request.
	 */
	private Integer page = 0;
	private ArrayList<UsersAdapterModel> list = new ArrayList<UsersAdapterModel>();
	@InjectView(R.id.buttonSearch)
	private View buttonSearch;

	@Inject
	private Api api;

	private AQuery aq;
	private boolean allDataLoaded = false;
	/**
	 * Taken from each reply, sent back with the next request and passed on to OneUserActivity with
	 * the page number.
	 */
	private boolean lastPageFromServer = false;
	/**
	 * True while a request is outstanding; loadMoreUsers refuses to start another until the reply
	 * clears it or a reset does.
	 */
	private boolean loadingPage = false;
	/**
	 * Increased with every request; a response from an older request is ignored.
	 */
	private int requestGeneration = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.users_close_fragment, container,
				false);

		return res;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getSherlockActivity()
				.setTitle(
						getSherlockActivity().getApplicationContext()
								.getResources().getString(R.string.nearby));

		aq = new AQuery(getActivity());

		mPullRefreshGridView = (PullToRefreshGridView) getView().findViewById(R.id.gvCloseUsers);
		gvCloseUsers = mPullRefreshGridView.getRefreshableView();
				
		// AQuery invokes ajaxLoadMoreUsers by its name when the grid reaches the bottom, so that
		// method must stay public and keep its name.
		aq.id(gvCloseUsers).scrolledBottom(this, "ajaxLoadMoreUsers");

		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Resetting loadingPage lets a fresh first-page request start even if one is in
				// flight; the older reply is then discarded by the generation check.
				list.clear();
				adapter.notifyDataSetChanged();
				page = 0;
				allDataLoaded = false;
				loadingPage = false;
				loadMoreUsers();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});
		
		// The request is issued before the adapter exists; the adapter is only touched from the
		// reply.
		loadMoreUsers();
		adapter = new UsersAdapter(getActivity().getBaseContext(), list);
		
		gvCloseUsers.setAdapter(adapter);

		gvCloseUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), OneUserActivity.class);
				UsersAdapterModel m = (UsersAdapterModel) gvCloseUsers.getItemAtPosition(position);
				User su = m.user;
				if (su != null) {
					intent.putExtra("userId", su.id);
					ArrayList<String> ids = new ArrayList<String>();
					for (UsersAdapterModel item: list) {
						if (item.user != null) ids.add(item.user.id);
					}
					
					// prefetch profiles of the neighbouring users
					int index = ids.indexOf(su.id);
					int i1 = Math.max(index-2, 0);
					int i2 = Math.min(index+3, ids.size());
					api.getUsersProfiles(ids.subList(i1,i2), null);
					
					intent.putExtra("ids", ids);
					intent.putExtra("search_page", page);
					intent.putExtra("lastPageFromServer", lastPageFromServer);
					startActivity(intent);
				}
			}
		});
		
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchUsersActivity.class);
				// Request code 1; onActivityResult reacts to any OK result regardless of the code.
				startActivityForResult(intent, 1);
			}
		});
		
		getView().findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshList();
			}
		});
		
		ImageHelper.setBlurBackgroundWithMyProfile(
				((ImageView) getView().findViewById(R.id.ivBackground)),
				null);
		
		EventBus.getDefault().register(this);
	}

	public static UsersCloseFragment newInstance() {
		UsersCloseFragment fragment = new UsersCloseFragment();
		return fragment;
	}

	public void ajaxLoadMoreUsers() {
		loadMoreUsers();
	}

	public void loadMoreUsers() {
		// Order of guards: no overlapping requests, no work without a view or activity, and
		// nothing more once an empty page has been seen.
		if (loadingPage) return;
		if (getView() == null || getActivity() == null) return;
		if (allDataLoaded) return;
		// The first page uses the full-screen loading layout; later pages only show the action bar
		// spinner so the grid stays visible.
		if (page == 0) {
			LayoutHelper.hideContentShowLoading(getView());
		} else {
			((RoboSherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}
		loadingPage = true;
		// Example: while the page 2 request with generation 3 is pending, a pull-down starts
		// generation 4; when the reply for 3 arrives, 3 != 4 and it returns before touching the
		// list, loadingPage or the spinners, leaving those to the newer reply.
		final int generation = ++requestGeneration;
		api.searchCloseUsers(page, 
								lastPageFromServer,
								new ApiCallbackWithCodesProcessing<PaginatedSearchResult<User>>(this) {
			@Override
			public void callback(ApiResult<PaginatedSearchResult<User>> result) {
				super.callback(result);
				if (generation != requestGeneration) return;
				loadingPage = false;
				if (result.result != null) {
					lastPageFromServer = result.result.pageFromServer;
					// A reply for page 0 starts a fresh result set: the list and counter are
					// reset, and setting the adapter again puts the grid back at its start.
					if (result.result.page == 0) {
						list.clear();
						page = 0;
						gvCloseUsers.setAdapter(adapter);
					}
					// An empty page marks the end of the results; later scroll events then return
					// early until a reset clears allDataLoaded.
					if (!result.result.items.isEmpty()) {
						page++;
						UsersAdapterHelper.addAllUsers(result.result.items, list, false);
						adapter.notifyDataSetChanged();
					} else {
						allDataLoaded = true;
					}
					showView(false);
					Log.d("-TAG-", "ajaxLoadMoreUsers");
				} else {
					Log.i("-TAG-", "error loading users");
					// Only a response code of -2 switches to the network-down container; other
					// failures leave the current views as they are.
					if (result.serverResponseCode == -2) {
						showView(true);
					}
				}
				if (getActivity()!=null) {
					((RoboSherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				}
				if (getView() != null) {
					LayoutHelper.hideLoadingShowContent(getView());
				}
			}
		});
		Log.i("-TAG-", "Offset = " + page.toString());
		// Closes the pull-to-refresh indicator as soon as the request is issued, not when its
		// reply arrives.
		mPullRefreshGridView.onRefreshComplete();
	}

	/**
	 * With networkDown false, the grid or the empty container is chosen by whether the list has
	 * any entries.
	 */
	private void showView(boolean networkDown) {
		if (networkDown) {
			gvCloseUsers.setVisibility(View.GONE);
			emptyResultContainer.setVisibility(View.GONE);
			networkDownContainer.setVisibility(View.VISIBLE);
		}
		else {
			networkDownContainer.setVisibility(View.GONE);
			if (list.isEmpty()) {
				gvCloseUsers.setVisibility(View.GONE);
				emptyResultContainer.setVisibility(View.VISIBLE);
			}
			else {
				gvCloseUsers.setVisibility(View.VISIBLE);
				emptyResultContainer.setVisibility(View.GONE);
			}
		}
	}
	
	public void refreshList() {
		// A null adapter means onActivityCreated has not run yet, so there is no grid or list to
		// reset.
		if (adapter != null) {
			page = 0;
			allDataLoaded = false;
			loadingPage = false;
			list.clear();
			adapter.notifyDataSetChanged();
			loadMoreUsers();
		}
	}
	
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Drops items from other menus so the search action is the only one shown.
		menu.clear();
		menu.add(1, 1, 1, R.string.ab_hint_search).setIcon(R.drawable.ab_icon_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case 1:
			Intent intent = new Intent(getActivity(), SearchUsersActivity.class);
			startActivityForResult(intent, 1);
        	return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			refreshList();
		}
	}

	public void onEventMainThread(UserRemovedEvent event) {
		if (UserHelper.removeUserFromList(list, event.userId)) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onEventMainThread(MyProfileChangedEvent event) {
		if (getView() != null) {
			ImageHelper.setBlurBackgroundWithMyProfile(
					((ImageView) getView().findViewById(R.id.ivBackground)),
					event.profile);
		}
	}

	public void onEventMainThread(UsersChangedEvent event) {
		if (UserHelper.updateUsers(list, event.users)) {
			adapter.notifyDataSetChanged();
		}
	}
	
}
