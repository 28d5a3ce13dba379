/*
 * Helpers shared by the Robolectric tests and Start for driving the app. They reach the engine
 * WebView and hand it URLs through its client, poll the main looper until an image or an API post
 * arrives, register a minimal media provider, revoke manifest permissions, and start the local
 * ApiServer on apiRoot's port. All of them use Robolectric's application and main looper, so they
 * must be called from code running under RobolectricTestRunner. The waiting helpers both idle the
 * looper and sleep, because the work they wait for runs partly on other threads.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.net.URI;
import java.time.Duration;

import apistandin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the engine WebView as the page sees it, and the API on this machine. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Looked up on every call, because the app may replace the engine view; a reference kept from
     * earlier would miss the new one.
     */
    public static WebView engine(Activity activity) {
        return activity.findViewById(R.id.engine);
    }

    /** Hands an app URL to the engine's own WebViewClient, as the page would. */
    public static void hand(Activity activity, String url) {
        WebView engine = engine(activity);
        shadowOf(engine).getWebViewClient().shouldOverrideUrlLoading(engine, url);
        // Idled so what the client posted has run before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String lastLoad(Activity activity) {
        // Null while the engine has loaded nothing.
        return shadowOf(engine(activity)).getLastLoadedUrl();
    }

    /** Advances the main looper until Picasso has put an image into the view, for up to five seconds. */
    public static boolean awaitImage(ImageView view) throws InterruptedException {
        // At most 100 rounds, each advancing the looper by 50 ms and sleeping 10 ms. That is five
        // seconds of looper time and about one second of real time. The method returns false if
        // the view is still empty after that.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return view.getDrawable() != null;
    }

    /**
     * The device's media provider, as far as a camera intent needs it: Android hands the file:// Uri
     * of the photo to be taken to it to scan, and uses the Uri it answers.
     */
    public static void startMediaProvider() {
        // Registered under MediaStore.AUTHORITY, so resolver calls to that authority reach
        // MediaProvider. It must be registered before the app's picture flow runs.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
    }

    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Takes the permissions out of the app's manifest grants, as a user who refused them. */
    public static void deny(String... permissions) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // requestedPermissions and requestedPermissionsFlags are parallel arrays, so both are
        // rebuilt together. Denied permissions vanish from the list instead of staying as not
        // granted. Names absent from the manifest are simply not found by removeAll.
        List<String> kept = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        kept.removeAll(Arrays.asList(permissions));
        info.requestedPermissions = kept.toArray(new String[0]);
        // The flags must match the new length: 5 permissions with 2 denied gives 3 entries, all
        // marked granted.
        info.requestedPermissionsFlags = new int[kept.size()];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    public static ApiServer startApi() throws IOException {
        // The port comes from the apiRoot string resource, so the server listens where the app
        // sends. A URL without an explicit port gives -1, which InetSocketAddress rejects.
        return ApiServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.apiRoot)).getPort());
    }

    /** The first post to the endpoint that carries the field, waited for up to ten seconds. */
    public static ApiServer.Post awaitPost(ApiServer api, String endpoint, String field) throws InterruptedException {
        // Each round scans every post kept so far, oldest first, so the earliest match wins.
        // Between rounds the looper is idled so main-thread work that sends posts can run. After
        // ten seconds of real time, the assertion lists every post received.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (ApiServer.Post post : api.posts()) {
                if (post.endpoint.equals(endpoint) && post.fields.containsKey(field)) {
                    return post;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no post to " + endpoint + " with " + field + " in " + api.posts());
    }
}
