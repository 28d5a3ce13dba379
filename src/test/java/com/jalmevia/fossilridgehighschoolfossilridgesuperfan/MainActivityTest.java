/*
 * Robolectric tests that drive MainActivity the way its web page would. Each test passes links and
 * scheme commands with hand. It checks the activity's answer through lastLoad, the last URL loaded
 * into the web view that engine returns. Tests that trigger API posts start a server with startApi
 * and wait for the expected form post with awaitPost. They stop the server in a finally block, so
 * no server outlives its test. deny refuses permissions before the activity starts.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.SFPreferences;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import apistandin.ApiServer;

import static com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport.awaitPost;
import static com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport.deny;
import static com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport.engine;
import static com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport.hand;
import static com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport.lastLoad;
import static com.jalmevia.fossilridgehighschoolfossilridgesuperfan.TestSupport.startApi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String rootUrl;

    @Before
    public void setUp() {
        rootUrl = RuntimeEnvironment.getApplication().getString(R.string.rootUrl);
        // Fixing ANDROID_ID makes the uuid value in loaded URLs a known device42.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
    }

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume, so its first page load has
        // begun before a test acts.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startOpensThePageWithDeviceDataAndHidesTheSplashOnceLoaded() {
        MainActivity activity = start();
        String arch = System.getProperty("os.arch");
        // The first page carries the device fields in this order. phoneModel is what the activity
        // reports under Robolectric, architecture is the JVM's os.arch, and firstLoad is true on a
        // first start.
        assertEquals(rootUrl + "index.html?uuid=device42&platform=Android&platformVersion=" + Build.VERSION.RELEASE
                + "&phoneModel=Robolectric&architecture=" + arch + "&isJailbroken=false&firstLoad=true", lastLoad(activity));
        View splash = activity.findViewById(R.id.imagebutton);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Finishing the load of that URL is what hides the splash button.
        shadowOf(engine(activity)).getWebViewClient().onPageFinished(engine(activity), lastLoad(activity));
        assertEquals(View.GONE, splash.getVisibility());

        // A second start in the same test gets firstLoad=false, so the first start's mark outlives
        // its activity.
        assertTrue(lastLoad(start()).endsWith("&firstLoad=false"));
    }

    @Test
    public void failedLoadShowsTheOfflinePage() throws Exception {
        MainActivity activity = start();
        // Code -2 on rootUrl stands for a failed main-page load, which switches the web view to
        // the bundled offline page.
        shadowOf(engine(activity)).getWebViewClient().onReceivedError(engine(activity), -2, "offline", rootUrl);
        assertEquals("file:///android_asset/nonetwork.htm", lastLoad(activity));
        // open throws if the asset is missing, so this proves the offline page ships with the app.
        activity.getAssets().open("nonetwork.htm").close();
    }

    @Test
    public void phoneMailMapAndCalendarLinksOpenTheirApps() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        hand(activity, "tel:5551234");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        hand(activity, "mailto:fan@example.com");
        assertEquals("mailto:fan@example.com", shadow.getNextStartedActivity().getDataString());
        // The path parts latitude, longitude and label become a geo: Uri whose query repeats the
        // point with the label in brackets.
        hand(activity, "map:/40.5/-105.1/Stadium");
        assertEquals("geo:40.5,-105.1?q=40.5,-105.1(Stadium)", shadow.getNextStartedActivity().getDataString());

        // The parts are a title prefix, title, description, location, start and end, URL-decoded.
        // The two title parts are joined with " - ", and the Unix seconds become milliseconds, so
        // 1800000000 gives 1800000000000.
        hand(activity, "addtocalendar:/Game/Home%20game/Bring%20a%20friend/North%20Stadium/1800000000/1800003600");
        Intent event = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Game - Home game", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Bring a friend", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("North Stadium", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1800000000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1800003600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void facebookLoginWithoutASignInServiceTellsThePageOfTheError() {
        MainActivity activity = start();
        // No sign-in service answers under Robolectric, so the page is told through its error
        // function.
        hand(activity, "fblogin:");
        assertEquals("javascript:androidLoginViaFacebookError()", lastLoad(activity));
    }

    @Test
    public void updateApidStoresTheNetworkIdAndPostsThePushId() throws Exception {
        ApiServer api = startApi();
        try {
            MainActivity activity = start();
            // Stores a token the way the registration service does, under GCM_TOKEN.
            android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(SFPreferences.GCM_TOKEN, "token7").apply();
            // updateapid: stores 42 as the network id and asks the page for its data. It then
            // posts the stored token to exec/update-apn.php with nid=42 in the query.
            hand(activity, "updateapid:/42");
            assertEquals("42", SFPreferences.getNID(activity));
            assertEquals("javascript:requestJSData()", lastLoad(activity));
            ApiServer.Post post = awaitPost(api, "exec/update-apn.php", "apid");
            assertEquals("nid=42", post.query);
            assertEquals("token7", post.fields.get("apid"));
        } finally {
            api.stop();
        }
    }

    @Test
    public void restartReloadsTheAppPage() {
        MainActivity activity = start();
        WebView first = engine(activity);
        hand(activity, "restartapp:");
        // restartapp: replaces the web view itself, not just its page, and then loads the start
        // page again.
        assertTrue(engine(activity) != first);
        assertTrue(lastLoad(activity).startsWith(rootUrl + "index.html?uuid=device42&"));
    }

    @Test
    public void deviceDataIsStoredAndHandedBackAndAPendingNotificationOpensAfterTheFirstData() throws Exception {
        // The bid extra marks a notification waiting to open. It opens on the first
        // sendcurrentdata.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("bid", "7")).setup().get();
        hand(activity, "setdata:/team/eagles");
        hand(activity, "setdata://ignored");
        hand(activity, "sendcurrentdata:/{\"seat\":\"12A\",\"row\":3}");
        assertEquals("javascript:openNotificationPane()", lastLoad(activity));
        hand(activity, "datarequest:");
        String callback = lastLoad(activity);
        assertTrue(callback, callback.startsWith("javascript:requestDeviceDataCallback('") && callback.endsWith("')"));
        JSONObject data = new JSONObject(callback.substring(callback.indexOf('\'') + 1, callback.lastIndexOf('\'')));
        // Only team and seat are kept, so neither the empty-key setdata nor the numeric row is
        // stored.
        assertEquals(2, data.length());
        assertEquals("eagles", data.getString("team"));
        assertEquals("12A", data.getString("seat"));

        // The second sendcurrentdata loads nothing, so lastLoad still holds the beacon answer and
        // the pane opens only once.
        hand(activity, "getbeacontog:");
        hand(activity, "sendcurrentdata:/{\"seat\":\"12B\"}");
        assertEquals("javascript:setCanUseBeaconToggle('true', '')", lastLoad(activity));
    }

    @Test
    public void permissionRequestsAndTheirAnswers() {
        // Refused before start, so the activity comes up without scanning.
        deny(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start();
        ProximityManager scanner = ReflectionHelpers.getField(activity, "proximityManager");
        assertFalse(scanner.isScanning());

        hand(activity, "checklocationpermissions:");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only fine location is requested, though both location permissions were refused.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Sorry, location services are necessary for full functionality.", ShadowToast.getTextOfLatestToast());
        // A refusal shows a toast; a later grant for the same request starts the beacon scan.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(scanner.isScanning());

        // The path after the command names what to do once storage is granted; add-fancam clicks
        // the page's upload element.
        hand(activity, "checkreadstoragepermissions:/add-fancam");
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:synthesizeClick('#upload-media')", lastLoad(activity));
    }

    @Test
    public void beaconSwitchIsReportedAndOnlyTrueOrFalseSetsIt() {
        MainActivity activity = start();
        hand(activity, "getbeacontog:");
        assertEquals("javascript:setCanUseBeaconToggle('true', '')", lastLoad(activity));
        hand(activity, "updatecanusebeacon:/false");
        // maybe is neither true nor false, so the switch stays false.
        hand(activity, "updatecanusebeacon:/maybe");
        hand(activity, "getbeacontog:");
        assertEquals("javascript:setCanUseBeaconToggle('false', '')", lastLoad(activity));

        // A fresh activity reads the stored false and doesn't start scanning.
        ProximityManager scanner = ReflectionHelpers.getField(start(), "proximityManager");
        assertFalse(scanner.isScanning());
    }

    @Test
    public void modalBrowserOpensTracksAndHandsReturnPagesBack() throws Exception {
        ApiServer api = startApi();
        try {
            MainActivity activity = start();
            hand(activity, "modal:");
            // An empty modal: URL opens no dialog.
            assertNull(ShadowDialog.getLatestDialog());

            // With android_force_to_browser=true, the URL goes without that parameter to an
            // outside app instead of the dialog.
            hand(activity, "modal:https://example.com/page?android_force_to_browser=true");
            assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());

            hand(activity, "modal:https://example.com/page");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            WebView modal = dialog.findViewById(R.id.modal_webview);
            assertEquals("https://example.com/page", shadowOf(modal).getLastLoadedUrl());
            // Links followed inside the modal stay in the modal.
            shadowOf(modal).getWebViewClient().shouldOverrideUrlLoading(modal, "https://example.com/next");
            assertEquals("https://example.com/next", shadowOf(modal).getLastLoadedUrl());
            dialog.findViewById(R.id.closeBtn).performClick();
            assertFalse(dialog.isShowing());
            // Closing tells the page 'false' and posts the visited URLs to bmessage.php. They go
            // as JSON, with slashes escaped as \/ and a beforeload entry.
            assertEquals("javascript:closedShareWindow('false')", lastLoad(activity));
            String urls = awaitPost(api, "bmessage.php", "urls").fields.get("urls");
            assertTrue(urls, urls.contains("\\/next\"") && urls.contains("beforeload"));

            hand(activity, "modal:https://example.com/login");
            dialog = ShadowDialog.getLatestDialog();
            modal = dialog.findViewById(R.id.modal_webview);
            // Reaching the close-window script under rootUrl closes the dialog and tells the page
            // that login answered.
            shadowOf(modal).getWebViewClient().shouldOverrideUrlLoading(modal, rootUrl + "assets/scripts/fb-closewindow.php");
            assertFalse(dialog.isShowing());
            assertEquals("javascript:fbLoginResponse()", lastLoad(activity));

            hand(activity, "modal:https://example.com/sso");
            dialog = ShadowDialog.getLatestDialog();
            modal = dialog.findViewById(R.id.modal_webview);
            // Finishing a SAML action page makes the activity read the page's HTML through
            // JavaScript. The callback below hands that HTML back as a JSON string literal.
            shadowOf(modal).getWebViewClient().onPageFinished(modal, "https://api.campus-app.example/saml/simplesaml/www/action.php");
            String json = "{\"type\":\"saml\",\"response\":\"ok\",\"user\":{\"uid\":\"5\",\"username\":\"fan\",\"email\":\"fan@example.com\",\"login_key\":\""
                    + new String(new char[60]).replace('\0', 'k') + "\"}}";
            String html = "<head></head><body><div id=\"location\">action</div><div id=\"json\">" + json + "</div></body>";
            shadowOf(modal).getLastEvaluatedJavascriptCallback().onReceiveValue('"' + html.replace("\"", "\\\"").replace("<", "\\u003C") + '"');
            assertFalse(dialog.isShowing());
            // The contents of the json div are passed to the page's shibboleth function unchanged.
            assertEquals("javascript:shibboleth(" + json + ")", lastLoad(activity));
        } finally {
            api.stop();
        }
    }

    @Test
    public void alertConfirmAndGeolocationPromptsAreAnswered() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(engine(activity)).getWebChromeClient();
        final List<Boolean> answers = new ArrayList<>();
        JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());

        // onJsAlert returns true because the activity shows its own dialog. The result is
        // confirmed at once, so answers already holds true.
        assertTrue(chrome.onJsAlert(engine(activity), rootUrl, "Welcome", new JsResult(receiver)));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome", shadowOf(alert).getMessage());
        assertEquals(Arrays.asList(true), answers);

        JsResult confirmResult = new JsResult(receiver);
        chrome.onJsConfirm(engine(activity), rootUrl, "Leave?", confirmResult);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's handling is posted to the main looper, so it must run before the cancel can
        // be seen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirmResult).wasCancelled());

        final List<Object> granted = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt(rootUrl, (origin, allow, retain) -> granted.add(origin + " " + allow + " " + retain));
        chrome.onGeolocationPermissionsShowPrompt("https://example.com/", (origin, allow, retain) -> granted.add(origin + " " + allow + " " + retain));
        // Geolocation is granted only to rootUrl's origin, and the grant is never retained.
        assertEquals(Arrays.asList(rootUrl + " true false", "https://example.com/ false false"), granted);
    }

    @Test
    public void pickedFileReachesThePageAndACancelledChooserHandsItNull() {
        // Started so that the picked content Uri below has a provider behind it.
        TestSupport.startMediaProvider();
        MainActivity activity = start();
        WebView engine = engine(activity);
        final List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;

        shadowOf(engine).getWebChromeClient().onShowFileChooser(engine, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        // A picked file comes back through the pending callback as a one-element array.
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/images/1")}, received.get(0));

        shadowOf(engine).getWebChromeClient().onShowFileChooser(engine, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still answers the callback, with null, so the page can open the
        // chooser again.
        assertNull(received.get(1));
    }

    @Test
    public void backKeyGoesBackInThePage() {
        MainActivity activity = start();
        hand(activity, "https://example.com/other");
        shadowOf(engine(activity)).setCanGoBack(true);
        // With history to go back to, the back key goes back in the web view and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(engine(activity)).getGoBackInvocations());
    }

    @Test
    public void beaconSeenInItsWindowNotifiesAndReportsItsMessageThenItsExit() throws Exception {
        ApiServer api = startApi();
        try {
            MainActivity activity = start();
            long now = System.currentTimeMillis() / 1000;
            // The first beacon's window runs from a minute ago to ten minutes ahead, with bid 7.
            // The second beacon's window closed a minute ago.
            hand(activity, "addbeacon:/F7826DA6-4FA2-4E98-8024-BC5B71E0893E/1/2/7/Welcome%20fans/" + (now - 60) + "/" + (now + 600) + "/0/5");
            hand(activity, "addbeacon:/b9407f30-f5f8-466e-aff9-25556b57fe6d/1/2/8/Too%20late/" + (now - 600) + "/" + (now - 60) + "/0/5");
            ProximityManager scanner = ReflectionHelpers.getField(activity, "proximityManager");
            // Adding beacons starts the scan.
            assertTrue(scanner.isScanning());
            IBeaconListener listener = scanner.getIBeaconListener();
            IBeaconDevice late = () -> UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
            // Lower case here against the upper-case uuid added above, so the match ignores case.
            IBeaconDevice welcome = () -> UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            listener.onIBeaconDiscovered(late, null);
            // A beacon seen outside its window raises no notification.
            assertEquals(0, shadowOf(notifications).getAllNotifications().size());
            listener.onIBeaconDiscovered(welcome, null);
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Welcome fans", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            // Tapping the notification opens MainActivity with the beacon's bid, the same extra an
            // earlier test starts with.
            assertEquals("7", tap.getStringExtra("bid"));
            ApiServer.Post message = awaitPost(api, "bmessage.php", "bmsg");
            assertEquals("7", message.fields.get("b"));
            assertEquals("Welcome fans", message.fields.get("bmsg"));

            // Sleeping over a second makes the reported stay t at least 1 second when the beacon
            // is lost.
            Thread.sleep(1100);
            listener.onIBeaconLost(welcome, null);
            ApiServer.Post exit = awaitPost(api, "bmessage.php", "t");
            assertEquals("7", exit.fields.get("b"));
            double elapsedSeconds = Double.parseDouble(exit.fields.get("t"));
            assertTrue(exit.fields.toString(), elapsedSeconds >= 1 && elapsedSeconds < 60);
        } finally {
            api.stop();
        }
    }
}
