/*
 * Lets the user pick an interest to add. The list shows popular interests while the box holds
 * fewer than two non-space characters, and server suggestions for the typed text otherwise. Typing
 * restarts a one-second timer, and only a pause in typing triggers loadList; the button and the
 * refresh menu item reload at once. Suggestions are cached per exact text, and stale responses are
 * dropped by comparing against the current adapter or query. Tapping a row sends that one name to
 * the server, and success sets RESULT_OK and closes the screen.
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.InterestsAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.models.Interest;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class InterestsAddActivity extends IamActivity {

	/**
	 * Milliseconds of typing pause before the list reloads.
	 */
	private static final int						delay				= 1000;

	private static final String						EXTRA_SOURCE		= "EXTRA_SOURCE";

	@InjectView(R.id.etNewItem)
	private EditText								etNewItem;

	@InjectView(R.id.listView)
	private ListView								listView;

	@Inject
	private Api										api;

	private InterestsAdapter						mAdapter;

	private List<Interest>							mAdapterList;

	private List<Interest>							topInterests;

	/**
	 * Text whose suggestion request is the latest one; responses for any other text are cached but
	 * not shown. Cleared at the start of each load.
	 */
	private String									currentLoadingSuggestion;

	/**
	 * Keyed by the raw typed text, spaces included, and bounded at 200 entries because each list
	 * counts as one.
	 */
	private LruCache<String, List<Interest>>		suggestions			= new LruCache<String, List<Interest>>(200);

	private Source									source;

	private Runnable								onTextChanged		= new Runnable() {
																			@Override
																			public void run() {
																				loadList();

																			}
																		};

	public enum Source {
		Profile, Search
	}

	public static Bundle getIntextExtras(Source source) {
		Bundle res = new Bundle();
		res.putSerializable(EXTRA_SOURCE, source);
		return res;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.interests_add_activity);
		FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Add interest"));

		// Null when the extra is absent, which logEvent treats the same as Search.
		source = (Source) getIntent().getSerializableExtra(EXTRA_SOURCE);

		LayoutHelper.hideContentShowLoading(this);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		mAdapterList = new ArrayList<Interest>();

		// Runs once before the watcher is attached, so the first list does not wait for the typing
		// delay.
		loadList();

		etNewItem.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// reload the list only once typing has paused
				etNewItem.removeCallbacks(onTextChanged);
				etNewItem.postDelayed(onTextChanged, delay);
			}
		});

		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadList();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.loading);
				dialog.show(getSupportFragmentManager(), DialogHelper.getTagOfRemovableDialog(getSupportFragmentManager()));

				final InterestsAdapter.InterestAdapterItem item = (InterestsAdapter.InterestAdapterItem) listView.getItemAtPosition(position);
				// Logged as an add when the row is tapped, before the server answers.
				logEvent(true, item.interest.name);
				api.addInterests(Arrays.asList(item.interest.name), new ApiCallbackWithCodesProcessing<Boolean>(InterestsAddActivity.this) {
					@Override
					public void callback(ApiResult<Boolean> result) {
						super.callback(result);
						// Only an explicit true counts. A null or false result keeps the screen
						// open and just dismisses the progress dialog so another row can be tried.
						if (result.result != null && result.result) {
							EasyTracker.getTracker().sendEvent("Interest", "Add interest", item.interest.name, null);
							setResult(RESULT_OK);
							finish();
						}
						else {
							dialog.dismissCatchingAllStateExceptions();
						}
					}
				});
			}
		});

	}

	private void logEvent(boolean success, String interestName) {
		// Screens opened from the profile use one event with a yes/discard attribute. Any other
		// source, null included, uses separate add and discard events.
		if (source == Source.Profile) {
			FlurryAgent.logEvent("Add interest profile", AppUtils.getFlurryMap("Add interest", success ? "yes" : "discard", "Interests", interestName));
		} else {
			if (success) FlurryAgent.logEvent("Added interest - search", AppUtils.getFlurryMap("Interests", interestName));
			else FlurryAgent.logEvent("Discard add interest - search", AppUtils.getFlurryMap("Interests", interestName));
		}
	}

	private void loadList() {
		final String text = etNewItem.getText().toString();
		currentLoadingSuggestion = null;
		LayoutHelper.hideContentShowLoading(this);
		// Whitespace is removed only for the length test. For example, " a " becomes "a" (1 char)
		// and shows the popular list, while "ab c" becomes "abc" (3 chars) and is searched and
		// cached under "ab c".
		String textWithoutSpaces = text.toString().replaceAll("(\\s+)", "");
		if (textWithoutSpaces.length() < 2) {
			// Each load installs a fresh adapter over the same shared list, which lets pending
			// callbacks detect that they are outdated.
			mAdapter = new InterestsAdapter(this, mAdapterList, true, true);
			listView.setAdapter(mAdapter);
			mAdapterList.clear();
			mAdapter.updateItems(mAdapterList);

			if (topInterests != null) {
				mAdapterList.addAll(topInterests);
				mAdapter.updateItems(mAdapterList);
				LayoutHelper.hideLoadingShowContent(this);
			} else {
				final InterestsAdapter adapter = mAdapter;
				api.getTopInterests(new ApiCallbackWithCodesProcessing<Collection<Interest>>(this) {
					@Override
					public void callback(ApiResult<Collection<Interest>> result) {
						super.callback(result);
						// a newer load has replaced the list meanwhile
						if (adapter != mAdapter) return;
						LayoutHelper.hideLoadingShowContent(InterestsAddActivity.this);
						// A null result shows the error empty view, and the popular list stays
						// unfetched, so the next short-text load requests it again.
						if (result.result != null) {
							setEmptyView(false);
							topInterests = new ArrayList<Interest>();
							topInterests.addAll(result.result);

							mAdapterList.addAll(topInterests);
							mAdapter.updateItems(mAdapterList);
						}
						else {
							setEmptyView(true);
						}
					}
				});
			}
		} else {
			List<Interest> sug = suggestions.get(text);

			mAdapter = new InterestsAdapter(this, mAdapterList, false, true);
			listView.setAdapter(mAdapter);
			mAdapterList.clear();
			mAdapter.updateItems(mAdapterList);

			if (sug != null) {
				setEmptyView(false);
				mAdapterList.addAll(sug);
				mAdapter.updateItems(mAdapterList);
				LayoutHelper.hideLoadingShowContent(this);
			} else {

				api.getSuggestedInterests(text, new ApiCallbackWithCodesProcessing<List<Interest>>(this) {
					@Override
					public void callback(ApiResult<List<Interest>> result) {
						super.callback(result);
						if (result.result != null) {
							List<Interest> list = result.result;
							boolean contains = false;
							for (Interest i : list) {
								// The match ignores case. Typing "chess" with a result named
								// "Chess" adds nothing, while results holding only "chess club"
								// get a new "chess" entry at the top.
								if (i.name.toLowerCase().equals(text.toLowerCase())) {
									contains = true;
									break;
								}
							}
							// offer the typed text itself as a new interest
							if (!contains) {
								list.add(0, new Interest(text, 0, null));
							}
							// Cached before the staleness check, so a superseded answer still
							// serves a later identical query from the cache.
							suggestions.put(text, list);
							// a newer query has been started meanwhile
							if (!text.equals(currentLoadingSuggestion)) return;
							setEmptyView(false);
							mAdapterList.addAll(list);
							mAdapter.updateItems(mAdapterList);
						}
						else {
							setEmptyView(true);
						}
						// On success this line is reached only for the current query, because the
						// stale return above skips it. On a null result it runs for any query.
						LayoutHelper.hideLoadingShowContent(InterestsAddActivity.this);
					}
				});
				// Set after the request is issued; a result for this text is shown only while no
				// later load has reset or replaced this value.
				currentLoadingSuggestion = text;
			}
		}
	}

	/**
	 * Error mode uses the first empty container and hides the second, and the no-results mode does
	 * the reverse.
	 */
	private void setEmptyView(boolean withError) {
		if (withError) {
			listView.setEmptyView(findViewById(R.id.emptyResultContainer));
			findViewById(R.id.emptyResultContainer2).setVisibility(View.GONE);
		}
		else {
			listView.setEmptyView(findViewById(R.id.emptyResultContainer2));
			findViewById(R.id.emptyResultContainer).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(1, 1, 1, R.string.ab_hint_refresh).setIcon(R.drawable.ab_icon_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not; the home button counts as a discard of the
		// current text.
		switch (item.getItemId()) {
			case 1:
				loadList();
				break;
			case android.R.id.home:
				logEvent(false, etNewItem.getText().toString());
				finish();
				break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// The discard is logged after super, which finishes the activity, using the text still in
		// the field.
		super.onBackPressed();
		logEvent(false, etNewItem.getText().toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected boolean actionBarNotifications() {
		return true;
	}

}
