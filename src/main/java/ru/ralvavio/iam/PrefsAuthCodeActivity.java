/*
 * Settings screen for entering a six-character authorization code or asking the server for a new
 * one. buildUI adds a help item and a two-button item to the prefs container, and the two buttons
 * open InputAuthCodeDialog and AuthCodeGenerationDialog. The input dialog checks the code's
 * length, sends it through authViaCode and switches its own views between loading, success,
 * wrong-code and try-again states. The generation dialog shows a loading state until getAuthCode
 * answers, then shows either the code or an error text.
 */
package ru.ralvavio.iam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.PrefsLayoutHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamDialogFragment;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;

/**
 * Screen of settings - authorization via code screen
 */

public class PrefsAuthCodeActivity extends IamDarkActivity {

	@Override
	protected boolean actionBarNotifications() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_activity);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		buildUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void buildUI() {
		ViewGroup root = (ViewGroup) findViewById(R.id.prefsContainer);
		LayoutInflater inflater = getLayoutInflater();

		// what is auth code
		PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.prefs_what_is_auth_code, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(PrefsAuthCodeActivity.this);
				myAlertDialog.setMessage(R.string.enter_code_help);
				// The dialog only shows the help text; OK just closes it.
				myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						; // nothing to do
					}
				});
				myAlertDialog.show();
			}
		});

		// enter or get auth code
		PrefsLayoutHelper.addItemWithTwoButtons(this, inflater, root, R.string.prefs_enter_auth_code, R.string.prefs_get_auth_code, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null tag is passed, and nothing here looks these dialogs up by tag.
				new InputAuthCodeDialog().show(getSupportFragmentManager(), null);
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AuthCodeGenerationDialog().show(getSupportFragmentManager(), null);
			}
		});

	}

	/**
	 * A static nested class, so the framework can recreate the fragment without a reference to the
	 * enclosing activity.
	 */
	public static class InputAuthCodeDialog extends IamDialogFragment {

		@Inject
		private Api api;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

			final View root = inflater.inflate(R.layout.dialog_input_auth_code, container, false);
			// An opaque dark grey background (ARGB 0xFF333333).
			root.setBackgroundColor(0xFF333333);

			DialogHelper.setTitle(root, R.string.prefs_code_entering);
			DialogHelper.setIcon(root, ThemeHelper.getDrawableResId(ThemeHelper.ENTER_AUTH_CODE_ICON));

			final AQuery aq = new AQuery(root);

			root.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String code = ((AQuery) aq.id(root.findViewById(R.id.etCode))).getText().toString();
					// The code must be exactly 6 characters; "12345" or "1234567" shows the length
					// error and sends no request.
					if (code.length() != 6) {
						// Every outcome is logged through logEvent, which first fetches the
						// profile so it can add the gender.
						logEvent("Password contain 6 char");
						IamInfoAlertDialog.newInstance(R.string.auth_code_len_error).show(getActivity().getSupportFragmentManager(), null);
					} else {
						((AQuery) aq.id(root.findViewById(R.id.internalLoadingContainer))).visible();
						((AQuery) aq.id(root.findViewById(R.id.tvWrongCode))).gone();
						((AQuery) aq.id(root.findViewById(R.id.tvTryAgain))).gone();
						// Stale wrong-code and try-again messages are hidden before the request,
						// so only the new outcome is visible.
						api.authViaCode(code, new ApiCallback<Boolean>() {

							@Override
							public void callback(ApiResult<Boolean> result) {
								((AQuery) aq.id(root.findViewById(R.id.internalLoadingContainer))).gone();
								// Success needs a non-null true; a false result or HTTP 404 means
								// a wrong code, and anything else, such as a null result with
								// another code, shows try-again.
								if (result.result != null && result.result) {
									logEvent("Successful");
									((AQuery) aq.id(root.findViewById(R.id.tvSuccess))).visible();
									((AQuery) aq.id(root.findViewById(R.id.btnOkDialog))).visible();
									((AQuery) aq.id(root.findViewById(R.id.mainContentContainer))).gone();
								} else if ((result.result != null && !result.result) || result.serverResponseCode == 404) {
									logEvent("Wrong code");
									((AQuery) aq.id(root.findViewById(R.id.tvWrongCode))).visible();
								} else {
									((AQuery) aq.id(root.findViewById(R.id.tvTryAgain))).visible();
								}
							}
						});
					}
				}
			});

			// This button is made visible only on success; FLAG_ACTIVITY_CLEAR_TOP returns to an
			// existing DashboardActivity and closes the screens above it.
			root.findViewById(R.id.btnOkDialog).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), DashboardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});


			return root;
		}


		/**
		 * Sends one Flurry event per call, but only after getMyProfile answers; with a null
		 * profile the gender comes from getFlurryGender(null).
		 */
		private void logEvent(final String message) {
			api.getMyProfile(new ApiCallback<Profile>() {
				@Override
				public void callback(ApiResult<Profile> result) {
					String gender = AppUtils.getFlurryGender(result.result != null ? result.result.sex : null);
					FlurryAgent.logEvent("Enter code", AppUtils.getFlurryMap("Code entered", message, "Gender", gender));
				}
			});
		}
	}

	/**
	 * Requests a code from the server as soon as its view is created; OK and Cancel both just
	 * dismiss it.
	 */
	public static class AuthCodeGenerationDialog extends IamDialogFragment {

		@Inject
		private Api api;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

			final View root = inflater.inflate(R.layout.dialog_auth_code_generation, container, false);
			final AQuery aq = new AQuery(root);

			((AQuery) aq.id(root.findViewById(R.id.title))).typeface(FontsHelper.robotoRegular());

			// ok button
			((AQuery) aq.id(root.findViewById(R.id.btnOk))).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// cancel button
			((AQuery) aq.id(root.findViewById(R.id.btnCancel))).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// Loading stays shown until the callback, which then hides the cancel container
			// whether or not a code arrived.
			LayoutHelper.hideContentShowLoading(root);

			api.getAuthCode(new ApiCallback<String>() {

				@Override
				public void callback(ApiResult<String> result) {
					LayoutHelper.hideLoadingShowContent(root);
					root.findViewById(R.id.cancelContainer).setVisibility(View.GONE);
					if (result.result != null) {
						// Skips setting the text when the fragment is no longer attached, for
						// example if it was dismissed before the response.
						if (getActivity() != null)
							((AQuery) aq.id(root.findViewById(R.id.tvCode))).text(result.result);
					} else {
						((AQuery) aq.id(root.findViewById(R.id.tvCode))).gone();
						((AQuery) aq.id(root.findViewById(R.id.desc))).text(R.string.error_loading_auth_code);
					}
				}
			});
			return root;
		}
	}

}
