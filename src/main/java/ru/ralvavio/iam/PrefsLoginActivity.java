/*
 * Login settings screen that fills the login field from an optional "login" extra and hides the
 * current-password view when no login is given; done closes it with RESULT_OK, and cancelClicked
 * closes it without setting a result.
 */
package ru.ralvavio.iam;

import android.os.Bundle;

import com.androidquery.AQuery;

public class PrefsLoginActivity extends IamDarkActivity {

	private AQuery aq = new AQuery(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_login_activity);

		((AQuery) aq.id(R.id.butDone)).clicked(this, "done");

		((AQuery) aq.id(R.id.butCancel)).clicked(this, "cancelClicked");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("login") != null) {
				((AQuery) aq.id(R.id.etLogin)).text(extras.getString("login"));
				// Returning early keeps the current-password view visible whenever a login is
				// known.
				return;
			}
		}
		((AQuery) aq.id(R.id.tvCurrentPassword)).gone();
	}

	public void done() {
		setResult(RESULT_OK);
		finish();
	}

	public void cancelClicked() {
		finish();
	}

}
