/*
 * Checks that the service MainActivity starts at launch registers for a push token. After the
 * service runs, the token and a sent flag are in the default shared preferences and the engine
 * WebView has been replaced. The token must also reach exec/update-apn.php with the app's nid in
 * the query.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.MainActivity;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.R;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.SFPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistandin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void tokenIsStoredAndSentAndTheAppReloadsItsPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started before the service runs, so the service's post reaches a listening server.
        ApiServer api = TestSupport.startApi();
        try {
            WebView page = activity.findViewById(R.id.engine);
            // The first started service must be the registration one. Robolectric records it
            // without running it, so the test runs it by hand.
            Intent started = shadowOf(activity).getNextStartedService();
            assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            String token = sp.getString(SFPreferences.GCM_TOKEN, null);
            assertNotNull(token);
            assertTrue(sp.getBoolean(SFPreferences.SENT_TOKEN_TO_SERVER, false));
            // The reload shows as a different engine instance: the app replaces its WebView rather
            // than reusing the old one.
            assertNotSame(page, activity.findViewById(R.id.engine));

            // The post may be sent from another thread, so it is polled for rather than read at
            // once.
            ApiServer.Post post = TestSupport.awaitPost(api, "exec/update-apn.php", "apid");
            assertEquals("nid=" + activity.getString(R.string.nid), post.query);
            assertEquals(token, post.fields.get("apid"));
        } finally {
            api.stop();
        }
    }
}
