/*
 * Confirmation screen for sending one chosen gift to userId with an optional comment. It loads the
 * gift, enabling Send only once the gift arrives, and shows the current user's avatar. Send shows
 * a progress dialog, logs analytics and posts a gift message through Api. On success it may
 * trigger sendMessages, then returns the new message id with RESULT_OK. Close finishes without
 * setting a result.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.UserMyProfileResult;
import ru.ralvavio.iam.dbmodels.GiftCatalogModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class GiftSendActivity extends IamActivity {
	
	public static final String PARAM_USER_ID = "PARAM_USER_ID";
	public static final String PARAM_GIFT_ID = "PARAM_GIFT_ID";
	public static final String PARAM_DONT_SEND_MESSAGE = "PARAM_DONT_SEND_MESSAGE";
	
	@Inject
	private Api api;
	@InjectView(R.id.btnClose)
	private ImageButton btnClose;
	@InjectView(R.id.btnSend)
	private ImageButton btnSend;
	@InjectView(R.id.etComment)
	private EditText etComment;
	@InjectView(R.id.ivAvatar)
	private ImageView ivAvatar;
	@InjectView(R.id.ivGift)
	private ImageView ivGift;
	/**
	 * Bound to this activity. Used only to load the gift image.
	 */
	private AQuery aq = new AQuery(this);
	
	/**
	 * Null until loadGift succeeds. The send handler reads mGift.url, which is reachable only
	 * because Send stays disabled until then.
	 */
	private GiftCatalogModel mGift;
	
	private String userId;
	private String giftId;
	/**
	 * When true, a successfully added gift skips api.sendMessages.
	 */
	private boolean dontSendMessage;
	
	public static Bundle getIntentBundle (String userId, String giftId, boolean dontSendMessage) {
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_USER_ID, userId);
		bundle.putString(PARAM_GIFT_ID, giftId);
		bundle.putBoolean(PARAM_DONT_SEND_MESSAGE, dontSendMessage);
		return bundle;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_send_activity);
		
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		
		userId = getIntent().getStringExtra(PARAM_USER_ID);
		giftId = getIntent().getStringExtra(PARAM_GIFT_ID);
		dontSendMessage = getIntent().getBooleanExtra(PARAM_DONT_SEND_MESSAGE, false);
		
		etComment.setTypeface(FontsHelper.robotoRegular());
		
		ImageHelper.setBlurBackgroundWithUser(userId, (ImageView) findViewById(R.id.ivBackground), null);
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String comment = etComment.getText().toString();
				// An empty comment becomes null, so Api receives null rather than "".
				if(TextUtils.isEmpty(comment)) 
					comment = null;
				// The dialog is dismissed in the addGiftMessage callback whether it succeeds or
				// fails.
				final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.loading);
				dialog.showAllowingStateLoss(getSupportFragmentManager(), null);
				EasyTracker.getTracker().sendEvent("Gift", "Send gift", mGift.url, null);
				FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "gift"));
				if(TextUtils.isEmpty(comment)) {
				}
				// The profile lookup only feeds the "presented" analytics event. Sending does not
				// wait for it or depend on it.
				api.getUserProfileWithMyProfile(userId, false, new ApiCallback<UserMyProfileResult>() {
					
					@Override
					public void callback(ApiResult<UserMyProfileResult> result) {
						if (result.result != null) {
							FlurryAgent.logEvent("Gift - presented", 
									AppUtils.getFlurryMap("Gender who present a gift", AppUtils.getFlurryGender(result.result.profile), 
											"Gender who choosed", AppUtils.getFlurryGender(result.result.user)));
						}
					}
				});
				api.addGiftMessage(userId, giftId, mGift.url, comment, false, new ApiCallback<MessageModel>() {
					
					@Override
					public void callback(ApiResult<MessageModel> result) {
						dialog.dismissCatchingAllStateExceptions();
						// On failure the dialog closes and the screen stays open, so the user can
						// press Send again.
						if (result.result != null) {
							if (!dontSendMessage) {
								api.sendMessages(null);
							}
							Intent intent = new Intent();
							// GiftChooserActivity forwards this intent unchanged to its own
							// caller.
							intent.putExtra("id", result.result.getID());
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});
			}
		});
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mGift may still be null if the gift has not loaded or failed to load.
				if (mGift != null)
					EasyTracker.getTracker().sendEvent("Gift", "Cancel", mGift.url, null);
				finish();
			}
		});
		
		// Clears the hint while the field has focus and restores it when focus leaves.
		etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					etComment.setHint("");
				} else {
					etComment.setHint(R.string.gift_comment_hint);
				}
			}
		});
		
		loadGift();
		loadAvatar();
	}
	
	private void loadGift() {
		// If the request fails, the button stays disabled for the life of the screen.
		btnSend.setEnabled(false);
		api.getGift(giftId, new ApiCallbackWithCodesProcessing<GiftCatalogModel>(this) {
			
			@Override
			public void callback(ApiResult<GiftCatalogModel> result) {
				super.callback(result);
				if (result.result != null) {
					mGift = result.result;
					btnSend.setEnabled(true);
					// The image is cached in memory and on file, and fades in only when fetched
					// over the network.
					aq.id(ivGift).image(mGift.url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1.f);
				}
			}
		});
	}
	
	private void loadAvatar() {
		api.getMyProfile(new ApiCallback<Profile>() {

			@Override
			public void callback(ApiResult<Profile> result) {
				if (result.result != null) {
					Profile p = result.result;
					String avatarUrl = UserHelper.getAvatarUrl(p);
					if (avatarUrl != null) {
						// Photo size is the layout width minus horizontal padding. For example, a
						// width of 100 with 8 padding on each side gives 84.
						int size = ivAvatar.getLayoutParams().width - ivAvatar.getPaddingLeft() - ivAvatar.getPaddingRight();
						ImageHelper.setUserRoundedPhoto(size, avatarUrl, ivAvatar, null);
					} else {
						// With no avatar URL, a default round avatar chosen by the profile's sex
						// is shown.
						Bitmap b = ImageHelper.getDefaultRoundAvatar(p.sex, false);
						ivAvatar.setImageBitmap(b);
					}
				}
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
