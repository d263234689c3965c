/*
 * Shows a grid of the users who liked either a profile photo or a feed item, using the extras
 * built by the two static helpers. onCreate reads the photo or the feed, starts an asynchronous
 * load of the liker ids through the Api, and then binds an adapter to the same list that the load
 * callback later fills. Tapping a cell opens OneUserActivity with every loaded user id so the user
 * can swipe between profiles. The event handlers edit that shared list in place and refresh the
 * grid only when a helper reports a change.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.adapters.UsersAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.helpers.UsersAdapterHelper;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfilePhoto;

public class UsersLikedActivity extends IamActivity {

    private static final String EXTRA_PHOTO = "EXTRA_PHOTO";
    private static final String EXTRA_FEED = "EXTRA_FEED";
    private static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    private static final String EXTRA_MY_PROFILE = "EXTRA_MY_PROFILE";
    /**
     * Backing list shared with the adapter; it is always changed in place (clear, add, remove) and
     * never reassigned, so the adapter keeps seeing its contents.
     */
    private ArrayList<UsersAdapterModel> list = new ArrayList<UsersAdapterModel>();
	private BaseAdapter adapter;
	private UserProfilePhoto photo;
	private FeedItemJSON feed;
	private boolean myProfile;

	@Inject private Api api;

	@InjectView(R.id.mainContentContainer) private GridView gridView;
	@InjectView(R.id.ivBackground) private ImageView ivBackground;
	@InjectView(R.id.tvCounter) private TextView tvCounter;

	/**
	 * Builds extras for the photo case; EXTRA_FEED is left unset, so onCreate takes the photo
	 * branch.
	 */
	public static Bundle getIntentExtras(UserProfilePhoto photo, String userId, boolean myProfile) {
		Bundle b = new Bundle();
		b.putSerializable(UsersLikedActivity.EXTRA_PHOTO, photo);
		b.putString(EXTRA_USER_ID, userId);
		b.putBoolean(EXTRA_MY_PROFILE, myProfile);
		return b;
	}
	
	/**
	 * Builds extras for the feed case; EXTRA_PHOTO is left unset, so onCreate falls through to the
	 * feed branch.
	 */
	public static Bundle getIntentExtras(FeedItemJSON feed, String userId, boolean myProfile) {
		Bundle b = new Bundle();
		b.putSerializable(UsersLikedActivity.EXTRA_FEED, feed);
		b.putString(EXTRA_USER_ID, userId);
		b.putBoolean(EXTRA_MY_PROFILE, myProfile);
		return b;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.users_liked_activity);

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		// The photo is checked first, so if both extras were present the photo would win and feed
		// would stay null.
		if(getIntent().getSerializableExtra(EXTRA_PHOTO)!=null){
			photo = (UserProfilePhoto) getIntent().getSerializableExtra(EXTRA_PHOTO);
		}else if(getIntent().getSerializableExtra(EXTRA_FEED)!=null){
			feed = (FeedItemJSON) getIntent().getSerializableExtra(EXTRA_FEED);
		}
		String userId = getIntent().getStringExtra(EXTRA_USER_ID);
		// Defaults to false when the extra is missing; the flag picks the id order, the second
		// argument to the Api call, how models are built and where the background comes from.
		myProfile = getIntent().getBooleanExtra(EXTRA_MY_PROFILE, false);

		// Only starts the request; the adapter created next wraps the same list that the callback
		// refills.
		loadUsers();
		adapter = new UsersAdapter(this, list);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				final Intent intent = new Intent(UsersLikedActivity.this,
						OneUserActivity.class);
				final UsersAdapterModel m = (UsersAdapterModel) adapter
						.getItem(position);
				intent.putExtra("userId", m.user.id);

				// add another userIds for swiping to other user profiles
				final ArrayList<String> ids = new ArrayList<String>();
				// Ids are gathered in list order and models without a user are skipped, so
				// OneUserActivity can page to neighbouring profiles.
				for (final UsersAdapterModel item : list) {
					if (item.user != null) {
						ids.add(item.user.id);
					}
				}
				intent.putExtra("ids", ids);
				startActivity(intent);

			}
		});

		// The counter comes from likes.count carried in the extra, not from the size of the loaded
		// list, so the two numbers can differ; the text is upper-cased with the default locale.
		if(photo != null)
			tvCounter.setText(getString(R.string.users_liked_counter, photo.likes.count).toUpperCase(Locale.getDefault()));
		else if(feed != null)
			tvCounter.setText(getString(R.string.users_liked_counter, feed.likes.count).toUpperCase(Locale.getDefault()));

		if(myProfile){
			ImageHelper.setBlurBackgroundWithMyProfile(ivBackground, null);
		}else{
			ImageHelper.setBlurBackgroundWithUser(userId, ivBackground, null);
		}
	}

	private void loadUsers() {
		// The loading view is shown here and hidden in the callback whatever the result.
		LayoutHelper.hideContentShowLoading(this);
		List<String> ids = null;
		if(photo != null){
			ids = AppUtils.arrayToList(photo.likes.users);
		}else if(feed != null){
			ids = AppUtils.arrayToList(feed.likes.users);
		}
		// Own-profile likers are reversed in place before the request, e.g. [a, b, c] becomes [c,
		// b, a].
		if(myProfile){
			Collections.reverse(ids);
		}
		// The second argument is the negation of myProfile, so it is true only when viewing
		// another user's likes.
		api.getNotBlockedUsers(ids, !myProfile, new ApiCallback<Collection<User>>() {
			@Override
			public void callback(ApiResult<Collection<User>> result) {
				// On a null result the list keeps its previous contents and only the loading view
				// is hidden.
				if (result.result != null) {
					list.clear();
					// For the own profile each user is wrapped with 0L in the order the Api
					// returned; otherwise the helper builds the models with false.
					if(myProfile){
						for(User user: result.result){
							list.add(new UsersAdapterModel(user, 0L));	
						}
					}else{
						UsersAdapterHelper.addAllUsers(result.result, list, false);	
					}
					adapter.notifyDataSetChanged();
				}
				LayoutHelper.hideLoadingShowContent(UsersLikedActivity.this);
			}
		});
	}

    public void onEventMainThread(UserRemovedEvent event) {
        // The grid is refreshed only when the helper reports that a user was actually removed.
        if (UserHelper.removeUserFromList(list, event.userId)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEventMainThread(UsersChangedEvent event) {
        // Overrides the base activity's handler and refreshes only when the helper reports that
        // some model was updated.
        if (UserHelper.updateUsers(list, event.users)) {
            adapter.notifyDataSetChanged();
        }
    }
}
