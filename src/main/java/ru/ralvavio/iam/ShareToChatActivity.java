/*
 * Lists the people a profile can be shared with and hands the chosen one to
 * ShareContactConfirmationActivity. The id of the profile being shared comes in through
 * getIntentExtras and is passed on unchanged as the contact id. The list is loaded once from
 * getUsersToShareTo into an adapter-backed list. When the confirmation screen returns RESULT_OK
 * this screen finishes too, so a successful share closes both. Leaving by back or Up logs an
 * unsuccessful share to Flurry.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adaptermodels.ShareAdapterModel;
import ru.ralvavio.iam.adapters.ShareAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class ShareToChatActivity extends IamActivity
{
	private static final int REQUEST_SHARE_CONTACT = 1;

	private static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	private ShareAdapter mAdapter;
	private List<ShareAdapterModel> mItems;

	public static Bundle getIntentExtras(String userId)
	{
		Bundle res = new Bundle();
		res.putString(EXTRA_USER_ID, userId);
		return res;
	}

	// Views
	@InjectView(R.id.listView) private ListView listView;

	@Inject private Api api;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_to_chat_activity);

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		LayoutHelper.hideContentShowLoading(this);

		// The adapter holds this same list, so updates must change it in place and then call
		// notifyDataSetChanged rather than replace it.
		mItems = new ArrayList<>();
		mAdapter = new ShareAdapter(this, mItems);
		listView.setAdapter(mAdapter);
		listView.setEmptyView(findViewById(R.id.emptyResultContainer));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// An entry carries either a user directly or a message whose user is taken as the
				// recipient; item.user wins when both are set.
				ShareAdapterModel item = (ShareAdapterModel)listView.getItemAtPosition(position);
				User user = item.user != null ? item.user : item.message.user;
				Intent intent = new Intent(ShareToChatActivity.this, ShareContactConfirmationActivity.class);
				intent.putExtras(ShareContactConfirmationActivity.getIntentBundle(user, getIntent().getStringExtra(EXTRA_USER_ID)));
				startActivityForResult(intent, REQUEST_SHARE_CONTACT);
			}
		});

		loadUsers();

		ImageHelper.setBlurBackgroundWithMyProfile((ImageView)findViewById(R.id.ivBackground), null);
	}

	private void loadUsers()
	{
		api.getUsersToShareTo(new ApiCallbackWithCodesProcessing<List<ShareAdapterModel>>(getSupportFragmentManager())
		{
			@Override
			public void callback(ApiResult<List<ShareAdapterModel>> result)
			{
				// The loading view is dropped on every answer, but the list is replaced only on a
				// non-null result; an empty list shows the empty view.
				super.callback(result);
				LayoutHelper.hideLoadingShowContent(ShareToChatActivity.this);
				if(result.result != null)
				{
					mItems.clear();
					mItems.addAll(result.result);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other outcome, including a cancelled confirmation, keeps this list open so another
		// recipient can be picked.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case REQUEST_SHARE_CONTACT:
					finish();
					break;
			}
		}
	}

	@Override
	protected void onMyProfileChanged(final Profile newProfile)
	{
		// Keeps the blurred background in step with the user's own profile after it changes.
		ImageHelper.setBlurBackgroundWithMyProfile((ImageView)findViewById(R.id.ivBackground), newProfile);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		FlurryAgent.logEvent("Other Profile sharing - other chat", AppUtils.getFlurryMap("Successful", "no"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up is only logged here; super still handles the navigation itself.
		if(item.getItemId() == android.R.id.home)
			FlurryAgent.logEvent("Other Profile sharing - other chat", AppUtils.getFlurryMap("Successful", "no"));
		return super.onOptionsItemSelected(item);
	}
}
