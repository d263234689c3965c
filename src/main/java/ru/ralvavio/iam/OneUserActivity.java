/*
 * Shows a swipeable pager of user profiles, one OneUserFragment per id in the ids list, in list
 * order. View and NFC links are rewritten into a one-id intent; if the app has no client id or the
 * license is not accepted, the id is saved in prefs and the splash or license screen opens
 * instead. When the list came from a search, paging near its end fetches the next search page and
 * appends new ids. Fragment events fill a capped user cache that the title and options menu read,
 * and removal events restart the activity with a shorter list.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.util.AQUtility;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.api.UserMyProfileResult;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.ShowcaseHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.ChooserDialogFragment;

public class OneUserActivity extends IamActivity implements ChooserDialogFragment.ChooserDialogListener {
    /**
     * Picks which API call loadNextSearchPage uses for more ids; read from the PARAM_SEARCH_TYPE
     * extra, nearby when the extra is absent.
     */
    public enum OneUserSearchType {SEARCH_TYPE_NEARBY, SEARCH_TYPE_INTERESTS}

    ;

    // кеш загруженных юзеров, хранятся только последние 100
    private Map<String, User> users = new LinkedHashMap<String, User>() {

        private static final int MAX_USERS_COUNT = 100;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, User> eldest) {
            // Checked after each put, so the map never holds more than 100 entries once a put
            // returns; the 101st distinct user evicts the first.
            return size() > MAX_USERS_COUNT;
        }
    };

    /**
     * Id of the user whose page opens first; also passed on to ChatsActivity.
     */
    public static final String PARAM_USER_ID = "userId";
    /**
     * Serializable ArrayList<String> of ids; its order is the pager's page order.
     */
    public static final String PARAM_IDS = "ids";
    /**
     * Passed to each fragment and to the nearby search request.
     */
    public static final String PARAM_IN_FLY_MODE = "PARAM_IN_FLY_MODE";

    public static final String PARAM_CAME_FROM_CHAT = "cameFromChat"; // true - активити открыта из чата, и переход в чат просто закрывает её

    /**
     * The mere presence of this key marks the list as search results and turns on paging; its
     * value is the next page number to request.
     */
    public static final String PARAM_SEARCH_PAGE = "search_page";
    /**
     * Sent back with each page request and replaced by pageFromServer from each successful
     * response.
     */
    public static final String PARAM_LAST_PAGE_FROM_SERVER = "lastPageFromServer";

    public static final String PARAM_SEARCH_TYPE = "search_type";
    /**
     * A single string that SQLHelper.stringToArray splits into the interest list for the interests
     * search.
     */
    public static final String PARAM_SEARCH_INTERESTS = "search_interests";


    // список идентификаторов отображаемых юзеров
    private ArrayList<String> ids;

    private MyAdapter mAdapter;
    private boolean mInFlyMode;
    private boolean cameFromChat;

    /**
     * Next page to request; only a response with items advances it, so an empty page is asked for
     * again next time.
     */
    private int searchPage;
    private boolean lastPageFromServer;
    /**
     * True only when the extras carried PARAM_SEARCH_PAGE; loadNextSearchPage does nothing without
     * it.
     */
    private boolean resultsFromSearch;
    /**
     * True between onResume and onPause, so a removal that arrives in the background waits for the
     * next onResume.
     */
    private boolean resumed = false;
    /**
     * Position queued for removal by a UserRemovedEvent; -1 means none is queued.
     */
    private int deleteItem = -1;
    private OneUserSearchType searchType = OneUserSearchType.SEARCH_TYPE_NEARBY;
    private List<String> searchInterests = null;

    /**
     * The signed-in user's own profile, filled by an asynchronous getMyProfile callback and null
     * until it arrives, so every use checks it.
     */
    private Profile profile;
    @Inject
    private Api api;


    // подготовка интента к старту этой же активити с текущей пейджой
    public Bundle getIntentBundle() {
        // Starts from the current extras so fly mode, search type and interests carry over, then
        // puts in the id list as it is now, which may have grown from paging.
        Bundle b = new Bundle(getIntent().getExtras());
        b.putSerializable(PARAM_IDS, ids);
        // Page fields are written only for a search-based intent, so a plain list never gains the
        // key that turns paging on.
        if (b.containsKey(PARAM_SEARCH_PAGE)) {
            b.putInt(PARAM_SEARCH_PAGE, searchPage);
            b.putBoolean(PARAM_LAST_PAGE_FROM_SERVER, lastPageFromServer);
        }
        return b;
    }


    /**
     * Used as the menu group id, the share item id and the request code for AppMenuActivity;
     * APP_MENU_DIALOG + 1 is the overflow item id.
     */
    private static final int APP_MENU_DIALOG = 1;

    @InjectView(R.id.pager)
    private ViewPager mPager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oneuser_pager);

        // Defers closing until the extras are parsed, so a redirect to splash or license still
        // stops before the pager is built.
        boolean finish = false;

        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            List<String> segments = intent.getData().getPathSegments();
            String id = null;
            LogHelper.i("-TAG-", "scheme from URL = " + intent.getData().getScheme());
            // For http links the id is the second path segment, e.g. /users/42 gives "42"; for
            // other schemes it is the first, as in the URI the NFC callback below builds, where
            // "users" is the host and the id is the only path segment.
            if (TextUtils.equals(intent.getData().getScheme(), "http")) {
                if (segments.size() > 1) id = segments.get(1);
            } else {
                if (!segments.isEmpty()) id = segments.get(0);
            }
            if (id != null) {
                // Replacing the intent makes the rest of onCreate, and getIntentBundle, read the
                // link's id as ordinary extras; the one-element list gives a single-page pager.
                Intent newIntent = new Intent();
                newIntent.putExtra(PARAM_USER_ID, id);
                newIntent.putExtra(PARAM_IDS, new ArrayList<>(Arrays.asList(id)));
                setIntent(newIntent);

                // Without a client id the splash screen opens, otherwise the license screen; the
                // saved PREFS_SHARE_USER_ID lets the id survive that detour, and the flags clear
                // this screen off the task.
                if (Prefs.getStringProperty("client_id") == null || !Prefs.getBooleanProperty("license_agreement_accept")) {
                    Prefs.addStringProperty("PREFS_SHARE_USER_ID", id);
                    Intent i;
                    if (Prefs.getStringProperty("client_id") == null) {
                        i = new Intent(OneUserActivity.this, SplashActivity.class);

                    } else {
                        i = new Intent(OneUserActivity.this, LicenseAgreementActivity.class);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish = true;
                } else {
                    // Once the app is set up, a stale saved id from an earlier link is dropped.
                    Prefs.deleteKey("PREFS_SHARE_USER_ID");
                }
            }
        }
        // Asynchronous, so profile can still be null at the showcase check a few lines below and
        // in the menu handlers.
        api.getMyProfile(new ApiCallback<Profile>() {
            @Override
            public void callback(ApiResult<Profile> result) {
                profile = result.result;
            }
        });

        // Callers must supply extras with PARAM_USER_ID and PARAM_IDS; ids is used below without a
        // null check. A link that names no user leaves no extras, and the screen closes.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        String userId = extras.getString(PARAM_USER_ID);
        // Unchecked cast; the extra must be an ArrayList<String>, which both this class and
        // deleteFragment put in.
        ids = (ArrayList<String>) extras.getSerializable(PARAM_IDS);

        cameFromChat = extras.getBoolean(PARAM_CAME_FROM_CHAT, false);
        mInFlyMode = extras.getBoolean(PARAM_IN_FLY_MODE, false);
        // Showcase hint 2 appears only for another user's profile and only while pref "showcase2"
        // is unset.
        if (profile != null && !profile.id.equals(userId) && !Prefs.containsKey("showcase2")) {
            ShowcaseHelper mShowcase = new ShowcaseHelper(OneUserActivity.this, 2);
            mShowcase.show();
        }
        if (extras.containsKey(PARAM_SEARCH_TYPE)) {
            searchType = (OneUserSearchType) extras.getSerializable(PARAM_SEARCH_TYPE);
        } else {
            searchType = OneUserSearchType.SEARCH_TYPE_NEARBY;
        }
        if (extras.containsKey(PARAM_SEARCH_PAGE)) {
            searchPage = extras.getInt(PARAM_SEARCH_PAGE);
            resultsFromSearch = true;
            lastPageFromServer = extras.getBoolean(PARAM_LAST_PAGE_FROM_SERVER);
        } else {
            resultsFromSearch = false;
        }
        if (extras.containsKey(PARAM_SEARCH_INTERESTS)) {
            searchInterests = Arrays.asList(SQLHelper.stringToArray(extras.getString(PARAM_SEARCH_INTERESTS)));
        }


        // -1 means no saved page; the index of userId in ids is used instead, and if the id is not
        // in the list that is -1 too, which ViewPager clamps to the first page.
        int position = -1;

        if (savedInstanceState != null) { // чтобы после поворота положение страницы сохранилось
            position = savedInstanceState.getInt("position", -1);
        }

        if (finish) {
            finish();
            return;
        }

        mAdapter = new MyAdapter(getSupportFragmentManager());

        // Keeps two pages on each side alive, so up to five fragments exist at once, the same
        // count the adapter's LruCache holds.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);

        if (position == -1) {
            position = ids.indexOf(userId);
        }

        mPager.setCurrentItem(position);

        updateWindowTitle();

        // With 20 ids, loading starts once position exceeds 16, i.e. on any of the last three
        // pages.
        if (position > ids.size() - 4) { // близко к концу списка - подгружаем следующую страницу
            loadNextSearchPage();
        }

        // Registered after the first page is set, so the explicit title update and load check
        // above cover that page.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageSelected(int position) {
                updateWindowTitle();
                if (position > ids.size() - 4) { // близко к концу списка - подгружаем следующую страницу
                    loadNextSearchPage();
                }
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        });
        // Android Beam needs API 14; the callback runs at beam time, so it sends whichever page is
        // showing then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(OneUserActivity.this);
            if (nfcAdapter != null) {
                nfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
                    @Override
                    public NdefMessage createNdefMessage(NfcEvent event) {
                        // The URI record carries the user id in the form the link branch in
                        // onCreate parses; the application record makes the receiving device open
                        // this app.
                        String userId = ids.get(mPager.getCurrentItem());
                        NdefMessage msg = new NdefMessage(
                                new NdefRecord[]{NdefRecord.createUri("wobo://users/" + userId)
                                        , NdefRecord.createApplicationRecord("ru.ralvavio.iam")});
                        return msg;
                    }
                }, OneUserActivity.this);
            }
        }

    }

    /**
     * Empty until the page's user is in the users cache; called again when a page is selected and
     * when a user arrives.
     */
    private void updateWindowTitle() {
        CharSequence title = mAdapter.getPageTitle(mPager.getCurrentItem());
        LogHelper.d("-TAG-", "updateWindowTitle [" + title + "]");
        ab.setTitle(title);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the same page shows after rotation.
        outState.putInt("position", mPager.getCurrentItem());
    }

    /**
     * Builds one fragment per position from ids; being a state adapter it destroys far-off
     * fragments, so the cache holds weak references that let the activity reach live fragments
     * without keeping them alive.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {

        private LruCache<Integer, WeakReference<OneUserFragment>> fragments = new LruCache<Integer, WeakReference<OneUserFragment>>(5);

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Tries cache keys 0 through size()-1 and returns the first live fragment whose loaded
         * user has the given id, or null if none matches.
         */
        public Fragment getItemByUserId(String current_user) {
            for (int i = 0; i < fragments.size(); i++) {
                WeakReference<OneUserFragment> w = fragments.get(i);
                if (w != null) {
                    OneUserFragment fragment = w.get();
                    if (fragment != null && fragment.getmUser().id.equals(current_user))
                        return fragment;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            // Follows ids directly, so paging and deletion change the count once
            // notifyDataSetChanged runs.
            return ids.size();
        }

        @Override
        public Fragment getItem(int position) {

            // A new fragment on every call; its weak reference replaces any earlier entry for the
            // same position, and the sixth position stored evicts the least recently used one.
            OneUserFragment res = OneUserFragment.newInstance(ids.get(position), mInFlyMode);
            fragments.put(position, new WeakReference<OneUserFragment>(res));
            return res;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s;
            // Guards positions past the end of the list, which the pager can ask for after ids
            // shrinks.
            if (ids.size() > position) {
                User user = users.get(ids.get(position));
                s = user == null ? "" : NameHelper.makeUserName(user.name, user.age, user.notLoadedProfile, 20);
            } else {
                s = "";
            }
            return s;
        }

        /**
         * Used by the refresh action; null if the page's fragment was never built, was evicted
         * from the cache or was collected.
         */
        public OneUserFragment getCachedItem(int position) {
            WeakReference<OneUserFragment> w = fragments.get(position);
            return w == null ? null : w.get();
        }
    }

    /**
     * Invalidating the menu here lets it show the share item for a user cached while paused; a
     * removal queued while paused is applied now.
     */
    public void onResume() {
        invalidateOptionsMenu();
        super.onResume();
        resumed = true;
        if (deleteItem > -1) {
            deleteFragment();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The image cache is cleaned only when this is the last activity in its task.
        if (isTaskRoot()) {
            AQUtility.cleanCacheAsync(this);
        }
        super.onDestroy();
    }

    /**
     * Caches the user each fragment reports so the title and the share item, which both need a
     * User, can be rebuilt.
     */
    public void onEventMainThread(OneUserFragment.UserReceivedEvent event) {
        users.put(event.user.id, event.user);
        updateWindowTitle();
        invalidateOptionsMenu();
    }

    /**
     * Acts only if the removed id is in the list: the last remaining page closes the screen,
     * otherwise the position is queued and applied now if resumed, or in onResume.
     */
    public void onEventMainThread(UserRemovedEvent event) {
        int position = ids.indexOf(event.userId);
        if (position > -1) {
            if (ids.size() < 2) {
                finish();
            } else {
                deleteItem = position;
                if (resumed) {
                    deleteFragment();
                }
            }
        }
    }

    /**
     * Removes the id and restarts this activity with CLEAR_TOP on the shorter list, opened at the
     * page that took its place, or the one before if the last was removed: [a,b,c] deleting 2
     * opens b at 1; deleting 0 opens b at 0. The new intent carries no search extras, so paging
     * stays off there.
     */
    private void deleteFragment() {
        Intent i = new Intent(OneUserActivity.this, OneUserActivity.class);
        ids.remove(deleteItem);
        mAdapter.notifyDataSetChanged();
        int nextItem = deleteItem < ids.size() ? deleteItem : deleteItem - 1;
        i.putExtra(PARAM_USER_ID, ids.get(nextItem));
        i.putExtra(PARAM_IDS, ids);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void startChat() {
        String userId = ids.get(mPager.getCurrentItem());
        // Opened from a chat, finishing returns to that chat instead of stacking another chat
        // screen.
        if (cameFromChat) {
            finish();
        } else {
            Intent chatIntent = new Intent(OneUserActivity.this, ChatsActivity.class);
            chatIntent.putExtra(PARAM_USER_ID, userId);
            startActivity(chatIntent);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Before the current user is cached only the overflow item shows; onPrepareOptionsMenu
        // replaces the menu with share plus overflow once the user is known.
        menu.add(APP_MENU_DIALOG, APP_MENU_DIALOG + 1, 2, R.string.ab_hint_menu)
                .setIcon(R.drawable.ab_icon_more)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Guards a current page past the end of the list; otherwise the menu stays as it was.
        if (mPager.getCurrentItem() < ids.size()) {
            String userId = ids.get(mPager.getCurrentItem());
            User user = users.get(userId);
            if (user != null) {
                menu.clear();
                menu.add(APP_MENU_DIALOG, APP_MENU_DIALOG, 1, R.string.ab_hint_share)
                        .setIcon(R.drawable.ab_share_contact)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(APP_MENU_DIALOG, APP_MENU_DIALOG + 1, 2, R.string.ab_hint_menu)
                        .setIcon(R.drawable.ab_icon_more)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, home included, is handled only while the current page is inside the list.
        if (mPager.getCurrentItem() < ids.size()) {
            String userId = ids.get(mPager.getCurrentItem());
            User user = users.get(userId);
            switch (item.getItemId()) {
                // Logs the share to analytics, then opens a chooser whose choice comes back
                // through onItemChosen: 0 sends to a chat, 1 opens other options.
                case APP_MENU_DIALOG:
                    EasyTracker.getTracker().sendEvent("User profile", "Share profile", profile != null ? profile.id : null, null);
                    FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Share"));
                    FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Share"));
                    List<ChooserDialogFragment.ChooserItem> items = new ArrayList<>();
                    items.add(new ChooserDialogFragment.ChooserItem(getString(R.string.share_dialog_send_to_chat), ThemeHelper.getDrawableResId(ThemeHelper.SHARE_DIALOD_LOCAL)));
                    items.add(new ChooserDialogFragment.ChooserItem(getString(R.string.share_dialog_other_options), ThemeHelper.getDrawableResId(ThemeHelper.SHARE_DIALOD_OTHER)));
                    ChooserDialogFragment.newInstance(items, getString(R.string.user_share)).show(getSupportFragmentManager(), null);
                    break;
                // Needs profile to tell own page from another's; if it is still null this tap only
                // requests it again and shows nothing. The list order refresh, complain, block is
                // the index order onActivityResult reads; on one's own page only refresh is
                // offered.
                case APP_MENU_DIALOG + 1:
                    if (profile != null) {
                        ArrayList<AppMenuItem> items1 = new ArrayList<>();
                        if (user != null) {
                            items1.add(new AppMenuItem(R.string.refresh));
                            if (!profile.id.equals(userId)) {
                                items1.add(new AppMenuItem(R.string.complain));
                            }
                            if (!profile.id.equals(userId)) {
                                items1.add(new AppMenuItem(R.string.block_user));
                            }
                            Intent intent = new Intent(OneUserActivity.this, AppMenuActivity.class);
                            intent.putExtra("items", items1);
                            startActivityForResult(intent, APP_MENU_DIALOG);
                        }
                    } else {
                        api.getMyProfile(new ApiCallback<Profile>() {
                            @Override
                            public void callback(ApiResult<Profile> result) {
                                profile = result.result;
                            }
                        });
                    }
                    break;
                case android.R.id.home:
                    finish();
                    break;
            }
        }
        return true;
    }

    /**
     * The returned "item" is the index in the list built in onOptionsItemSelected: 0 refresh, 1
     * complain, 2 block. Complain and block need pref "profile_is_activated"; without it the
     * first-auth screen opens instead.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == APP_MENU_DIALOG && resultCode == RESULT_OK) {
            Intent intent;
            String userId = ids.get(mPager.getCurrentItem());
            int item = data.getExtras().getInt("item");
            switch (item) {
                case 0:
                    // Null when the current page's fragment is not cached, in which case refresh
                    // does nothing.
                    OneUserFragment f = mAdapter.getCachedItem(mPager.getCurrentItem());
                    if (f != null) {
                        f.refreshUserFromServer();
                    }
                    break;
                case 1:
                    if (!Prefs.containsKey("profile_is_activated")) {
                        EasyTracker.getTracker().sendEvent("create profile",
                                "create",
                                "complain - menu item on OneUserActivity",
                                null);
                        intent = new Intent(OneUserActivity.this, FirstAuthActivity.class);
                        startActivity(intent);
                    } else {
                        startActivity(ComplainActivity.getStartIntent(OneUserActivity.this, userId, false));
                    }
                    break;
                case 2:
                    if (!Prefs.containsKey("profile_is_activated")) {
                        EasyTracker.getTracker().sendEvent("create profile",
                                "create",
                                "block user - menu item on OneUserActivity",
                                null);
                        intent = new Intent(OneUserActivity.this, FirstAuthActivity.class);
                        startActivity(intent);
                    } else {
                        startActivity(BlockActivity.getStartIntent(OneUserActivity.this, userId));
                    }
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemChosen(final int item) {
        String userId = ids.get(mPager.getCurrentItem());
        // Runs alongside the action below and only feeds analytics; genders of both sides are
        // logged only when the request returns a result.
        api.getUserProfileWithMyProfile(userId, false, new ApiCallback<UserMyProfileResult>() {
            @Override
            public void callback(ApiResult<UserMyProfileResult> result) {
                if (result.result != null) {
                    FlurryAgent.logEvent("Other Profile sharing",
                            AppUtils.getFlurryMap("Way of sharing", item == 0 ? "Other chat" : "What else",
                                    "Gender who share", AppUtils.getFlurryGender(result.result.profile),
                                    "Gender whos\u2019 share", AppUtils.getFlurryGender(result.result.user)));
                }
            }
        });
        // 0 is the in-app chat option from the chooser; it needs an activated profile, else the
        // first-auth screen opens.
        if (item == 0) {
            EasyTracker.getTracker().sendEvent("Share profile", "Other chat", "Chat", null);
            if (!Prefs.containsKey("profile_is_activated")) {
                Intent intent = new Intent(OneUserActivity.this, FirstAuthActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(OneUserActivity.this, ShareToChatActivity.class);
                intent.putExtras(ShareToChatActivity.getIntentExtras(userId));
                startActivity(intent);
            }
        } else {
            EasyTracker.getTracker().sendEvent("Share profile", "Outside app", null, null);
            // Any other choice sends a plain-text message, formatted with the user id, through the
            // system share chooser.
            String body = getString(R.string.share_contact_body, userId);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent, getString(R.string.title_share)));
        }
    }

    /**
     * True while a page request is in flight, so page changes near the end send at most one
     * request; both callbacks clear it whatever the outcome.
     */
    private boolean loadingNextPage;

    /**
     * The two branches differ only in the API call. A successful non-empty page advances
     * searchPage and appends unseen ids, e.g. ids [a,b,c] with page 3 returning [c,d] gives
     * [a,b,c,d] and page 4. An empty page leaves the page number, and a failed request leaves
     * everything but the in-flight flag, so the next trigger repeats the request.
     */
    private void loadNextSearchPage() {
        if (resultsFromSearch && !loadingNextPage) {
            loadingNextPage = true;
            Log.d("-TAG-", "loading page " + searchPage);
            if (searchType == OneUserSearchType.SEARCH_TYPE_NEARBY) {
                api.searchCloseUsers(mInFlyMode, searchPage, lastPageFromServer, new
                        ApiCallbackWithCodesProcessing<PaginatedSearchResult<User>>(this) {
                            @Override
                            public void callback(ApiResult<PaginatedSearchResult<User>> result) {
                                super.callback(result);
                                loadingNextPage = false;
                                if (result.result != null) {
                                    Log.i("-TAG-", "page " + searchPage + " loaded");
                                    lastPageFromServer = result.result.pageFromServer;
                                    if (!result.result.items.isEmpty()) {
                                        searchPage++;
                                        for (User u : result.result.items) {
                                            // Skips ids already shown, so overlapping pages add no
                                            // duplicate pages; the check scans the whole list for
                                            // each user.
                                            if (!ids.contains(u.id))
                                                ids.add(u.id);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Log.i("-TAG-", "error loading users");
                                }
                            }
                        });
            }
            if (searchType == OneUserSearchType.SEARCH_TYPE_INTERESTS) {
                api.getInterestsUsers(searchInterests, searchPage, lastPageFromServer, new
                        ApiCallbackWithCodesProcessing<PaginatedSearchResult<User>>(this) {
                            @Override
                            public void callback(ApiResult<PaginatedSearchResult<User>> result) {
                                super.callback(result);
                                loadingNextPage = false;
                                if (result.result != null) {
                                    Log.i("-TAG-", "page " + searchPage + " loaded");
                                    lastPageFromServer = result.result.pageFromServer;
                                    if (!result.result.items.isEmpty()) {
                                        searchPage++;
                                        for (User u : result.result.items) {
                                            if (!ids.contains(u.id))
                                                ids.add(u.id);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Log.i("-TAG-", "error loading users");
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected boolean actionBarNotifications() {
        return true;
    }
}
