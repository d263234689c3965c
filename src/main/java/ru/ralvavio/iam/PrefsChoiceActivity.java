/*
 * Shows a single-choice list of string-array values and saves the chosen index as an int
 * preference. The caller passes the preference key, the window title, the heading and the
 * string-array resource in intent extras. The stored value picks the starting row, and done saves
 * the checked position and returns RESULT_OK.
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.helpers.Prefs;

/**
 * Screen for choosing one value of an int preference from a list
 */
public class PrefsChoiceActivity extends IamDarkActivity {

	@InjectView(R.id.listView)
	private ListView listView;

	private String prefsKey;


	private AQuery aq = new AQuery(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_choice_activity);

		Bundle extras = getIntent().getExtras();
		prefsKey = extras.getString("prefsKey");
		setTitle(extras.getInt("windowTitle"));

		((AQuery) aq.id(R.id.tvTitle)).text(extras.getInt("title"));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(extras.getInt("listValues")));

		((AQuery) aq.id(listView)).adapter(adapter);

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The stored int is a list index; for example, 2 checks the third row.
		listView.setItemChecked(Prefs.getIntProperty(prefsKey), true);

		((AQuery) aq.id(R.id.butDone)).clicked(this, "done");
	}

	public void done() {
		// If no row is checked, getCheckedItemPosition returns ListView.INVALID_POSITION (-1), and
		// that value is stored.
		Prefs.addIntProperty(prefsKey, listView.getCheckedItemPosition());
		setResult(RESULT_OK);
		finish();
	}

}
