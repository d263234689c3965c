/*
 * Lets the user link or unlink Facebook and Google+ accounts for the signed-in profile. onCreate
 * builds four click listeners and calls loadData, which asks the server for the linked social
 * profiles, sets mFbLogin and mGplusLogin from their service names, and calls setButtonActions to
 * attach the login or logout listener to each button. Both login and logout start the per-network
 * auth screen for a result, and logout also deletes the server-side link and reloads. When that
 * screen returns a service name and an access token, onActivityResult pushes the token to the
 * server and closes this screen if a profile comes back.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.SignInButton;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ProfileHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.SocialProfile;

/**
 * Socials Network settings screen
 */
public class PrefsAuthActivity extends IamDialogActivity {

	private View.OnClickListener googlePlusLogin;
	private View.OnClickListener googlePlusLogout;
	private View.OnClickListener fbLogin;
	private View.OnClickListener fbLogout;
	private static final String TAG = "-TAG- " + PrefsAuthActivity.class.getName();
	/**
	 * One request code is shared by both networks, so onActivityResult tells them apart by the
	 * returned "service" extra rather than by the code.
	 */
	private static final int LOG_INTO_SERVICE = 0;

	/**
	 * True while the server lists a linked Facebook profile; each loadData recomputes it and
	 * setButtonActions reads it.
	 */
	private boolean mFbLogin = false;
	/**
	 * Same as mFbLogin, but for a linked Google profile.
	 */
	private boolean mGplusLogin = false;

	/**
	 * Last list returned by getUserSocialProfiles; each loadData replaces it.
	 */
	private List<SocialProfile> tied;

	/**
	 * Holds the profile from the last pushSocialToken response; because it is static, all
	 * instances of this class share it.
	 */
	private static Profile profile;

	@InjectView(R.id.btnFB)
	private LoginButton btnFB;

	@InjectView(R.id.btnGplus)
	private SignInButton btnGplus;

	@Inject
	private Api api;

