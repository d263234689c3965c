// Stand-in for Google Play services' (pre-FusedLocationProviderApi) LocationClient, which no
// registry serves: it hands requests on to the platform LocationManager, listening to the gps and
// network providers at the request's interval and passing every fix on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    private static final String TAG = "LocationClient";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final int SERVICE_MISSING = 1;

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mConnectionFailedListener;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private LocationManager mLocationManager;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
        mConnectionFailedListener = connectionFailedListener;
    }

    /** Connects asynchronously: onConnected or onConnectionFailed follows on the main thread. */
    @Override
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                if (lm == null) {
                    mConnectionFailedListener.onConnectionFailed(new ConnectionResult(SERVICE_MISSING));
                } else {
                    mLocationManager = lm;
                    mConnectionCallbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        if (mLocationManager == null) return;
        for (android.location.LocationListener l : mListeners.values()) {
            mLocationManager.removeUpdates(l);
        }
        mListeners.clear();
        mLocationManager = null;
    }

    @Override
    public boolean isConnected() {
        return mLocationManager != null;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (mLocationManager == null) throw new IllegalStateException("Not connected");
        removeLocationUpdates(listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mListeners.put(listener, platformListener);
        for (String provider : PROVIDERS) {
            if (!mLocationManager.getAllProviders().contains(provider)) continue;
            try {
                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, platformListener,
                        Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for " + provider, e);
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener l = mListeners.remove(listener);
        if (l != null && mLocationManager != null) mLocationManager.removeUpdates(l);
    }
}
