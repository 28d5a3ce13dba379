// Stand-in for the Kontakt beacon SDK (a Bluetooth device, not served here): only what the app calls.
// It keeps its listener and whether it scans; seeing a beacon is the device's part, so whoever
// plays the device hands getIBeaconListener() a beacon as discovered, then as lost.
package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;

public class ProximityManager {
    private IBeaconListener iBeaconListener;
    private boolean connected;
    private boolean scanning;

    ProximityManager() {
    }

    public void setIBeaconListener(IBeaconListener listener) {
        iBeaconListener = listener;
    }

    public IBeaconListener getIBeaconListener() {
        return iBeaconListener;
    }

    public void connect(OnServiceReadyListener listener) {
        connected = true;
        // onServiceReady runs before connect returns; in the Kontakt SDK it runs once the scan
        // service is bound.
        listener.onServiceReady();
    }

    public void startScanning() {
        scanning = connected;
    }

    public void stopScanning() {
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void disconnect() {
        connected = false;
        scanning = false;
    }
}
