// Stand-in for the Google Maps API v1 add-on's Projection, which no registry serves: converts
// between GeoPoints and pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
