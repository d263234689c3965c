/*
 * Shows the map layout in an action-bar fragment activity; isRouteDisplayed always reports that no
 * route is shown.
 */
package ru.ralvavio.iam;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MapsActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
	}

	protected boolean isRouteDisplayed(){
		return false;
	}
}
