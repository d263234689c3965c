/*
 * Edits the text note attached to another user and saves it with api.setNote. The caller packs the
 * user id and current note with getIntentExtras, and onCreate reads them back under the same keys
 * to prefill the field. Save is refused with an alert when the text is longer than
 * Consts.USER_NOTE_MAX_LENGTH; otherwise the note is sent and the screen closes with RESULT_OK on
 * success. Save, Cancel and Back each log a "Note" analytics event marked "yes" or "no".
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.UserMyProfileResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;

public class EditNoteActivity extends IamDialogActivity {
	private static final String EXTRA_USER_ID = "userId";
	private static final String EXTRA_NOTE = "note";

	@Inject
	private Api api;

	@InjectView(R.id.etText)
	private EditText etText;

	private String userId;
	private AQuery aq = new AQuery(this);

	/**
	 * Keys must match those read in onCreate; note is the text shown in the field when the screen
	 * opens.
	 */
	public static Bundle getIntentExtras(String userId, String note) {
		Bundle res = new Bundle();
        res.putString(EXTRA_USER_ID, userId);
        res.putString(EXTRA_NOTE, note);
		return res;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_note_activity);
		FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Add note"));

		DialogHelper.setTitle(this, R.string.note_editing);

		userId = getIntent().getExtras().getString(EXTRA_USER_ID);
        aq.id(etText).text(getIntent().getExtras().getString(EXTRA_NOTE));

		etText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Forces the soft keyboard to show whenever the note field gains focus.
				if (hasFocus) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		// AQuery binds these handlers by method name, so cancelClicked and okClicked must stay
		// public with these exact names.
		aq.id(R.id.btnCancel).clicked(this, "cancelClicked");
		aq.id(R.id.btnOk).text(R.string.btn_save).clicked(this, "okClicked");
	}

	@Override
	protected boolean hasDialogTheme() {
		return true;
	}

	public void okClicked() {
		String text = etText.getText().toString();
		// An over-long note never reaches the server; the user can shorten it and press Save
		// again.
		if (text.length() > Consts.USER_NOTE_MAX_LENGTH) {
			IamInfoAlertDialog.newInstance(R.string.note_length_constraints)
				.show(getSupportFragmentManager(), "dialog");
		} else {
			// Logged as "yes" before the request completes, so it records the attempt rather than
			// the server's answer.
			logEvent("yes");

			api.setNote(userId, text, new ApiCallbackWithCodesProcessing<Boolean>(getSupportFragmentManager()) {
				@Override
				public void callback(ApiResult<Boolean> result) {
					super.callback(result);
					// Only an explicit true result closes the screen; otherwise it stays open with
					// the text kept.
					if (result.result != null && result.result) {
						setResult(RESULT_OK);
						finish();
					} else {
						Log.i("-TAG-", "Error set note");
					}
				}
			});
		}
	}

	public void cancelClicked() {
		logEvent("no");
		finish();
	}

	private void logEvent(final String successful) {
		// Loads both the current profile and the noted user's profile to log both genders; nothing
		// is logged if the result is null.
		api.getUserProfileWithMyProfile(userId, false, new ApiCallback<UserMyProfileResult>() {
			@Override
			public void callback(ApiResult<UserMyProfileResult> apiResult) {
				if (apiResult.result != null) {
					FlurryAgent.logEvent("Note", AppUtils.getFlurryMap(
							"Gender who leave a note", AppUtils.getFlurryGender(apiResult.result.profile),
							"Gender whos\u2019 get noted", AppUtils.getFlurryGender(apiResult.result.user),
							"Successful", successful
					));
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		logEvent("no");
	}

}
