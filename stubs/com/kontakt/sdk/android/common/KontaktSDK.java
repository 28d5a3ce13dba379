// Stand-in for the Kontakt beacon SDK (a Bluetooth device, not served here): only what the app calls.
package com.kontakt.sdk.android.common;

import android.content.Context;

public final class KontaktSDK {
    private KontaktSDK() {
    }

    /** Nothing to set up: the stand-in has no cloud account or radio. */
    public static void initialize(Context context) {
    }
}
