/*
 * Runs on the IntentService worker thread. It fetches a push token for the sender id from
 * resources and saves it under GCM_TOKEN. It then posts the token to exec/update-apn.php and
 * records in SENT_TOKEN_TO_SERVER whether this got that far. Whatever the outcome, it ends with
 * the REGISTRATION_COMPLETE local broadcast.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.R;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.IonAPIClient;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.SFPreferences;

import java.io.IOException;
import java.util.HashMap;

/**
 * Gets this install's push token, stores it, sends it to the API and tells MainActivity, which
 * reloads its page on REGISTRATION_COMPLETE.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getToken blocks on the network, which the worker thread allows.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            Log.i(TAG, "Push token: " + token);
            sp.edit().putString(SFPreferences.GCM_TOKEN, token).apply();
            sendRegistrationToServer(token);
            // Set true only after sendRegistrationToServer returns without throwing; an
            // IOException from getToken sets it false instead.
            sp.edit().putBoolean(SFPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to get the push token", e);
            sp.edit().putBoolean(SFPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Sent after both success and failure, so a listener always gets an answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SFPreferences.REGISTRATION_COMPLETE));
    }

    private void sendRegistrationToServer(String token) {
        // Falls back to the nid string resource when no network id has been stored yet.
        String nid = SFPreferences.getNID(this);
        if (nid == null) {
            nid = getString(R.string.nid);
        }
        HashMap<String, String> bodyParameters = new HashMap<>();
        bodyParameters.put("apid", token);
        new IonAPIClient(getApplicationContext()).buildAPIRequest("exec/update-apn.php?nid=" + nid, bodyParameters);
    }
}
