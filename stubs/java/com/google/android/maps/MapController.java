// Stand-in for the Google Maps API v1 add-on's MapController, which no registry serves: moves and
// zooms its MapView (animateTo jumps, there is no animation).
package com.google.android.maps;

public final class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }
}
