// Stand-in for Google Play services (a program on the device, not served here): only what the app calls.
package com.google.android.gms.location;

public final class LocationServices {
    /**
     * A plain string here; in Google Play services API is an Api object.
     */
    public static final Object API = "LocationServices.API";

    private LocationServices() {
    }
}
