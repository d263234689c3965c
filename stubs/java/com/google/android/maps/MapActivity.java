// Stand-in for the Google Maps API v1 add-on's MapActivity, which no registry serves: the base of
// activities that show a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
