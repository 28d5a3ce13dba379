/*
 * Keeps the network id in a private SharedPreferences store that both static methods open under
 * the same name, so a value written by setNID is the one getNID reads. The public constants are
 * key names for callers.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SFPreferences {
    private static final String KEY_NID = "NID";
    private static final String KEY_PREFERENCE_STORE_NAME = "com.jalmevia.fossilridgehighschoolfossilridgesuperfan.preferences.";

    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    public static final String GCM_TOKEN = "GCM_TOKEN";

    static public void setNID(Context context, String nid) {
        // apply() writes to disk asynchronously, but the value is readable at once.
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_NID, nid);
        editor.apply();
    }

    static public String getNID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE);
        // Returns null until setNID has stored a value.
        return prefs.getString(KEY_NID, null);
    }
}
