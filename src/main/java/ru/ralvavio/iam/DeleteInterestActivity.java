/*
 * Confirmation dialog for removing an interest: it shows the text from the "interest" extra and
 * answers only through the activity result. Ok sets RESULT_OK; Cancel leaves the default cancelled
 * result. The result carries no data, so the caller must track which interest it asked about.
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.androidquery.AQuery;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.helpers.DialogHelper;

public class DeleteInterestActivity extends IamDialogActivity {
	private AQuery aq = new AQuery(this);

	@InjectView(R.id.tvInterest)
	private TextView tvInterest;
	private static final String EXTRA_INTEREST = "interest";
	private String interest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, which is why it precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_interest_dialog);
		DialogHelper.setTitle(this,R.string.interest_delete);
		interest=getIntent().getExtras().getString(EXTRA_INTEREST);
		aq.id(tvInterest).text(interest);
		
		aq.id(R.id.btnCancel).clicked(this, "cancelClicked");
		aq.id(R.id.btnOk).text(R.string.btn_delete)
		.clicked(this, "okClicked");		
		findViewById(R.id.tvInterest).setSelected(true);
		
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
		finish();
	}


}
