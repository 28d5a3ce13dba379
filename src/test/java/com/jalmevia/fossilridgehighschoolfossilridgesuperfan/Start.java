/*
 * Drives the app end to end without a device. main passes its arguments through a system property
 * into a single JUnit test, which Robolectric runs with MainActivity taken to resumed and with the
 * media provider and the local ApiServer running. Each argument is either a device event or a URL
 * handed to the engine WebView's client. After each one, report() drains the main looper, runs any
 * IntentServices the app started, and prints new loads, scripts, activities, toasts, dialogs and
 * notifications. Counters and last-seen values are kept in fields, so each report prints only what
 * changed since the previous call; report must therefore run after every step, in order.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

import apistandin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs MainActivity in its host, Robolectric, as Android would (create,
 * start, resume), runs the services it starts, hands each app URL given on the command line to
 * the engine WebView's own WebViewClient as the page would, and prints what the app did. Three
 * arguments play the device instead: beacon-seen:UUID and beacon-lost:UUID (the beacon scanner)
 * and location:LAT/LNG (the location provider).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Set once in start() before any hand() or report() call. Both read it, so neither may run
     * before setup.
     */
    private MainActivity activity;
    /**
     * reportEngine compares the engine, load and script fields with the current ones to print only
     * changes. A new WebView instance counts as a change even when its URL is the same, because
     * the app may replace the engine.
     */
    private WebView lastEngine;
    private String lastLoad;
    private String lastScript;
    /**
     * Counts of toasts, dialogs and notifications already printed. report() uses them as start
     * indexes into Robolectric's cumulative lists: with 2 recorded and 3 shown, only the third is
     * printed.
     */
    private int toasts;
    private int dialogs;
    private int notifications;

    /**
     * JUnitCore builds the test instance itself, so arguments can't be passed as parameters. They
     * travel joined by newlines in start.urls, and start() splits them back. An empty args array
     * gives an empty property, whose single empty piece is skipped. The exit status is 0 only when
     * the test passed; failure traces go to stderr.
     */
    public static void main(String[] args) {
        System.setProperty("start.urls", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device has an id of its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        // The media provider and the API server must both exist before the activity is built. The
        // server listens at apiRoot's port, so posts the app makes during launch already reach it.
        TestSupport.startMediaProvider();
        ApiServer api = TestSupport.startApi();
        try {
            // setup() takes the activity through create, start and resume. The first report then
            // shows what it did on launch, such as services started and the first page load.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            report();
            for (String url : System.getProperty("start.urls", "").split("\n")) {
                // Empty pieces come from an empty property or an empty argument and are skipped.
                if (!url.isEmpty()) {
                    System.out.println("> " + url);
                    hand(url);
                    report();
                }
            }
            // Give the app's posts time to reach the API stand-in.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                // Each pass runs work posted to the main looper, so replies handed back to the
                // main thread get processed. The sleep lets background threads move on. The loop
                // always waits the full three seconds rather than for a particular post.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            report();
        } finally {
            // Stopped in finally so the port is released even when a step throws.
            api.stop();
        }
    }

    /**
     * Dispatches one argument by prefix. beacon-seen: and beacon-lost: feed a built beacon to the
     * listener the app set on its scanner. location: pushes a fix through the shadow
     * LocationManager. Anything else is offered to the engine's WebViewClient as a navigation. A
     * malformed UUID or coordinate throws and fails the whole run.
     */
    private void hand(String url) throws InterruptedException {
        if (url.startsWith("beacon-seen:") || url.startsWith("beacon-lost:")) {
            // Read by reflection from the activity's proximityManager field, so renaming that
            // field breaks this path. If scanning never started, the event is dropped with a
            // message instead of being delivered.
            ProximityManager scanner = ReflectionHelpers.getField(activity, "proximityManager");
            if (!scanner.isScanning()) {
                System.out.println("the beacon scanner is not scanning");
                return;
            }
            final UUID uuid = UUID.fromString(url.substring(url.indexOf(':') + 1));
            // The beacon carries only its UUID, and the listener is handed null as the second
            // argument below.
            IBeaconDevice beacon = new IBeaconDevice() {
                @Override
                public UUID getProximityUUID() {
                    return uuid;
                }

                @Override
                public String toString() {
                    return "iBeacon " + uuid;
                }
            };
            IBeaconListener listener = scanner.getIBeaconListener();
            if (url.startsWith("beacon-seen:")) {
                listener.onIBeaconDiscovered(beacon, null);
            } else {
                // The beacon goes out of range a moment after it was seen.
                Thread.sleep(1100);
                listener.onIBeaconLost(beacon, null);
            }
        } else if (url.startsWith("location:")) {
            // For location:40.5/-105.1, split gives ["40.5", "-105.1"]. A missing slash leaves one
            // element, and index 1 then throws.
            String[] latLng = url.substring("location:".length()).split("/");
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(Double.parseDouble(latLng[0]));
            location.setLongitude(Double.parseDouble(latLng[1]));
            location.setTime(System.currentTimeMillis());
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Delivered to whatever listeners the app registered with the LocationManager; nothing
            // is received if none are registered.
            shadowOf(locationManager).simulateLocation(location);
        } else {
            WebView engine = activity.findViewById(R.id.engine);
            // Goes through shouldOverrideUrlLoading rather than loadUrl, so the URL takes the path
            // a link tapped in the page would. Whatever the client loads or starts shows up in the
            // next report.
            shadowOf(engine).getWebViewClient().shouldOverrideUrlLoading(engine, url);
        }
    }

    /** Prints what the app did since the last report. */
    private void report() throws Exception {
        // Idles first so work posted by the last step has run before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        reportEngine();
        Intent service;
        // Robolectric records started services without running them. Each one is built and run
        // here in order, then the looper is idled and the engine re-reported, because a service
        // may change the page. A service that is not an IntentService makes asSubclass throw
        // ClassCastException.
        while ((service = shadowOf(activity).getNextStartedService()) != null) {
            System.out.println("service started: " + service.getComponent().getClassName());
            Class<? extends IntentService> type = Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, service).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            reportEngine();
        }

        Intent started;
        // Started activities are only recorded and printed, never launched.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started.getAction() + " " + (started.getData() != null ? started.getDataString() + " " : "")
                    + (started.getComponent() != null ? started.getComponent().getClassName() : "") + extras(started.getExtras()));
        }
        // ShadowToast gives only the latest text, so if several toasts came since the last report,
        // only the last one is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // An AlertDialog prints its title and message. Any other dialog prints the modal browser's
        // last URL if it contains modal_webview, and otherwise its toString.
        for (Dialog dialog : shown.subList(dialogs, shown.size())) {
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                WebView modal = dialog.findViewById(R.id.modal_webview);
                System.out.println("dialog: " + (modal == null ? dialog : "modal browser at " + shadowOf(modal).getLastLoadedUrl()));
            }
        }
        dialogs = shown.size();
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : posted.subList(notifications, posted.size())) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = posted.size();
    }

    /**
     * A load is printed when the engine is a different WebView than last time, or when its last
     * URL changed; a new engine with nothing loaded prints null. For a page rather than a
     * javascript: URL, onPageFinished is called by hand, since Robolectric loads no pages. The
     * splash imagebutton's visibility is reported after that call.
     */
    private void reportEngine() {
        WebView engine = activity.findViewById(R.id.engine);
        String load = shadowOf(engine).getLastLoadedUrl();
        if (engine != lastEngine || (load != null && !load.equals(lastLoad))) {
            System.out.println("engine loads: " + load);
            if (load != null && !load.startsWith("javascript:")) {
                // As the WebView would once the page is in.
                shadowOf(engine).getWebViewClient().onPageFinished(engine, load);
                System.out.println("page loaded; splash view imagebutton "
                        + (activity.findViewById(R.id.imagebutton).getVisibility() == android.view.View.VISIBLE ? "shown" : "hidden"));
            }
        }
        lastEngine = engine;
        lastLoad = load;
        // Scripts are compared with lastScript in the same way, so the same script evaluated twice
        // in a row prints once.
        String script = shadowOf(engine).getLastEvaluatedJavascript();
        if (script != null && !script.equals(lastScript)) {
            System.out.println("engine evaluates: " + script);
        }
        lastScript = script;
    }

    /**
     * Builds " key=value" pairs, expanding object arrays with Arrays.toString. A null or empty
     * bundle adds nothing to the line.
     */
    private static String extras(Bundle extras) {
        if (extras == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            out.append(" ").append(key).append("=").append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        return out.toString();
    }
}
