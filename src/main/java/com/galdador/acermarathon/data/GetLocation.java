/*
 * Tracks the device position. The constructor visits each enabled provider, seeds the two public
 * fields from that provider's cached fix, and then subscribes this listener to it on the main
 * looper. Every later fix from any provider overwrites both fields, so readers see whichever fix
 * came last. This goes on until stop() unsubscribes.
 */
package com.galdador.acermarathon.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Starts location updates when created and holds the last known position; stop() removes the
 * updates. Without the location permission it keeps 0,0.
 */
public class GetLocation implements LocationListener {
    private static final String TAG = "GetLocation";

    public double latitude;
    public double longitude;
    private LocationManager locationManager;

    public GetLocation(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                }
                // Zero minimum time and distance ask for every fix. The main looper makes
                // onLocationChanged run on the main thread.
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // The exception ends the loop, so providers after the failing one get no updates
            // either.
            Log.e(TAG, "no location permission");
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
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
}