	@Override
	protected boolean canSetThemeProgrammatically() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_auth_activity);

		// The listeners are created before loadData runs, so setButtonActions, called from its
		// callback, always has non-null listeners to attach.
		googlePlusLogin = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Sign in using a social profile",
						AppUtils.getFlurryMap("Social networks", "google"));

				Bundle extras = new Bundle();
				// false tells the auth screen to sign in; the logout listeners pass true under the
				// same key.
				extras.putBoolean("PARAMETER_EXTRAS_LOGOUT", false);

				Intent intent = new Intent(getBaseContext(), FirstAuthGplusActivity.class);
				intent.putExtras(extras);
				startActivityForResult(intent, LOG_INTO_SERVICE);
			}
		};

		googlePlusLogout = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Sign out using a social profile",
						AppUtils.getFlurryMap("Social networks", "google"));

				Bundle extras = new Bundle();
				extras.putBoolean("PARAMETER_EXTRAS_LOGOUT", true);
				Intent intent = new Intent(getBaseContext(), FirstAuthGplusActivity.class);
				intent.putExtras(extras);
				startActivityForResult(intent, LOG_INTO_SERVICE);
				setGooglePlusButtonText(btnGplus, getString(R.string.google_plus_logout));
				// The server link is removed alongside the auth screen; loadData in the callback
				// re-reads the linked list so the button goes back to its login action.
				api.deleteSocialAccount("google", new ApiCallbackWithCodesProcessing<Boolean>(PrefsAuthActivity.this) {
					@Override
					public void callback(ApiResult<Boolean> result) {
						super.callback(result);
						loadData();
					}
				});
			}
		};

		fbLogin = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Sign in using a social profile",
						AppUtils.getFlurryMap("Social networks", "facebook"));

				Bundle extras = new Bundle();
				extras.putBoolean("PARAMETER_EXTRAS_LOGOUT", false);
				Intent intent = new Intent(getBaseContext(), FirstAuthFBActivity.class);
				intent.putExtras(extras);
				startActivityForResult(intent, LOG_INTO_SERVICE);
			}
		};

		fbLogout = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Sign out using a social profile",
						AppUtils.getFlurryMap("Social networks", "facebook"));

				Bundle extras = new Bundle();
				extras.putBoolean("PARAMETER_EXTRAS_LOGOUT", true);
				Intent intent = new Intent(getBaseContext(), FirstAuthFBActivity.class);
				intent.putExtras(extras);
				startActivityForResult(intent, LOG_INTO_SERVICE);

				api.deleteSocialAccount("facebook", new ApiCallbackWithCodesProcessing<Boolean>(PrefsAuthActivity.this) {
					@Override
					public void callback(ApiResult<Boolean> result) {
						super.callback(result);
						// Once the server link is gone, any open Facebook SDK session is closed
						// and its token cleared, so the SDK no longer holds it.
						if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
							Session.getActiveSession().closeAndClearTokenInformation();
						}
						loadData();
					}
				});
			}
		};

		// loadData is asynchronous; its callback clears the loading state set on the next line by
		// calling hideLoadingShowContent.
		loadData();

		LayoutHelper.hideContentShowLoading(this);

	}

	private void loadData() {
		api.getUserSocialProfiles(new ApiCallbackWithCodesProcessing<List<SocialProfile>>(this) {
			@Override
			public void callback(ApiResult<List<SocialProfile>> result) {
				super.callback(result);

				tied = result.result;

				// The Facebook read permissions are set here, before the user can press the
				// button, and again on every reload.
				btnFB.setReadPermissions(Arrays.asList("email", "offline_access", "user_birthday", "user_photos", "publish_actions"));

				// The strings "facebook" and "google" must match the service names sent to
				// deleteSocialAccount. An empty list leaves both flags false.
				mFbLogin = false;
				mGplusLogin = false;
				if (!tied.isEmpty()) {
					for (SocialProfile sp : tied) {
						if (sp.service.equals("facebook"))
							mFbLogin = true;
						if (sp.service.equals("google"))
							mGplusLogin = true;
					}
				}

				setButtonActions();
				LayoutHelper.hideLoadingShowContent(PrefsAuthActivity.this);
			}
		});
	}

	/**
	 * Picks each button's action from the flags; only the Google+ label is set by hand here.
	 */
	private void setButtonActions() {
		if (mFbLogin) {
			btnFB.setOnClickListener(fbLogout);
		} else {
			btnFB.setOnClickListener(fbLogin);
		}

		if (mGplusLogin) {
			btnGplus.setOnClickListener(googlePlusLogout);
			setGooglePlusButtonText(btnGplus, getString(R.string.google_plus_logout));
		} else {
			btnGplus.setOnClickListener(googlePlusLogin);
			setGooglePlusButtonText(btnGplus, getString(R.string.google_plus_login));
		}
	}


	/**
	 * Changes only the first TextView found among the button's direct children; if there is none,
	 * the button is left unchanged.
	 */
	protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
		for (int i = 0; i < signInButton.getChildCount(); i++) {
			View v = signInButton.getChildAt(i);
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setText(buttonText);
				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed auth screen leaves the current state as it is.
		if (resultCode != RESULT_OK) return;
		String accessToken;
		switch (requestCode) {
			case LOG_INTO_SERVICE:
				LayoutHelper.hideContentShowLoading(this);
				if (data.hasExtra("service") && data.hasExtra("ACCESS_TOKEN")) {
					final String serviceName = data.getStringExtra("service");
					accessToken = data.getStringExtra("ACCESS_TOKEN");

					FlurryAgent.logEvent("Sign in via " + serviceName, AppUtils.getFlurryMap("Successful", "no"));

					api.pushSocialToken(serviceName, accessToken, new ApiCallbackWithCodesProcessing<Profile>(getSupportFragmentManager()) {
						@Override
						public void callback(ApiResult<Profile> result) {
							super.callback(result);
							PrefsAuthActivity.profile = result.result;

							// A null profile means the token was not accepted, so the content is
							// shown again and the screen stays open.
							if (profile != null) {

								// Server-side interests are merged into the local filter before
								// the completeness check, so they apply to incomplete profiles
								// too.
								if (profile.interests != null && profile.interests.length > 0)
									InterestsHelper.addInterestToFilter(Arrays.asList(profile.interests));

								// sign up finished
								if (profile.photos != null && profile.photos.length > 0 && profile.birthday != null && profile.sex != null) {

									// Reached only when photos, birthday and sex are all present;
									// only then is the profile marked activated and the filter
									// restored.
									FlurryAgent.logEvent("Sign up via " + serviceName, AppUtils.getFlurryMap("Successful", "yes"));
									FlurryAgent.logEvent("Login - " + serviceName, AppUtils.getFlurryMap(
											"Year of birdth", "" + AgeHelper.getYear(profile.birthday),
											"Gender", AppUtils.getFlurryGender(profile)));

									Prefs.setProfileActivated(true);

									ProfileHelper.restoreFilter(profile);

									// These fetches get null callbacks; nothing in this class
									// waits for their results.
									api.getNotesList(null);
									api.receiveMessages(null);
									api.getFavoriteUsers(true, null);
									api.getMutualUsers(true, null);
									api.syncCircles(null, null);

								}

								// The screen closes on any non-null profile, complete or not.
								finish();
							} else {
								LayoutHelper.hideLoadingShowContent(PrefsAuthActivity.this);
							}
						}
					});
				}
				break;
		}
	}

}
