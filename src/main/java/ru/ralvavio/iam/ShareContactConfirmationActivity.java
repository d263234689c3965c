/*
 * Asks the user to confirm sending one contact's profile into a chat with a chosen recipient. The
 * recipient arrives as a serialized User and the contact as an id, both packed by getIntentBundle.
 * The recipient's name is shown at once while the contact's profile is fetched. The Send button
 * gets a handler only after that fetch succeeds; the handler posts a contact message, opens the
 * chat with the recipient, sets RESULT_OK and finishes. Close, back and Up each leave without
 * sending and record a Skip event in Google Analytics.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class ShareContactConfirmationActivity extends IamActivity
{
	public static final String EXTRA_RECIPIENT = "EXTRA_USER_TO_ID";
	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";

	@Inject private Api api;

	// Views
	@InjectView(R.id.ivBackground) private ImageView ivBackground;
	@InjectView(R.id.ivAvatar) private ImageView ivAvatar;
	@InjectView(R.id.pbUserPhotoLoading) private ProgressBar pbUserPhotoLoading;
	@InjectView(R.id.tvName) private TextView tvName;
	@InjectView(R.id.tvDistance) private TextView tvDistance;

	@InjectView(R.id.tvRecipient) private TextView tvRecipient;
	@InjectView(R.id.btnClose) private ImageButton btnClose;
	@InjectView(R.id.btnSend) private ImageButton btnSend;

	private User recipient;
	private String contactId;

	/**
	 * Builds the extras that onCreate expects. If a caller starts this screen with no extras,
	 * getExtras() returns null and the recipient read fails.
	 */
	public static Bundle getIntentBundle(final User recipient, final String contactId)
	{
		Bundle b = new Bundle();
		b.putSerializable(EXTRA_RECIPIENT, recipient);
		b.putString(EXTRA_CONTACT_ID, contactId);
		return b;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_contact_confirmation_activity);

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		// The content stays hidden behind the loading view until the profile request answers,
		// whether it succeeds or not.
		LayoutHelper.hideContentShowLoading(this);

		recipient = (User)getIntent().getExtras().getSerializable(EXTRA_RECIPIENT);
		contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);

		loadUser();

		tvRecipient.setText(getString(R.string.share_contact_confirmation_recipient,
			NameHelper.makeUserName(recipient.name, recipient.age, recipient.notLoadedProfile, 20)));

		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(final View v)
			{
				EasyTracker.getTracker().sendEvent("Share profile", "Skip", "чат", null);
				finish();
			}
		});
	}

	private void loadUser()
	{
		// Fetches the profile of the contact being shared, not of the recipient. The base callback
		// runs first, and the loading view is dropped on every answer, so a failed request shows
		// the content while Send stays inert.
		api.getUserProfile(contactId, new ApiCallbackWithCodesProcessing<User>(this)
		{
			@Override public void callback(ApiResult<User> result)
			{
				super.callback(result);

				LayoutHelper.hideLoadingShowContent(ShareContactConfirmationActivity.this);

				if(result.result != null)
				{
					final User user = result.result;
					final String url = UserHelper.getAvatarUrl(user);
					if(url != null)
						ImageHelper.setBlurBackground(url, ivBackground);

					// Placeholder chain: first a small rounded copy for the avatar URL, otherwise
					// a default round avatar chosen by sex. The full photo then loads over the
					// placeholder while the progress bar is shown.
					Bitmap bmpPlaceholder = null;
					if(url != null)
						bmpPlaceholder = ImageHelper.getSmallUserRoundedPhoto(url);

					if(bmpPlaceholder == null)
						bmpPlaceholder = ImageHelper.getDefaultRoundAvatar(user.sex, true);

					if(bmpPlaceholder != null)
						ivAvatar.setImageBitmap(bmpPlaceholder);

					if(url != null)
						ImageHelper.setUserRoundedPhoto(ivAvatar.getLayoutParams().height, url,
							ivAvatar, bmpPlaceholder, null, pbUserPhotoLoading);

					tvName.setText(NameHelper.makeUserName(user.name, user.age, user.notLoadedProfile, 20));
					// A lock icon marks a loaded profile that reports no distance; profiles that
					// are not loaded get no icon.
					if(user.distance == null && !user.notLoadedProfile)
						tvDistance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_distance_lock, 0, 0, 0);
					tvDistance.setText(UserHelper.getDistanceTime(ShareContactConfirmationActivity.this, user, false));

					btnSend.setOnClickListener(new View.OnClickListener()
					{
						@Override public void onClick(final View v)
						{
							FlurryAgent.logEvent("Other Profile sharing - other chat", AppUtils.getFlurryMap("Successful", "yes"));
							FlurryAgent.logEvent("Other Profile sharing - other chat shared",
								AppUtils.getFlurryMap("Gender whos’ share", AppUtils.getFlurryGender(user)));

							// The contact message goes to recipient.id, carrying contactId, while
							// a progress dialog blocks the screen.
							final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.loading);
							dialog.showAllowingStateLoss(getSupportFragmentManager(), null);
							api.addContactMessage(recipient.id, contactId, new ApiCallback<MessageModel>()
							{
								@Override public void callback(ApiResult<MessageModel> result)
								{
									// The dialog is dismissed before the result is checked, so it
									// closes on failure too. A failed send leaves the user on this
									// screen with Send still active.
									dialog.dismissCatchingAllStateExceptions();

									if(result.result != null)
									{
										EasyTracker.getTracker().sendEvent("Share profile", "Shared", "чат", null);
										// After the message is added, sendMessages(null) is called
										// and the chat with the recipient opens. RESULT_OK lets
										// ShareToChatActivity close itself as well.
										api.sendMessages(null);
										Intent intent = new Intent(ShareContactConfirmationActivity.this, ChatsActivity.class);
										intent.putExtras(ChatsActivity.getIntentExtras(recipient.id, false));
										startActivity(intent);
										setResult(RESULT_OK);
										finish();
									}
								}
							});
						}
					});
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		EasyTracker.getTracker().sendEvent("Share profile", "Skip", "чат", null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// Up is consumed here and finishes directly, with the same Skip event as Close and
			// back.
			EasyTracker.getTracker().sendEvent("Share profile", "Skip", "чат", null);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
