// Stand-in for the Kontakt beacon SDK (a Bluetooth device, not served here): only what the app calls.
package com.kontakt.sdk.android.common.profile;

public interface IBeaconRegion {
}
