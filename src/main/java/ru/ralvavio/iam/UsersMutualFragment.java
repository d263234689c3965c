/*
 * Lists the current user's friends split into two groups by each user's mutual field and shows
 * them through MutualUsersAdapter. onActivityCreated starts loadUsers, builds the adapter over
 * myList and mutualList, routes item clicks to OneUserActivity and registers with the EventBus,
 * which onDestroy undoes. Three lists are kept: list holds the raw User objects in server order
 * and supplies the swipe ids, while myList and mutualList hold the adapter models. The event
 * handlers keep these lists in step with removals, user changes and profile changes. When a load
 * leaves the adapter empty, a share panel is shown that invites friends through a send chooser.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.adapters.MutualUsersAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.helpers.UsersAdapterHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class UsersMutualFragment extends RoboSherlockFragment
{
    private static final String TAG = "-TAG- " + UsersMutualFragment.class.getName();

    /**
     * Raw users in server order, covering both groups; the adapter never reads it, and it changes
     * only on load and on UserRemovedEvent.
     */
    private ArrayList<User> list = new ArrayList<User>();
    /**
     * Adapter models for users whose mutual value is 0.
     */
    private List<UsersAdapterModel> myList = new ArrayList<UsersAdapterModel>();
    /**
     * Adapter models for users with any other mutual value.
     */
    private List<UsersAdapterModel> mutualList = new ArrayList<UsersAdapterModel>();
    private MutualUsersAdapter mAdapter;
    private ListView lvMutualFriends;

    @Inject
    private Api api;

    @InjectView(R.id.rlShareFriendImgContainer)
    private RelativeLayout rlShareFriendImgContainer;

    @InjectView(R.id.btShareFriendsLabel)
    private Button btShareFriendsLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.users_mutual_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getSherlockActivity().setTitle(getSherlockActivity().getApplicationContext().getResources().getString(R.string.friends));

        // The view already exists at this point, so loadUsers passes its getView check; the
        // request is asynchronous, and the adapter built on the next lines is expected to be
        // assigned before the callback uses it.
        loadUsers(true);

        mAdapter = new MutualUsersAdapter(getActivity().getBaseContext(), api);
        // The adapter holds these same list instances; loadUsers and the handlers clear and refill
        // them rather than replacing them, so the adapter stays bound.
        mAdapter.setLists(myList, mutualList);
        lvMutualFriends = ((ListView) getView().findViewById(R.id.lvMutualFriends));
        lvMutualFriends.setAdapter(mAdapter);
        // The empty view is shown whenever the adapter reports no rows.
        lvMutualFriends.setEmptyView(getView().findViewById(R.id.emptyResultContainer));
        mAdapter.setOnItemClickListener(
            new MutualUsersAdapter.OnMutualItemClickListener()
            {
                @Override
                public void onClick(User user)
                {
                    final Intent intent = new Intent(UsersMutualFragment.this.getActivity(), OneUserActivity.class);
                    intent.putExtra("userId", user.id);

                    // add another userIds for swiping to other user profiles
                    final ArrayList<String> ids = new ArrayList<String>();
                    // Swipe ids come from the raw list in server order, not from the adapter's
                    // grouped order.
                    for (final User u : UsersMutualFragment.this.list)
                    {
                        ids.add(u.id);
                    }
                    intent.putExtra("ids", ids);

                    startActivity(intent);
                }
            });

        ImageHelper.setBlurBackgroundWithMyProfile((ImageView) getView().findViewById(R.id.ivBackground), null);
        // Registration happens after the view is set up and lasts until onDestroy, so the event
        // handlers run only in that window.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(UserRemovedEvent event)
    {
        // Removing from the raw list alone does not trigger a refresh, because the adapter does
        // not read it.
        list.remove(UserHelper.findUserInList(list, event.userId));
        boolean dataChanged = false;
        // The user may sit in either group, so both lists are checked and the adapter is notified
        // once if either changed.
        if (UserHelper.removeUserFromList(myList, event.userId))
        {
            dataChanged = true;
        }
        if (UserHelper.removeUserFromList(mutualList, event.userId))
        {
            dataChanged = true;
        }

        if (dataChanged)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(MyProfileChangedEvent event)
    {
        // An event can arrive while the fragment is still registered but has no view, so the
        // background is updated only when a view exists.
        if (getView() != null)
        {
            ImageHelper.setBlurBackgroundWithMyProfile((ImageView) getView().findViewById(R.id.ivBackground), event.profile);
        }
    }

    public void onEventMainThread(UsersChangedEvent event)
    {
        boolean dataChanged = false;
        // Only the two adapter lists are updated here; the raw list is left as loaded.
        if (UserHelper.updateUsers(myList, event.users))
        {
            dataChanged = true;
        }
        if (UserHelper.updateUsers(mutualList, event.users))
        {
            dataChanged = true;
        }
        if (dataChanged)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    public static UsersMutualFragment newInstance()
    {
        UsersMutualFragment fragment = new UsersMutualFragment();
        return fragment;
    }

    /**
     * loadFromServer is passed unchanged to Api.getMutualUsers; without a view nothing happens, so
     * neither the loading view nor the request is started.
     */
    public void loadUsers(boolean loadFromServer)
    {
        if (getView() != null)
        {
            LayoutHelper.hideContentShowLoading(getView());
            api.getMutualUsers(loadFromServer, new ApiCallbackWithCodesProcessing<List<User>>(this)
            {
                @Override
                public void callback(ApiResult<List<User>> result)
                {
                    // The base callback handles the result first, before the lists are touched.
                    super.callback(result);

                    if (result.result != null)
                    {
                        // If the fragment is detached when the response arrives, the lists are
                        // left alone and the loading view is not hidden.
                        if (UsersMutualFragment.this.getActivity() != null)
                        {
                            list.clear();
                            list.addAll(result.result);
                            myList.clear();
                            mutualList.clear();

                            // Users are split by mutual: 0 goes to myList and any other value to
                            // mutualList, so values 0, 1 and 2 put one user in myList and two in
                            // mutualList.
                            for (User user : result.result)
                            {
                                if (user.mutual == 0)
                                {
                                    UsersAdapterHelper.addUser(user, myList, false);
                                }
                                else
                                {
                                    UsersAdapterHelper.addUser(user, mutualList, false);
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            // The panel is only ever made visible here and never hidden, so once
                            // shown it stays shown after later loads.
                            if (mAdapter.getCount() == 0)
                            {
                                showShareFriendImgContainer();
                            }
                            if (UsersMutualFragment.this.getView() != null)
                            {
                                LayoutHelper.hideLoadingShowContent(UsersMutualFragment.this.getView());
                            }
                        }
                    }
                    else
                    {
                        // On a failed load all three lists keep their previous contents.
                        Log.i("-TAG-", "error loading mutual users");
                        if (UsersMutualFragment.this.getView() != null)
                        {
                            LayoutHelper.hideLoadingShowContent(UsersMutualFragment.this.getView());
                        }
                    }
                }
            });
        }
    }

    private void showShareFriendImgContainer()
    {
        // One listener is attached to both the container and its label, so a tap on either starts
        // the same share flow.
        rlShareFriendImgContainer.setVisibility(View.VISIBLE);

        View.OnClickListener shareClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if (api != null)
                {
                    // The own profile is fetched to supply the id placed in the share body and the
                    // gender and age for the analytics event.
                    api.getMyProfile(new ApiCallback<Profile>()
                    {
                        @Override
                        public void callback(ApiResult<Profile> result)
                        {

                            // Without a profile the tap does nothing.
                            if (result.result == null)
                            {
                                return;
                            }

                            FlurryAgent.logEvent("Invite friend - friends", AppUtils.getFlurryMap(
                                    "Gender", AppUtils.getFlurryGender(result.result),
                                    "Age", String.valueOf(AgeHelper.getAge(result.result))));

                            String body = getString(R.string.share_body, result.result.id);
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                            Intent i = Intent.createChooser(emailIntent, getString(R.string.title_share));
                            // FLAG_ACTIVITY_NEW_TASK is set on the chooser intent, not on the
                            // inner send intent.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);

                        }
                    });
                }
            }
        };
        rlShareFriendImgContainer.setOnClickListener(shareClickListener);
        btShareFriendsLabel.setOnClickListener(shareClickListener);
    }
}
