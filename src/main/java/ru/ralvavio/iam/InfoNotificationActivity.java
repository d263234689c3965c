/*
 * Shows one text passed in the launch intent, and on back or the home button returns to the
 * dashboard instead of the previous screen. getIntentExtra builds the extras the caller must
 * supply, and onCreate reads them back once the layout is set.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import roboguice.inject.InjectView;

public class InfoNotificationActivity extends IamActivity {

	@InjectView(R.id.textView)
	private TextView								textView;

	private static final String						EXTRA_TEXT	= "EXTRA_TEXT";

	/**
	 * Starting this screen requires these extras, because onCreate reads them without a null
	 * check.
	 */
	public static Bundle getIntentExtra(String text) {
		Bundle res = new Bundle();
		res.putString(EXTRA_TEXT, text);
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before textView is used, since the injected view comes from it.
		setContentView(R.layout.info_notification_activity);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		String text = getIntent().getExtras().getString(EXTRA_TEXT);
		textView.setText(text);
	}

	@Override
	protected boolean actionBarNotifications() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finishActivity();
				handled = true;
				break;
		}
		return handled;
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing dashboard and removes the screens above it
	 * before this one finishes.
	 */
	private void finishActivity() {
		Intent intent = new Intent(this, DashboardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		this.finish();
	}

}
