/*
 * Lets the user report another user, with a reason picked from a spinner or typed in, and
 * optionally block them, then sends the report through the injected Api. Callers build the launch
 * intent with getStartIntent, and onCreate reads it back for the target id and the initial
 * checkbox state. The spinner listener keeps etText in step with the choice, so okClicked reads
 * the reason from etText whatever was picked. okClicked validates, logs an analytics event and
 * submits, and it closes with RESULT_OK only when the server answers true. Cancel and Back log a
 * discarded-complaint event instead.
 */
package ru.ralvavio.iam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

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
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamToastImage;

public class ComplainActivity extends IamDialogActivity {
	private AQuery aq = new AQuery(this);
	@Inject
	private Api api;

	private String userId;
	@InjectView(R.id.etText)
	private EditText etText;
	@InjectView(R.id.spinnerChoices)
	private Spinner spinnerChoices;
	public static final String PARAM_USER_ID="userId",PARAM_BLOCK_CHECKED="PARAM_BLOCK_CHECKED";

	public static Intent getStartIntent(Context context,String userId,boolean blockChecked) {
        Intent i=new Intent(context, ComplainActivity.class);
        i.putExtra(PARAM_USER_ID, userId);
        i.putExtra(PARAM_BLOCK_CHECKED, blockChecked);
        return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complain_activity);
		FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Complain"));
		// Expects extras to be present, as getStartIntent provides; an intent without extras makes
		// getExtras() return null and onCreate fail.
		userId =getIntent().getExtras().getString(PARAM_USER_ID);
		// AQuery binds these clicks by method name through reflection, so cancelClicked and
		// okClicked must stay public and keep these exact names.
		aq.id(R.id.btnCancel).clicked(this, "cancelClicked");
		aq.id(R.id.btnOk).text(R.string.complain)
		.clicked(this, "okClicked");
		spinnerChoices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long id) {
				spinnerItemChanged();				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		aq.id(R.id.cbBlock).checked(getIntent().getExtras().getBoolean(PARAM_BLOCK_CHECKED));
	}

	// The last spinner item lets the user type a custom reason
	private void spinnerItemChanged() {
		int pos = spinnerChoices.getSelectedItemPosition();
		if (pos == spinnerChoices.getAdapter().getCount()-1) {
			etText.setVisibility(View.VISIBLE);
			etText.setText("");
		}
		else {
			etText.setVisibility(View.GONE);
			etText.setText(spinnerChoices.getSelectedItem().toString());
		}
	}

	public void okClicked() {
		int pos = spinnerChoices.getSelectedItemPosition();
		// Position 0 is rejected before any other check, so the first spinner entry can never be
		// submitted as a reason.
		if (pos < 1) {
			IamInfoAlertDialog.newInstance(R.string.choose_block_reason).show(getSupportFragmentManager(), "dialog");
			return;
		}
		String text = aq.id(findViewById(R.id.etText)).getText().toString();
		// A reason needs at least 4 characters: "spam" passes, "abc" shows the length dialog. An
		// untouched custom entry, cleared to "" when selected, is rejected here too.
		if (text.length() < 4) {
			IamInfoAlertDialog.newInstance(R.string.complain_min_message_length).show(getSupportFragmentManager(), "dialog");
			return;
		}
		boolean block = aq.id(R.id.cbBlock).isChecked();
		// The success event is sent as soon as validation passes, before the complaint request
		// answers.
		logEvent(true);
		api.complain(userId, text, block, new ApiCallbackWithCodesProcessing<Boolean>(getSupportFragmentManager()) {
			@Override
			public void callback(final ApiResult<Boolean> result) {
				super.callback(result);
				// result.result is a Boolean, so the null check avoids unboxing a missing value;
				// only an explicit true closes the screen with RESULT_OK.
				if (result.result != null && result.result) {
					ComplainActivity.this.setResult(RESULT_OK);
					new IamToastImage(App.getContext()).show(R.drawable.complain_toast);
					ComplainActivity.this.finish();
				}
				else {
					Log.i("-TAG-", "Error block user");
				}
			}
		});
	}
	private void logEvent(final boolean successful) {
		// Block state and reason are captured into finals now, and the later callback uses these
		// values rather than reading the views.
		final boolean block=aq.id(R.id.cbBlock).isChecked();
		final String text = aq.id(findViewById(R.id.etText)).getText().toString();
		// The profile request only supplies both users' genders for the event; nothing is logged
		// when it returns no result.
		api.getUserProfileWithMyProfile(userId, false, new ApiCallback<UserMyProfileResult>() {
			@Override
			public void callback(final ApiResult<UserMyProfileResult> result) {
				if(result.result!=null){
					String eventName;
					if(successful)
						eventName = "Succesfull comlain";
					else
						eventName = "Complain discurd";
					FlurryAgent.logEvent(eventName, AppUtils.getFlurryMap(
							"Block",block?"yes":"no",
							"Reason of complaint",text,
							"Gender who complain",AppUtils.getFlurryGender(result.result.profile),
							"Gender whos\u2019 get blocked",AppUtils.getFlurryGender(result.result.user)));
				}
			}
		});
	}
	public void cancelClicked() {
		logEvent(false);
		finish();
	}

	@Override
	protected boolean canSetThemeProgrammatically() {
		return false;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		logEvent(false);
	}
}
