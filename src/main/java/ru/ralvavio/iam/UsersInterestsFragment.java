package ru.ralvavio.iam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.adapters.UsersAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.helpers.UsersAdapterHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

/**
 * Paged grid of the users who share one interest (from the arguments) or the interests of the saved
 * search filter. The filter menu opens InterestsFilterActivity; when that changes anything, the
 * search switches to the filter and the host returns RESULT_OK. One interest that is not mine is
 * offered in the menu: confirmed in AddInterestActivity, it is added and the host returns RESULT_OK.
 */
public class UsersInterestsFragment extends RoboSherlockFragment {

    private static final String EXTRA_INTEREST = "EXTRA_INTEREST";
    private static final int INTERESTS_FILTER_REQUEST = 1;
    private static final int ADD_INTEREST_REQUEST = 2;

    @Inject
    private Api api;

    @InjectView(R.id.gridView)
    private GridView gridView;
    @InjectView(R.id.emptyResultContainer)
    private View emptyResultContainer;

    private BaseAdapter adapter;
    private ArrayList<UsersAdapterModel> list = new ArrayList<UsersAdapterModel>();
    private List<String> interests;
    private String interest;
    /**
     * My interests, once read; null until then.
     */
    private String[] myInterests;
    /**
     * Index of the next page to request; it advances only on a non-empty page.
     */
    private int page = 0;
    private boolean allDataLoaded = false;
    private boolean lastPageFromServer = false;
    private boolean loadingPage = false;
    /**
     * Bumped by refreshList, so a page answered for an earlier search is dropped.
     */
    private int searchGeneration = 0;

