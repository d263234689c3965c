/*
 * Lets the user pick a point on a map and then browse a paged grid of users near that point. In
 * chooser mode the map sits in the chooser panel under a fixed centre marker. A search field
 * geocodes typed names with the platform Geocoder, falling back to a web geocoding request parsed
 * with Gson, and reverse geocoding of the map centre fills the field's hint. Confirming the point
 * writes latitude, longitude, zoom and place name to Prefs and switches to list mode, where the
 * map moves into the list header with an airplane marker that reopens the chooser when tapped.
 * Paging state (page, loadingPage, allDataLoaded, loadRequest) is shared by loadMoreUsers,
 * refreshList and pull-to-refresh, and event-bus handlers patch loaded rows in place.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.google.inject.Injector;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.RoboGuice;

import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.adapters.FlyUsersAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.MessagesReadEvent;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.ActionBarHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ShowcaseHelper;
import ru.ralvavio.iam.helpers.UsersAdapterHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class FlyActivity extends IamMapActivity {

	/**
	 * Zoom used when Prefs holds no saved PREFS_FLY_MODE_ZOOM_LEVEL.
	 */
	private static final int DEFALUT_ZOOM_LEVEL = 12;
	/**
	 * Debounce in milliseconds for search typing: each edit reposts the lookup, so only a pause of
	 * 500 ms after the last keystroke triggers a geocode.
	 */
	private static final int DELAY = 500;

	/**
	 * Request codes for startActivityForResult; onActivityResult handles both the same way.
	 */
	private static final int ACTIVITY_CODE_FILTER = 1;
	private static final int ACTIVITY_CODE_FLY_POINT = 2;
	
	/**
	 * Chooser panel; its width and height also position the centre marker that DrawableMapOverlay
	 * draws.
	 */
	private ViewGroup mLocationChooser;
	
	/**
	 * The single mapView is moved between these containers, and a view can have only one parent,
	 * so it is always removed from one before being added to the other.
	 */
	private ViewGroup locationChooserMapContainer;
	private ViewGroup usersListMapContainer;
	private ViewGroup usersList;
	private Api api;
	private MapView mapView;
	private MapController mapController;

	private MyItemizedOverlay mItemizedOverlay;

	/**
	 * Drawable ids for the centre marker and the airplane marker, chosen by colour theme in
	 * onCreate.
	 */
	private int mapPointRes;
	private int airplaneRes;

	/**
	 * Chosen point in degrees, set by search picks, the Home button, map drags and
	 * updateCenterCoords, and written to Prefs by doneClicked.
	 */
	private float mLatitude;
	private float mLongtitude;

	/**
	 * Becomes true once the list has been shown; the back key then returns from the chooser to the
	 * list instead of leaving.
	 */
	private boolean mUsersListShown;

	/**
	 * True in list mode and false while the chooser is shown; it decides the menu contents and
	 * whether showUsersList must move the map into the header.
	 */
	private boolean mListMode = true;
	private LocationAdapter mLocationNameAdapter;
	/**
	 * Suggestions backing LocationAdapter; it is replaced by lists taken from mSuggestions, so it
	 * can be the same object as a cache entry.
	 */
	private List<Address> mAddresses = new ArrayList<Address>();
	private AutoCompleteTextView tvLocation;
	/**
	 * Debounced lookup; passing null makes loadAddresses refresh the dropdown instead of running a
	 * callback.
	 */
	private Runnable mTextChangedRunnable = new Runnable() {
		@Override
		public void run() {
			loadAddresses(null);
		}
	};
	/**
	 * Pending reverse-geocode point with x as latitude and y as longitude; only the newest one is
	 * kept.
	 */
	private PointF lastPoint;
	/**
	 * True while a reverse-geocode task runs, so at most one runs at a time.
	 */
	private boolean mHintisLoading;
	private ImageButton btnClear;
	/**
	 * Receives focus to take it off tvLocation, because updateHint2 won't set the hint while the
	 * field has focus.
	 */
	private View defaultFocusedView;
	/**
	 * Up to 75 processed geocode results keyed by the exact query text, so "Paris" and "Paris "
	 * are separate entries.
	 */
	private LruCache<String, List<Address>> mSuggestions = new LruCache<String, List<Address>>(75);

	private FlyUsersAdapter mAdapter;
	/**
	 * Rows of the users grid; paging and the event handlers mutate it and then notify mAdapter.
	 */
	private ArrayList<UsersAdapterModel> mList = new ArrayList<UsersAdapterModel>();

	private PullToRefreshListView mPullRefreshListView;
	private ListView listView;
	
	private AQuery aq;

	private View emptyResultContainer;
	private View networkDownContainer;

	private View buttonSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must be requested before the content view is set; it supplies the action-bar spinner
		// shown while pages after the first load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fly_activity);
		
		// The showcase is shown whenever Prefs lacks the "showcase4" key.
		if (!Prefs.containsKey("showcase4")) {
  			ShowcaseHelper mShowcase = new ShowcaseHelper(this, 4);
    		mShowcase.show();
	    }

		FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features","Fly"));
		FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features","Fly"));
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ActionBarHelper.updateActionBar(ab, null);
		setSupportProgressBarIndeterminateVisibility(false);

		// Api comes from the RoboGuice application injector rather than field injection.
		Application app = getApplication();
		Injector injector = RoboGuice.getBaseApplicationInjector(app);
		api = injector.getInstance(Api.class);

		aq = new AQuery(this);

		// Theme 1 to 4 picks the marker colours; any other value falls back to the same red
		// drawables as 1.
		int theme = Prefs.getIntProperty("current_color_theme");
		switch(theme) {
		case 1: // red
			mapPointRes = R.drawable.map_point_red;
			airplaneRes = R.drawable.fly_airplane_marker_red;
			break;
		case 2: // blue
			mapPointRes = R.drawable.map_point_blue;
			airplaneRes = R.drawable.fly_airplane_marker_blue;
			break;
		case 3: // green
			mapPointRes = R.drawable.map_point_green;
			airplaneRes = R.drawable.fly_airplane_marker_green;
			break;
		case 4: // yellow
			mapPointRes = R.drawable.map_point_yellow;
			airplaneRes = R.drawable.fly_airplane_marker_yellow;
			break;
		default: // red
			mapPointRes = R.drawable.map_point_red;
			airplaneRes = R.drawable.fly_airplane_marker_red;
			break;
		}
		
		emptyResultContainer = findViewById(R.id.emptyResultContainer);
		networkDownContainer = findViewById(R.id.networkDownContainer);

		buttonSearch = findViewById(R.id.buttonSearch);
		
		mapView = (MapView) findViewById(R.id.mapView);
		mapController = mapView.getController();
		mLocationChooser = (ViewGroup) findViewById(R.id.locationChooser);
		locationChooserMapContainer = (ViewGroup) findViewById(R.id.locationChooserMapContainer);

		usersList = (ViewGroup) findViewById(R.id.usersList);
		usersListMapContainer = (ViewGroup) findViewById(R.id.usersListMapContainer);
		usersListMapContainer.removeAllViews();

		tvLocation = (AutoCompleteTextView) findViewById(R.id.tvLocation);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		defaultFocusedView = findViewById(R.id.defaultFocusedView);

		initSearch();
	

		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.listView);
		listView = mPullRefreshListView.getRefreshableView();
		
		((AQuery) aq.id(listView)).scrolledBottom(this, "ajaxLoadMoreUsers");
		// Pull-down clears the rows and resets all paging flags before requesting page 0 again;
		// pull-up does nothing.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mList.clear();
				mAdapter.notifyDataSetChanged();
				page = 0;
				allDataLoaded = false;
				loadingPage = false;
				loadMoreUsers();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	
			}
		});
		
		loadMoreUsers();

		mAdapter = new FlyUsersAdapter(getBaseContext(), mList);
		mAdapter.setColumns(4);
		
		// Header holding the map in list mode: 90 dp tall with 8 dp bottom padding, e.g. at
		// density 2.0 that is 180 px and 16 px.
		usersListMapContainer = new FrameLayout(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (90 * getResources().getDisplayMetrics().density));
		usersListMapContainer.setLayoutParams(lp);
		usersListMapContainer.setPadding(0, 0, 0, (int) (8 * getResources().getDisplayMetrics().density));

		mAdapter.setHeader(usersListMapContainer);
		listView.setAdapter(mAdapter);
		// Positions index mList, and rows without a user are ignored.
		mAdapter.setOnItemClickListener(new FlyUsersAdapter.OnFlyItemClickListener() {
			@Override
			public void onClick(int position) {	
				UsersAdapterModel m = mList.get(position);
				if (m.user != null) {
					Intent intent = new Intent(FlyActivity.this, OneUserActivity.class);
					User su = m.user;
					intent.putExtra("userId", su.id);

					// Ids of every loaded user, in row order, let OneUserActivity page through the
					// same result set; the paging state is passed along so it can continue
					// loading.
					ArrayList<String> ids = new ArrayList<String>();
					for (UsersAdapterModel item : mList) {
						if (item.user != null) {
							ids.add(item.user.id);
						}
					}
					// Prefetch window of up to five profiles around the clicked user: with 10 ids,
					// index 0 gives 0..3 (3 ids), index 5 gives 3..8 and index 9 gives 7..10.
					int index = ids.indexOf(su.id);
					int from = Math.max(index - 2, 0);
					int to = Math.min(index + 3, ids.size());
					api.getUsersProfiles(ids.subList(from, to), null);

					intent.putExtra("ids", ids);
					intent.putExtra("search_page", page);
					intent.putExtra("lastPageFromServer", lastPageFromServer);
					intent.putExtra("PARAM_IN_FLY_MODE", true);
					startActivity(intent);
				}
			}
		});
		
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlyActivity.this, SearchUsersActivity.class);
	    		startActivityForResult(intent, ACTIVITY_CODE_FILTER);
			}
		});
		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				refreshList();
			}
		});
		
		ImageHelper.setBlurBackgroundWithMyProfile((ImageView) findViewById(R.id.ivBackground), null);
		
		// Geocoder.isPresent exists from API 9; with no geocoder backend the search field and
		// clear button are hidden, and updateHint also returns early.
		if (Build.VERSION.SDK_INT >= 9 && !Geocoder.isPresent()) {
			tvLocation.setVisibility(View.GONE);
			btnClear.setVisibility(View.GONE);
		}
		
		// Posted to the view's queue so the chooser is set up after onCreate returns and the views
		// are attached.
		tvLocation.post(new Runnable() {
			@Override
			public void run() {
				showLocationChooser();
			}
		});
	}

	private void initSearch()
	{
		btnClear.setVisibility(View.GONE);

		mLocationNameAdapter = new LocationAdapter();
		// Clears the reverse-geocoded hint while the user types.
		tvLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tvLocation.setHint("");
				}
			}
		});

		tvLocation.setAdapter(mLocationNameAdapter);
		tvLocation.setImeActionLabel(getString(R.string.done), EditorInfo.IME_ACTION_DONE);

		// Done hides the keyboard, drops focus, disables the field and geocodes its text. The
		// callback re-enables it and centres the map if there is exactly one match, shows a
		// chooser dialog for several, and does nothing for none.
		tvLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tvLocation.getWindowToken(), 0);

				defaultFocusedView.requestFocus();
				tvLocation.setEnabled(false);
				tvLocation.dismissDropDown();

				tvLocation.setHint("");

				loadAddresses(new Runnable() {  
					@Override
					public void run() {
						tvLocation.setEnabled(true);

						String text = tvLocation.getText().toString();
						// The cache is read again because loadAddresses may just have stored a
						// fresh list; when the lookup failed nothing is cached and mAddresses
						// keeps its previous suggestions.
						List<Address> ad = mSuggestions.get(text);
						if (ad != null) {
							mAddresses = ad;
						}

						if (!mAddresses.isEmpty()) {
							if (mAddresses.size() > 1) {
								showAddressDialog();
							}
							else {
								Address a = mAddresses.get(0);
								mLatitude = (float) a.getLatitude();
								mLongtitude = (float) a.getLongitude();
								// GeoPoint takes microdegrees: 55.75° becomes 55750000.
								mapController.animateTo(new GeoPoint((int) (mLatitude * 1E6f), (int) (mLongtitude * 1E6f)));
								updateHint();
							}
						}
					}
				});
				return true;
			}
		});

		tvLocation.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cancelling before reposting restarts the DELAY window on every edit.
				tvLocation.removeCallbacks(mTextChangedRunnable);
				tvLocation.postDelayed(mTextChangedRunnable, DELAY);

				if (TextUtils.isEmpty(tvLocation.getText().toString())) {
					btnClear.setVisibility(View.GONE);
				}
				else {
					btnClear.setVisibility(View.VISIBLE);
				}
			}
		});

		tvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tvLocation.getWindowToken(), 0);

				defaultFocusedView.requestFocus();
				// The position indexes mAddresses, the same list the adapter rendered.
				Address a = mAddresses.get(position);
				mLatitude = (float) a.getLatitude();
				mLongtitude = (float) a.getLongitude();
				mapController.animateTo(new GeoPoint((int) (mLatitude * 1E6f), (int) (mLongtitude * 1E6f)));
				updateHint();
			}
		});
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the text fires the watcher, which hides this button and schedules a
				// lookup.
				tvLocation.setText("");
			}
		});	
	}
	
	private void showAddressDialog() 
	{
		// Labels are built in mAddresses order, so a dialog position maps straight to its Address.
		final List<String> items = new ArrayList<String>();
		for (Address a : mAddresses) {
			items.add(getAddressString(a));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fly_choose_location);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				Address a = mAddresses.get(position);
				mLatitude = (float) a.getLatitude();
				mLongtitude = (float) a.getLongitude();
				mapController.animateTo(new GeoPoint((int) (mLatitude * 1E6f), (int) (mLongtitude * 1E6f)));
				updateHint();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Enters list mode. The map is moved into the header only when coming from the chooser,
	 * because in list mode it is already there. The standard action bar is restored, the map is
	 * centred on the saved fly point (or the home location if none) at the saved zoom, and a
	 * one-item airplane overlay is placed there; tapping it reopens the chooser.
	 */
	private void showUsersList()
	{
		mUsersListShown = true;
		mLocationChooser.setVisibility(View.GONE);
		usersList.setVisibility(View.VISIBLE);
		locationChooserMapContainer.removeAllViews();

		if (!mListMode) {
			usersListMapContainer.addView(mapView);
		}

		ab.setCustomView(null);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ActionBarHelper.updateActionBar(ab, null);

		int zoomLevel = DEFALUT_ZOOM_LEVEL;
		if (Prefs.containsKey("PREFS_FLY_MODE_ZOOM_LEVEL")) {
			zoomLevel = Prefs.getIntProperty("PREFS_FLY_MODE_ZOOM_LEVEL");
		}
		
		int latitude;
		int longitude;
		// Points are stored in degrees and converted to microdegrees; the longitude key is read
		// whenever the latitude key exists, as doneClicked writes both.
		if (Prefs.containsKey("PREFS_FLY_MODE_LATITUDE")) {
			latitude = (int) (Prefs.getFloatProperty("PREFS_FLY_MODE_LATITUDE") * 1E6f);
			longitude = (int) (Prefs.getFloatProperty("PREFS_FLY_MODE_LONGTITUDE") * 1E6f);
		}
		else {
			latitude = (int) (Prefs.getFloatProperty("loc_latitude") * 1E6f);
			longitude = (int) (Prefs.getFloatProperty("loc_longitude") * 1E6f);
		}

		GeoPoint point = new GeoPoint(latitude, longitude);
		mapController.setCenter(point);
		mapController.setZoom(zoomLevel);

		Drawable drawable = this.getResources().getDrawable(airplaneRes);
		// Clearing drops the chooser's centre-marker overlay so only the airplane is shown.
		mapView.getOverlays().clear();

		mItemizedOverlay = new MyItemizedOverlay(drawable, new OverlayItem(point, "", ""));
		mapView.getOverlays().add(mItemizedOverlay);

		mapView.invalidate();
		
		mListMode = true;
		// Rebuilds the menu so the search item appears for list mode.
		invalidateOptionsMenu();
	}
	
	@Override
	protected boolean actionBarNotifications() {
		return true;
	}
	
	public void ajaxLoadMoreUsers() {
		loadMoreUsers();
	}

	/**
	 * Set when a page comes back empty; blocks further loads until a refresh resets it.
	 */
	private boolean allDataLoaded = false;
	/**
	 * Echoed back to the server on each request and passed to OneUserActivity.
	 */
	private boolean lastPageFromServer = false;

	/**
	 * Number of non-empty pages received so far, which is also the index of the next page
	 * requested.
	 */
	private Integer page = 0;
	
	private boolean loadingPage = false;
	/**
	 * Incremented per request; a callback whose captured number is no longer the latest is
	 * discarded.
	 */
	private int loadRequest = 0;
	
	/**
	 * Loads the next page unless one is in flight or the end was reached. Page 0 swaps the content
	 * for a full loading view; later pages only show the action-bar spinner.
	 */
	public void loadMoreUsers() {
		if (!(loadingPage || allDataLoaded))
		{
			if (page == 0)
				LayoutHelper.hideContentShowLoading(FlyActivity.this);	
			else
				setSupportProgressBarIndeterminateVisibility(true);
			
			loadingPage = true;
			final int request = ++loadRequest;
			api.searchCloseUsers(true, page, lastPageFromServer, new ApiCallback<PaginatedSearchResult<User>>() {
				@Override
				public void callback(ApiResult<PaginatedSearchResult<User>> result) 
				{
					// E.g. a refresh while request 3 is pending sends request 4; when request 3
					// answers, 3 != 4 and it returns without touching the list or the flags.
					if (request != loadRequest) {
						return;
					}
					loadingPage = false;
					if (result.result != null) {
						lastPageFromServer = result.result.pageFromServer;
						// A server page 0 starts a fresh result set: rows are cleared, page reset
						// and the adapter reattached, and the increment below then makes page 1.
						if (result.result.page == 0) {
							mList.clear();
							page = 0;
							listView.setAdapter(mAdapter);
						}
						// An empty page marks the end; a non-empty one appends the rows and
						// advances page.
						if (!result.result.items.isEmpty()) {
							page++;
							UsersAdapterHelper.addAllUsers(result.result.items, mList, true);
							mAdapter.notifyDataSetChanged();
						}
						else {
							allDataLoaded = true;
						}	
						showView(false);
					}	
					else if (result.serverResponseCode == -2) {
						showView(true);
					}
					mPullRefreshListView.onRefreshComplete();
					
					setSupportProgressBarIndeterminateVisibility(false);
					LayoutHelper.hideLoadingShowContent(FlyActivity.this);
				}
			});
		}
	}
	
	/**
	 * Shows exactly one of the list, the empty-result view or the network-down view.
	 */
	private void showView(boolean isNetworkDown)
	{
		if (isNetworkDown) {
			listView.setVisibility(View.GONE);
			emptyResultContainer.setVisibility(View.GONE);
			
			networkDownContainer.setVisibility(View.VISIBLE);
		}
		else {
			networkDownContainer.setVisibility(View.GONE);
			if (mList.isEmpty()) {
				listView.setVisibility(View.GONE);
				emptyResultContainer.setVisibility(View.VISIBLE);
			}
			else {
				listView.setVisibility(View.VISIBLE);
				emptyResultContainer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing before mAdapter exists. It clears loadingPage so a new request goes out even
	 * while one is pending; the pending one's callback is then dropped by the loadRequest check.
	 */
	public void refreshList()
	{
		if (mAdapter != null) {
			page = 0;
			loadingPage = false;
			allDataLoaded = false;
			mList.clear();
			mAdapter.notifyDataSetChanged();
			loadMoreUsers();
		}
	}
	
	/**
	 * Required by the map activity base; no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true; // create in onPrepareOptionsMenu 
	}
	
	/**
	 * The menu is rebuilt on every prepare; item id 1 (search) exists only in list mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (mListMode) 
		{
			menu.add(1, 1, 1, R.string.ab_hint_search)
			.setIcon(R.drawable.ab_icon_search)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	/**
	 * super runs first, but its result is ignored; id 1 opens the filter screen and Home finishes
	 * the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) 
		{
			case 1:
				Intent intent = new Intent(this, SearchUsersActivity.class);
				startActivityForResult(intent, ACTIVITY_CODE_FILTER);
				break;
				
			case android.R.id.home:
				finish();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
	
	/**
	 * Both request codes reload the list and switch to list mode; results other than RESULT_OK are
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case ACTIVITY_CODE_FILTER:
				refreshList();
				showUsersList();
				break;
			case ACTIVITY_CODE_FLY_POINT:
				refreshList();
				showUsersList();
				break;
			}
		}	
	}
	
	/**
	 * Updates the unread count on the first row whose user id matches.
	 */
	@Override
	public void onEventMainThread(MessagesArrivedEvent event) {
		super.onEventMainThread(event);
		String userId = event.userId;
		User oldUser = null;
		for (UsersAdapterModel item : mList) {
			if (item.user != null && item.user.id.equals(userId)) {
				oldUser = item.user;
				break;
			}
		}
		if (oldUser != null) {
			oldUser.newMessagesCount = event.unreadMessagesNumber;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onEventMainThread(MessagesReadEvent event) {
		super.onEventMainThread(event);
		String userId = event.userId;
		User oldUser = null;
		for (UsersAdapterModel item : mList) {
			if (item.user != null && item.user.id.equals(userId)) {
				oldUser = item.user;
				break;
			}
		}
		if (oldUser != null) {
			oldUser.newMessagesCount = 0;		
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes only the first row whose user id matches.
	 */
	public void onEventMainThread(UserRemovedEvent event) {
		String userId = event.userId;
		for (Iterator <UsersAdapterModel> iterator = mList.iterator(); iterator.hasNext();) {
			UsersAdapterModel item = iterator.next();
			if (item.user != null && item.user.id.equals(userId)) {
				iterator.remove();
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	public void onEventMainThread(MyProfileChangedEvent event) {
		ImageHelper.setBlurBackgroundWithMyProfile((ImageView) findViewById(R.id.ivBackground), event.profile);
	}

	/**
	 * Fields are copied onto the existing User object in place so rows keep their instance; the
	 * cost is users in event times rows.
	 */
	public void onEventMainThread(UsersChangedEvent event) {
		for (User user : event.users) {
			User oldUser = null;
			for (UsersAdapterModel item : mList) {
				if (item.user != null && item.user.id.equals(user.id)) {
					oldUser = item.user;
					break;
				}
			}
			if (oldUser != null) {
				JsonHelper.copyFields(user, oldUser);
				mAdapter.notifyDataSetChanged();
			}	
		}
	}
	
	/**
	 * Enters chooser mode: moves the map into the chooser panel, restores the saved place name,
	 * installs the custom action bar with Done and Home, centres on the saved fly point (or home)
	 * at the saved zoom, adds the centre marker and starts a hint lookup. It runs at startup and
	 * when the airplane marker is tapped.
	 */
	private void showLocationChooser()
	{	
		mListMode = false;
		mLocationChooser.setVisibility(View.VISIBLE);
		usersList.setVisibility(View.GONE);
		usersListMapContainer.removeAllViews();
		locationChooserMapContainer.addView(mapView);

		String text = Prefs.getStringProperty("PREFS_FLY_MODE_LOCATION_NAME");
		// Setting the text fires the watcher, so a lookup for the saved name follows after DELAY.
		if (!TextUtils.isEmpty(text))
			tvLocation.setText(text);

		View actionBar = LayoutInflater.from(this).inflate(R.layout.fly_action_bar, null);
		ab.setCustomView(actionBar);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneClicked();
			}
		});
		// Home recentres on the stored home location, replaces the overlay with a fresh centre
		// marker and clears the search text.
		actionBar.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logFlyEvent("Home", null);
				mLatitude = Prefs.getFloatProperty("loc_latitude");
				mLongtitude = Prefs.getFloatProperty("loc_longitude");

				LogHelper.i("-TAG-", "mLatitude = " + mLatitude);
				LogHelper.i("-TAG-", "mLongtitude = " + mLongtitude);
				mapController.setCenter(new GeoPoint((int) (mLatitude * 1E6f), (int) (mLongtitude * 1E6f)));

				mapView.getOverlays().clear();
				mapView.getOverlays().add(new DrawableMapOverlay(getBaseContext(), mapPointRes));
				mapView.invalidate();

				updateHint();
				tvLocation.setText("");
			}
		});

		setSupportProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
		
		mapView.setBuiltInZoomControls(true);

		int zoomLevel = DEFALUT_ZOOM_LEVEL;
		if (Prefs.containsKey("PREFS_FLY_MODE_ZOOM_LEVEL")) {
			zoomLevel = Prefs.getIntProperty("PREFS_FLY_MODE_ZOOM_LEVEL");
		}

		int latitude;
		int longitude;
		
		// Stored in mLatitude and mLongtitude because updateHint below geocodes those fields.
		if (Prefs.containsKey("PREFS_FLY_MODE_LATITUDE")) {
			mLatitude = Prefs.getFloatProperty("PREFS_FLY_MODE_LATITUDE");
			mLongtitude = Prefs.getFloatProperty("PREFS_FLY_MODE_LONGTITUDE");
		}
		else {
			mLatitude = Prefs.getFloatProperty("loc_latitude");
			mLongtitude = Prefs.getFloatProperty("loc_longitude");
		}
		latitude = (int) (mLatitude * 1E6f);
		longitude = (int) (mLongtitude * 1E6f);

		GeoPoint point = new GeoPoint(latitude, longitude);
		mapController.setCenter(point);
		mapController.setZoom(zoomLevel);

		mapView.getOverlays().clear();

		mapView.getOverlays().add(new DrawableMapOverlay(this, mapPointRes));
		mapView.invalidate();

		updateHint();
	}
	
	/**
	 * The profile is fetched asynchronously only to attach the gender; nothing is logged if that
	 * fetch fails, and place is added only when non-null.
	 */
	private void logFlyEvent(final String name, final String place) {
		api.getMyProfile(new ApiCallback<Profile>() {
			@Override
			public void callback(ApiResult<Profile> result) {
				if (result.result != null) {
					String gender = AppUtils.getFlurryGender(result.result);
					if (place == null) {
						FlurryAgent.logEvent("Fly", AppUtils.getFlurryMap("Fly", name, "Gender", gender));
					}
					else {
						FlurryAgent.logEvent("Fly", AppUtils.getFlurryMap("Fly", name, "Gender", gender, "Place", place));
					}
				}
			}
		});
	}

	/**
	 * Confirms the point. Prefs must be written before showUsersList, which reads them to centre
	 * the map; refreshList then reloads users for the new point.
	 */
	private void doneClicked() {
		logFlyEvent("Choose point on a map", null);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tvLocation.getWindowToken(), 0);
		
		updateCenterCoords();

		Prefs.addFloatProperty("PREFS_FLY_MODE_LATITUDE", mLatitude);
		Prefs.addFloatProperty("PREFS_FLY_MODE_LONGTITUDE", mLongtitude);
		Prefs.addIntProperty("PREFS_FLY_MODE_ZOOM_LEVEL", mapView.getZoomLevel());
		Prefs.addStringProperty("PREFS_FLY_MODE_LOCATION_NAME", tvLocation.getText().toString());

		setResult(Activity.RESULT_OK);
		showUsersList();
		refreshList();
	}
	
	/**
	 * Converts the map's centre pixel to degrees, e.g. a 1080×1200 view samples (540, 600) and
	 * 55750000 microdegrees becomes 55.75.
	 */
	private void updateCenterCoords()
	{
		Projection projection = mapView.getProjection();
		GeoPoint point = projection.fromPixels(mapView.getWidth()/2, mapView.getHeight()/2);  

		mLatitude = point.getLatitudeE6() / 1E6f;
		mLongtitude = point.getLongitudeE6() / 1E6f;
	}
	
	/**
	 * Back from a chooser opened over the list returns to the list; otherwise it logs a discard
	 * and falls through to default handling, which leaves the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (!mListMode && mUsersListShown) {
				showUsersList();
				return true;
			}
			logFlyEvent("Discard", null);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refreshes the dropdown only if the cache holds an entry for the current text, which may have
	 * changed since the lookup began.
	 */
	private void updateAddresses() {
		String text = tvLocation.getText().toString();
		List<Address> ad = mSuggestions.get(text);
		if (ad != null) {
			mAddresses = ad;
			mLocationNameAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * "Locality, Country" when both exist, else whichever one exists: Paris and France give
	 * "Paris, France", only France gives "France", and both null gives null.
	 */
	private String getAddressString(Address address) {
		return (     
				(address.getLocality() != null && address.getCountryName() != null) ? 
						address.getLocality() + ", " + address.getCountryName() 
						: 
							(address.getLocality() != null ? address.getLocality() : address.getCountryName()));
	}

	/**
	 * Suggestions need coordinates and at least one of locality or country, so getAddressString
	 * never yields null for them.
	 */
	private boolean addressHasRequiredFields(Address address) {
		return address.hasLatitude() && address.hasLongitude() && 
				(address.getLocality() != null || address.getCountryName() != null);
	}

	/**
	 * Every call logs the search. A cache hit is used at once; a miss geocodes up to 5 results in
	 * the background, falling back to the web service on IOException, filters them and caches them
	 * under the text captured at the start. Either way the callback, or else updateAddresses, runs
	 * on the UI thread.
	 */
	private void loadAddresses(final Runnable callback) {
		final String text = tvLocation.getText().toString();
		logFlyEvent("Search", text);

		List<Address> ad = mSuggestions.get(text);
		if (ad != null) {
			mAddresses = ad;
			if (callback != null) {
				callback.run();
			}
			else {
				updateAddresses();
			}
		}
		else {
			new AsyncTask<Void, Void, List<Address>>() {
				// Filters in place: entries lacking required fields and later entries whose label
				// repeats an earlier one are removed, so two "Paris, France" results keep only the
				// first.
				private List<Address> proccessAddresses(List<Address> addresses) {
					Log.i("-TAG-", "addresses = " + text + "  " + addresses);
					Set<String> names = new HashSet<String>();
					for (Iterator <Address> iterator = addresses.iterator(); iterator.hasNext();) {	
						Address a = iterator.next();
						String name = getAddressString(a);
						if (!addressHasRequiredFields(a) || names.contains(name)) {
							iterator.remove();
						} 
						else {
							names.add(name);
						}
					}
					return addresses;
				}

				@Override
				protected List<Address> doInBackground(Void... params) {
					List<Address> list = null;
					Geocoder geocoder = new Geocoder(FlyActivity.this, Locale.getDefault());
					try {
						List<Address> addresses = geocoder.getFromLocationName(text, 5);
						if (addresses != null) {
							list = proccessAddresses(addresses);
						}
					} catch (IOException e) {
						e.printStackTrace();
						List<Address> addresses = getLocationInfo(text, null, null);
						if (addresses != null) {
							list = proccessAddresses(addresses);
						}
					}
					return list;
				}

				@Override
				protected void onPostExecute(List<Address> result) {
					// Null results are not cached, so the same text is geocoded again next time.
					if (result != null) {
						mSuggestions.put(text, result);
					}

					if (callback != null) {
						callback.run();
					} 
					else {
						updateAddresses();
					}
				}
			}.execute();
		}
	}
	/**
	 * Exactly one of address or lat/lng is used, and address takes precedence. Network and
	 * protocol errors give null; otherwise this returns a list, possibly empty.
	 */
	private List<Address> getLocationInfo(String address, Float latitude, Float longitude) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			String params = null;

			if (address != null) {
				params = "address=" + URLEncoder.encode(address, "UTF-8"); 	
			} 
			else {
				params = "latlng=" + latitude + "," + longitude;
			}
			// The query language comes from the default locale; in the coordinate form the Float
			// values are appended as their string forms.
			HttpPost httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?" 
					+ params + "&sensor=false&language=" + Locale.getDefault().getLanguage());

			HttpClient client = new DefaultHttpClient();
			stringBuilder = new StringBuilder();

			try {
				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The body is read as UTF-8 line by line; the added newlines don't affect JSON
					// parsing.
					BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
					try {
						String line = in.readLine();
						while (line != null) {
							stringBuilder.append(line).append('\n');
							line = in.readLine();
						}
					} finally {
						in.close();
					}
				}
			} finally {
				// The connection manager is shut down in finally, even when execution or reading
				// throws.
				client.getConnectionManager().shutdown();
			}
		} 
		catch (ClientProtocolException e) {
			return null;
		} 
		catch (IOException e) {
			return null;
		}
		return convertToAddresses(stringBuilder.toString());
	}

	private List<Address> convertToAddresses(String str) {
		List<Address> res = new ArrayList<Address>();

		Gson gson = new Gson();
		JsonGeocoderResult r = null;
		try {
			r = gson.fromJson(str, JsonGeocoderResult.class);
		} catch (Exception e) {
		}

		if (r != null && r.results != null) {
			for (JsonAddress ja : r.results) {
				Address a = new Address(Locale.getDefault());
				if (ja.geometry != null && ja.geometry.location != null && ja.geometry.location.lat != null && ja.geometry.location.lng != null) {
					a.setLatitude(ja.geometry.location.lat);
					a.setLongitude(ja.geometry.location.lng);

					if (ja.address_components != null) {
						int i = 0;
						for (AddressComponent aa : ja.address_components) {
							if (aa.types != null && aa.long_name != null) {
								a.setAddressLine(i, aa.long_name);
								i++;

								if (aa.types.contains("locality")) {
									a.setLocality(aa.long_name);
								}
								if (aa.types.contains("country")) {
									a.setCountryName(aa.long_name);
								}
								if (aa.types.contains("sublocality")) {
									a.setSubLocality(aa.long_name);
								}
							}
						}
						res.add(a);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Records only the newest point; skipped when no geocoder backend exists.
	 */
	private void updateHint() {
		if (Build.VERSION.SDK_INT >= 9 && !Geocoder.isPresent()) {
			return;
		}
		lastPoint = new PointF(mLatitude, mLongtitude);
		updateHint2();
	}

	/**
	 * Single-flight with coalescing: while a task runs, new points just overwrite lastPoint, and
	 * the finished task calls this again to geocode only the newest one. A drag emitting A, B and
	 * C while A runs geocodes A, then C.
	 */
	private void updateHint2() {
		if (mHintisLoading || lastPoint == null) {
			return;
		}
		final float latitude = lastPoint.x;
		final float longitude = lastPoint.y;

		mHintisLoading = true;
		lastPoint = null;

		new AsyncTask<Void, Void, Address>() {
			@Override
			protected Address doInBackground(Void... params) {
				Geocoder geocoder = new Geocoder(FlyActivity.this, Locale.getDefault());
				try {
					List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
					if (list != null && !list.isEmpty()) {
						return list.get(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
					List<Address> list = getLocationInfo(null, latitude, longitude);
					if (list != null && !list.isEmpty()) {
						return list.get(0);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Address result) {
				if (result != null) {
					// Builds ", street, sublocality, locality, country" from whichever parts exist
					// and strips the leading ", ", so Paris and France become "Paris, France".
					String s = "";
					if (result.getThoroughfare() != null) {
						s += ", " + result.getThoroughfare();
					}
					if (result.getSubLocality() != null) {
						s += ", " + result.getSubLocality();
					}
					if (result.getLocality() != null) {
						s += ", " + result.getLocality();
					}
					if (result.getCountryName() != null) {
						s += ", " + result.getCountryName();
					}
					
					// The hint is left unchanged while the field has focus or when no part was
					// found.
					if (!(TextUtils.isEmpty(s) || tvLocation.hasFocus())) {
						tvLocation.setHint(s.substring(2));
					}
				}
				mHintisLoading = false;	
				updateHint2();
			}
		}.execute();
	}

	/**
	 * Renders mAddresses directly, with position as id; getItem returns the label, which the field
	 * shows when a suggestion is picked. The filter it returns yields null results and publishes
	 * nothing, so the list changes only through updateAddresses.
	 */
	private class LocationAdapter extends BaseAdapter implements Filterable {
		@Override
		public int getCount() {
			return mAddresses.size();
		}

		@Override
		public Object getItem(int position) {
			Address a = mAddresses.get(position);
			return getAddressString(a);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(FlyActivity.this).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
			}

			Address a = mAddresses.get(position);

			((TextView) convertView.findViewById(android.R.id.text1)).setText(getAddressString(a));
			((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(0xff555555);

			return convertView;
		}

		@Override
		public Filter getFilter() {
			return new ArrayFilter();
		}

		private class ArrayFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				return null;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {}
		}
	}

	/**
	 * Gson models for the geocoding JSON; Gson matches by field name, so these names must equal
	 * the JSON keys.
	 */
	public static class JsonLocation {
		Double lat;
		Double lng;
	}

	public static class JsonGeometry {
		JsonLocation location;
	}

	public static class AddressComponent {
		String long_name;
		String short_name;
		List<String> types;
	}

	public static class JsonAddress {
		AddressComponent[] address_components;
		String formatted_address;
		JsonGeometry geometry;
		String[] types;
	}

	public static class JsonGeocoderResult {
		List<JsonAddress> results;
	}

	/**
	 * One-item overlay showing the airplane marker centred on the fly point. populate runs after
	 * mOverlay is set because it queries size and createItem.
	 */
	private class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private OverlayItem mOverlay;
		private GestureDetector mGestureDetector;

		public MyItemizedOverlay(Drawable defaultMarker, OverlayItem item) {
			super(boundCenter(defaultMarker));
			mOverlay = item;
			populate();
			mGestureDetector = new GestureDetector(FlyActivity.this, new MyGestureDetector());
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlay;
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			mGestureDetector.onTouchEvent(e);
			// Consuming every touch keeps the header map from panning and routes taps to the
			// gesture detector.
			return true;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			return super.draw(canvas, mapView, false, when);
		}

		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A single tap anywhere on the header map reopens the chooser.
				showLocationChooser();
				return true;
			}
		}
	}

	/**
	 * Draws the marker fixed at the chooser's centre while the map moves beneath it. Moves and
	 * releases update the centre coordinates and the hint, and clear the search text if the centre
	 * moved since the touch began; a tap near the centre confirms like Done.
	 */
	private class DrawableMapOverlay extends Overlay {

		private final Bitmap mMarkerBitmap;

		private GeoPoint startPoint;
		private GeoPoint endPoint;

		public DrawableMapOverlay(Context context, int drawable) {
			mMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);

			// The marker is centred on the chooser panel rather than on the map view.
			Point screenPoint = new Point(mLocationChooser.getWidth()/2, mLocationChooser.getHeight()/2);
			canvas.drawBitmap(mMarkerBitmap, screenPoint.x - mMarkerBitmap.getWidth()/2, screenPoint.y - mMarkerBitmap.getHeight()/2, null);

			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, final MapView mv) {

			Projection projection = mapView.getProjection();
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The centre at touch-down is kept for comparison on move or release.
				startPoint = projection.fromPixels(mapView.getWidth()/2, mapView.getHeight()/2);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				updateCenterCoords();
				updateHint();

				endPoint = projection.fromPixels(mapView.getWidth()/2, mapView.getHeight()/2); 
				// Compared in microdegrees, so any change clears the text tied to the old search.
				if (startPoint.getLatitudeE6() != endPoint.getLatitudeE6() || startPoint.getLongitudeE6() != endPoint.getLongitudeE6()) {
					tvLocation.setText("");
				}
				break;
			}	
			// Delegating keeps normal map panning.
			return super.onTouchEvent(event, mv);
		}
		
		@Override
		public boolean onTap(GeoPoint gp, final MapView mv) {
			boolean res = false;
			// 30 dp half-width: at density 2.0 this is 60 px, a 120×120 px box around the centre.
			float d = 30 * mv.getContext().getResources().getDisplayMetrics().density;
			Point p = new Point();
			mv.getProjection().toPixels(gp, p);
			if (mv.getWidth()/2 - d <= p.x && p.x <= mv.getWidth()/2 + d && mv.getHeight()/2 - d <= p.y && p.y <= mv.getHeight()/2 + d) {
				res = true;
				// Posted so doneClicked, which swaps overlays and moves the map between
				// containers, runs after tap handling returns.
				mapView.post(new Runnable() {
					@Override
					public void run() {
						doneClicked();
					}
				});
			}
			else {
				res = super.onTap(gp, mv);
			}
			return res;
		}
	}
}
