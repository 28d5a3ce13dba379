/*
 * Checks that location tracking started by MainActivity posts each fix to geovisit.php with the
 * stored nid, the latitude, the longitude and the platform. It also checks that GeoVisit registers
 * no location listener when both location permissions are denied.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.geovisits;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.MainActivity;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.SFPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistandin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoVisitTest {
    private final LocationManager locationManager =
            (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void eachNewLocationIsCheckedInWithTheApi() throws Exception {
        ApiServer api = TestSupport.startApi();
        try {
            // Set before the activity starts, so the post's query carries nid=42.
            SFPreferences.setNID(RuntimeEnvironment.getApplication(), "42");
            Robolectric.buildActivity(MainActivity.class).setup();
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(40.5);
            location.setLongitude(-105.1);
            location.setTime(System.currentTimeMillis());
            // Delivered to the listener the activity registered at launch. The coordinates come
            // back as the strings 40.5 and -105.1 in the form fields.
            shadowOf(locationManager).simulateLocation(location);

            ApiServer.Post visit = TestSupport.awaitPost(api, "geovisit.php", "lat");
            assertEquals("nid=42", visit.query);
            assertEquals("40.5", visit.fields.get("lat"));
            assertEquals("-105.1", visit.fields.get("lng"));
            assertEquals("Android", visit.fields.get("platform"));
        } finally {
            api.stop();
        }
    }

    @Test
    public void withoutLocationPermissionNothingIsRequested() {
        // Both location permissions are dropped from the granted list before tracking starts. With
        // neither granted, startLocationTracking must leave the listener list empty.
        TestSupport.deny(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new GeoVisit(RuntimeEnvironment.getApplication()).startLocationTracking();
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
    }
}