    public static Bundle getArguments(String interest) {
        Bundle args = new Bundle();
        args.putString(EXTRA_INTEREST, interest);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            interest = getArguments().getString(EXTRA_INTEREST);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.users_interests_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new UsersAdapter(getActivity().getBaseContext(), list);
        gridView.setAdapter(adapter);
        // AQuery calls ajaxLoadMoreUsers by name, so it must stay public.
        new AQuery(getActivity()).id(gridView).scrolledBottom(this, "ajaxLoadMoreUsers");

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UsersAdapterModel m = (UsersAdapterModel) gridView.getItemAtPosition(position);
                if (m.user == null) return;
                ArrayList<String> ids = new ArrayList<String>();
                for (UsersAdapterModel item : list) {
                    if (item.user != null) ids.add(item.user.id);
                }
                // The paging state goes along, so OneUserActivity continues the same search.
                Intent intent = new Intent(getActivity(), OneUserActivity.class);
                intent.putExtra(OneUserActivity.PARAM_USER_ID, m.user.id);
                intent.putExtra(OneUserActivity.PARAM_IDS, ids);
                intent.putExtra(OneUserActivity.PARAM_SEARCH_PAGE, page);
                intent.putExtra(OneUserActivity.PARAM_LAST_PAGE_FROM_SERVER, lastPageFromServer);
                intent.putExtra(OneUserActivity.PARAM_SEARCH_TYPE, OneUserActivity.OneUserSearchType.SEARCH_TYPE_INTERESTS);
                intent.putExtra(OneUserActivity.PARAM_SEARCH_INTERESTS, SQLHelper.listToString(interests));
                startActivity(intent);
            }
        });

        ImageHelper.setBlurBackgroundWithMyProfile((ImageView) getView().findViewById(R.id.ivBackground), null);
        EventBus.getDefault().register(this);
        refreshList();
        if (interest != null) {
            api.getMyProfile(new ApiCallback<Profile>() {
                @Override
                public void callback(ApiResult<Profile> result) {
                    if (result.result != null) setMyInterests(result.result);
                }
            });
        }
    }

    private void setMyInterests(Profile profile) {
        myInterests = profile.interests;
        if (getSherlockActivity() != null) getSherlockActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void ajaxLoadMoreUsers() {
        loadMoreUsers();
    }

    public void refreshList() {
        interests = (interest != null) ? Collections.singletonList(interest) : Prefs.loadArray("interests_filter_array");
        getSherlockActivity().setTitle(interest != null ? interest : getString(R.string.interests));
        page = 0;
        allDataLoaded = false;
        lastPageFromServer = false;
        searchGeneration++;
        loadingPage = false;
        list.clear();
        adapter.notifyDataSetChanged();
        // With no interests there is nothing to search.
        if (interests.isEmpty()) {
            allDataLoaded = true;
            showView();
            LayoutHelper.hideLoadingShowContent(getView());
            return;
        }
        loadMoreUsers();
    }

    private void loadMoreUsers() {
        if (loadingPage || allDataLoaded || getView() == null || getActivity() == null) return;
        // The first page swaps the content for the loading view; later pages show the spinner.
        if (page == 0) {
            LayoutHelper.hideContentShowLoading(getView());
        } else {
            ((RoboSherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        }
        loadingPage = true;
        final int generation = searchGeneration;
        api.getInterestsUsers(interests, page, lastPageFromServer,
                new ApiCallbackWithCodesProcessing<PaginatedSearchResult<User>>(this) {
            @Override
            public void callback(ApiResult<PaginatedSearchResult<User>> result) {
                super.callback(result);
                if (generation != searchGeneration) return;
                loadingPage = false;
                if (getView() == null) return;
                // A null result (server down and nothing cached) leaves the paging state, so a
                // later scroll to the bottom asks again.
                if (result.result != null) {
                    lastPageFromServer = result.result.pageFromServer;
                    if (!result.result.items.isEmpty()) {
                        page++;
                        UsersAdapterHelper.addAllUsers(result.result.items, list, false);
                        adapter.notifyDataSetChanged();
                    } else {
                        allDataLoaded = true;
                    }
                }
                showView();
                ((RoboSherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                LayoutHelper.hideLoadingShowContent(getView());
            }
        });
    }

    private void showView() {
        gridView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        emptyResultContainer.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        menu.add(1, 1, 1, R.string.ab_hint_feed_filter).setIcon(R.drawable.ab_icon_range_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (interest != null && myInterests != null && !InterestsHelper.containsNormalized(interest, Arrays.asList(myInterests))) {
            menu.add(1, 2, 2, R.string.interest_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2) {
            Intent intent = new Intent(getActivity(), AddInterestActivity.class);
            intent.putExtra(AddInterestActivity.EXTRA_INTEREST, interest);
            startActivityForResult(intent, ADD_INTEREST_REQUEST);
            return true;
        }
        if (item.getItemId() != 1) return super.onOptionsItemSelected(item);
        // The filter lists the user's own interests.
        api.getMyProfile(new ApiCallback<Profile>() {
            @Override
            public void callback(ApiResult<Profile> result) {
                if (result.result != null && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), InterestsFilterActivity.class);
                    intent.putExtra(InterestsFilterActivity.PARAM_PROFILE_INTERESTS, SQLHelper.arrayToString(result.result.interests));
                    startActivityForResult(intent, INTERESTS_FILTER_REQUEST);
                }
            }
        });
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The filter may also have added interests to the profile, so the opener is told to reload.
        if (requestCode == INTERESTS_FILTER_REQUEST && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            if (interest != null) {
                interest = null;
                getArguments().remove(EXTRA_INTEREST);
            }
            refreshList();
        }
        // The opener, told RESULT_OK, reloads my interests and the matches.
        if (requestCode == ADD_INTEREST_REQUEST && resultCode == Activity.RESULT_OK) {
            api.addInterests(Collections.singletonList(interest), new ApiCallbackWithCodesProcessing<Boolean>(this) {
                @Override
                public void callback(ApiResult<Boolean> result) {
                    super.callback(result);
                    if (result.result != null && result.result && getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }
            });
        }
    }

    public void onEventMainThread(UserRemovedEvent event) {
        if (UserHelper.removeUserFromList(list, event.userId)) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(MyProfileChangedEvent event) {
        setMyInterests(event.profile);
        if (getView() != null) {
            ImageHelper.setBlurBackgroundWithMyProfile((ImageView) getView().findViewById(R.id.ivBackground), event.profile);
        }
    }

    public void onEventMainThread(UsersChangedEvent event) {
        if (UserHelper.updateUsers(list, event.users)) {
            adapter.notifyDataSetChanged();
        }
    }
}
