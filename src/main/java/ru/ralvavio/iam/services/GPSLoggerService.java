/*
 * Collects device locations through the Google Play services LocationClient. onCreate builds a
 * balanced-power request, connects the client and creates the listener; onConnected then registers
 * that listener with the request. Each fix is kept in mLocation, stored as float latitude and
 * longitude in preferences, and written to the log. onDisconnected removes updates while the
 * client is still connected; onDestroy removes them and disconnects.
 */
package ru.ralvavio.iam.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Locale;

import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;

public class GPSLoggerService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = "-TAG- " + GPSLoggerService.class.getSimpleName();
    public static String locationLog = "";
    private Location mLocation;

    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    private LocationListener locationListener;

    /**
     * 1,800,000 ms, a 30-minute target interval.
     */
    private static final int INTERVAL = 1800000;
    /**
     * 300,000 ms: fixes arrive at most every 5 minutes, even when other requesters ask for more.
     */
    private static final int FAST_INTERVAL = 300000;

    @Override
    public void onCreate() {
        LogHelper.i(TAG, "Start GPSLoggerService");
        logString("GPSLoggerService started");

        super.onCreate();

        mLocationRequest = LocationRequest.create()
                .setInterval(INTERVAL)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setFastestInterval(FAST_INTERVAL);

        // The service itself is the context and both the connection and failure callback.
        mLocationClient = new LocationClient(this, this, this);
        mLocationClient.connect();

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LogHelper.d(TAG, "New Location:" + location.toString());
                mLocation = location;
                // Casting to float keeps about 7 significant digits of each coordinate.
                Prefs.addFloatProperty("loc_latitude", (float) mLocation.getLatitude());
                Prefs.addFloatProperty("loc_longitude", (float) mLocation.getLongitude());
                showCurrentLocation();
                logLocation("current location");
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed only while connected; otherwise only the superclass teardown runs.
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(locationListener);
            mLocationClient.disconnect();
        }
    }

    private void logString(String strToLog) {
    }

    private void logLocation(String prefix) {
        // Reads the coordinates back from preferences, not mLocation; Locale.US fixes the decimal
        // separator to a dot.
        String logStr = prefix + " " + String.format(Locale.US, "(%f, %f)", Prefs.getFloatProperty("loc_latitude"), Prefs.getFloatProperty("loc_longitude"));
        logString(logStr);
    }
    protected void showCurrentLocation() {

        if (mLocation != null) {
            // Explicit indices put longitude first, matching the argument order.
            String message = String.format(Locale.US,
                    "Current Location \n Longitude: %1$s \n Latitude: %2$s",
                    mLocation.getLongitude(), mLocation.getLatitude()
            );

            LogHelper.i(TAG, message);

        } else {
            LogHelper.w(TAG, "LOCATION NULL!!!!!");
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // Registration is skipped if any of the three objects is not yet set.
        if (mLocationClient != null && mLocationRequest != null && locationListener != null) {
            mLocationClient.requestLocationUpdates(mLocationRequest, locationListener);
        }
    }

    @Override
    public void onDisconnected() {
        if (mLocationClient != null && mLocationClient.isConnected())
            mLocationClient.removeLocationUpdates(locationListener);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogHelper.w(TAG, "onConnectionFailed " + connectionResult.toString());
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
