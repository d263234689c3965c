// Stand-in for the Google Maps API v1 add-on's OverlayItem, which no registry serves: a marker's
// point (title and snippet are taken but not shown: the stand-in has no balloons).
package com.google.android.maps;

public class OverlayItem {

    private final GeoPoint mPoint;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
