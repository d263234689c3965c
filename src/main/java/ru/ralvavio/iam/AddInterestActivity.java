/*
 * Shows an untitled, dialog-themed screen that asks the user to confirm adding the interest passed
 * in the launching intent. OK returns RESULT_OK and closes the screen, while Cancel only closes
 * it.
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.androidquery.AQuery;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.helpers.DialogHelper;

public class AddInterestActivity extends IamDialogActivity {

	public static final String EXTRA_INTEREST = "interest";

	private AQuery aq = new AQuery(this);

	@InjectView(R.id.tvInterest) private TextView tvInterest;

	private String interest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_interest_dialog);

		DialogHelper.setTitle(this, R.string.interest_add);

		// The launching intent must carry extras, because getExtras() is dereferenced here without
		// a null check.
		interest = getIntent().getExtras().getString(EXTRA_INTEREST);

		aq.id(tvInterest).text(interest);
		
		// AQuery calls these handlers by name, so cancelClicked and okClicked must stay public and
		// keep these exact names.
		aq.id(R.id.btnCancel).clicked(this, "cancelClicked");
		aq.id(R.id.btnOk).text(R.string.btn_add).clicked(this, "okClicked");
	}

	@Override
	protected boolean hasDialogTheme() {
		return true;
	}

	public void okClicked() {
		setResult(RESULT_OK);
		finish();
	}

	public void cancelClicked() {
		// No result is set here, so the caller receives Android's default RESULT_CANCELED.
		finish();
	}
}
