/*
 * Reports the device's location to the API. startLocationTracking, once either location permission
 * is held, registers the single locationListener with the LocationManager. Each update the
 * listener receives goes to checkIn. checkIn posts lat and lng to geovisit.php under the stored
 * network id, or the nid resource when none is stored.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.geovisits;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.R;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.IonAPIClient;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.SFPreferences;

import java.util.HashMap;

/**
 * Follows the device's location and checks each new one in with the API.
 */
public class GeoVisit {
    private static final String TAG = GeoVisit.class.getSimpleName();
    /**
     * Passed to requestLocationUpdates as its minimum time and distance: 5 × 60 × 1000 = 300000 ms
     * between updates and 100 metres of movement.
     */
    private static final long MIN_TIME_MS = 5 * 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    private final Context mContext;

    /**
     * Only location changes matter; provider status events are left empty.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkIn(location);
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

    public GeoVisit(Context context) {
        mContext = context;
    }

    /**
     * Does nothing until the app holds a location permission; MainActivity asks for it, and
     * tracking starts on the next launch.
     */
    @SuppressLint("MissingPermission")
    public void startLocationTracking() {
        PackageManager pm = mContext.getPackageManager();
        int hasPermFine = pm.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, mContext.getPackageName());
        int hasPermCoarse = pm.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION, mContext.getPackageName());
        // Either permission is enough; with neither, no listener is registered.
        if (hasPermFine != PackageManager.PERMISSION_GRANTED && hasPermCoarse != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "No location permission: not tracking");
            return;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // getAllProviders lists providers whether or not they are enabled. So the network provider
        // is chosen whenever the device has one, and GPS otherwise.
        String provider = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // Without a Looper argument, updates are delivered on the calling thread's looper, so this
        // needs a thread that has one, such as the main thread.
        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener);
    }

    private void checkIn(Location location) {
        String nid = SFPreferences.getNID(mContext);
        if (nid == null) {
            nid = mContext.getResources().getString(R.string.nid);
        }
        HashMap<String, String> bodyParameters = new HashMap<>();
        // The coordinates go as String.valueOf decimals, for example 40.5 and -105.1.
        bodyParameters.put("lat", String.valueOf(location.getLatitude()));
        bodyParameters.put("lng", String.valueOf(location.getLongitude()));
        new IonAPIClient(mContext).buildAPIRequest("geovisit.php?nid=" + nid, bodyParameters);
    }
}
