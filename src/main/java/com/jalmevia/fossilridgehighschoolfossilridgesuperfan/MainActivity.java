/*
 * Hosts a web front end in a full-screen WebView and acts as its native bridge: the page asks for
 * native work by navigating to URLs with custom prefixes, which the engine's WebViewClient
 * intercepts and answers by starting intents, writing preferences or calling back into page
 * JavaScript. Alongside this it drives Facebook login, opens pop-up pages in a modal WebView
 * dialog, scans for iBeacons whose rules the page supplies, and reports device, beacon and
 * visited-URL data through IonAPIClient. The page and native code share state through the default
 * SharedPreferences, with page values kept under a "cookieData:" key prefix. onCreate must set
 * rootUrl, nid and the API and beacon clients before loadEngine runs, since the WebView clients
 * read them as soon as the page loads.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.activity.SFMakerActivity;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.gcm.RegistrationIntentService;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.geovisits.GeoVisit;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.DeviceUtils;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.IonAPIClient;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils.SFPreferences;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also registered as the location client's connection and failure listener, though those callbacks
 * are left empty, so connection outcomes have no effect here.
 */
public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    @SuppressWarnings("FieldCanBeLocal")
    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    @SuppressWarnings("FieldCanBeLocal")
    private static final int INPUT_FILE_REQUEST_CODE = 10;
    /**
     * Passed to the Play Services error dialog so its result comes back to this activity under a
     * known code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Read from resources in onCreate; prefixes the index.html load, is the reference origin for
     * geolocation prompts, and is the prefix of the script URLs that close the modal dialog.
     */
    private String rootUrl;
    /**
     * Starts as the resource value and is replaced by an "updateapid:" request; every API call
     * appends it as the nid query parameter.
     */
    private String nid;
    /**
     * Request codes matched in onRequestPermissionsResult; location grants start beacon scanning,
     * storage results replay a page click.
     */
    private static final int FINE_LOCATION_REQUEST_CODE = 7601;
    private static final int READ_STORAGE_REQUEST_CODE = 7602;
    private Context mContext;
    private IonAPIClient mIonAPIClient;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private WebView modalWebView;
    private GoogleApiClient mGoogleApiClient;
    private ProximityManager proximityManager;
    private CallbackManager callbackManager;
    /**
     * Guards registerReceiver against registering the same receiver twice; onPause clears it after
     * unregistering.
     */
    private boolean isReceiverRegistered;
    /**
     * Set after loadEngine issues its load and cleared by the first "sendcurrentdata:" request, so
     * mNextUrl runs at most once per engine load.
     */
    private boolean mInitialLoad = false;
    /**
     * Pending javascript: URL to run once the page first reports its data; the empty string means
     * nothing is pending.
     */
    private String mNextUrl = "";
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback of the file input currently waiting for a result; it must be answered exactly once,
     * with null meaning nothing was picked.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" plus the absolute path of the temporary camera image, used as the result when the
     * camera returns no data string.
     */
    private String mCameraPhotoPath;
    private WebView engine;
    /**
     * Which page control asked for storage access; read after the permission check to choose the
     * click to replay, then reset to the empty string.
     */
    private String readStoragePermissionsOrigin;

    /**
     * Chrome client for the main engine WebView: logs console output, serves image pickers,
     * filters geolocation prompts and shows JavaScript alerts and confirms as native dialogs.
     */
    private final WebChromeClient engineWebChromeClient = new WebChromeClient() {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // A blank 10×10 bitmap stands in for the platform's default video poster image.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        // Sends page console output to logcat; returning true marks the message as handled by the
        // app.
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d(TAG, cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId());
            return true;
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.v(TAG, webView.getOriginalUrl());
            // Decides in onActivityResult whether the picked image goes to SFMakerActivity instead
            // of back to the page.
            fromFanCam = webView.getOriginalUrl().endsWith("#fancam");
            shouldRefreshOnReturn = false;

            if (mFilePathCallback != null) {
                // A chooser still waiting is answered with null before its callback is replaced,
                // so the earlier file input is released.
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ignored) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The "file:" prefix lets Uri.parse in onActivityResult turn this string straight
                // back into a file URI.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                // Without a file for the camera to write into, the camera option is dropped and
                // the chooser offers content selection only.
                takePictureIntent = null;
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Take or Choose Image");
            // Initial intents are listed beside the target intent, so the camera appears next to
            // the image-content picker; an empty array leaves only the picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Only the app's own pages get the location, not the links they lead to
            Uri root = Uri.parse(rootUrl), from = Uri.parse(origin);
            callback.invoke(origin, root.getScheme().equals(from.getScheme()) && root.getAuthority().equals(from.getAuthority()), false);
        }

        // Override the functionality of window.alert messages
        // Use this so we can manage what happens when they're clicked
        public boolean onJsAlert(WebView view,
                                 String url,
                                 String message,
                                 final JsResult result) {
            // The dialog has only an OK button and can't be cancelled; it is purely informational
            // because the result is confirmed right away.
            new AlertDialog.Builder(MainActivity.this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
            // Confirming before the user taps means the page's script continues at once rather
            // than waiting for the dialog.
            result.confirm(); // Make the JS handle as if they clicked yes
            return true;
        }

        // Similar to above. Override window.confirm
        public boolean onJsConfirm(WebView view,
                                   String url,
                                   String message,
                                   final JsResult result) {
            // Unlike the alert, the JsResult is answered only from a button: OK confirms, "Later"
            // cancels, and the dialog can't be dismissed any other way, so the page's confirm()
            // waits for one of the two.
            new AlertDialog.Builder(MainActivity.this).setCancelable(false).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).create().show();
            return true;
        }
    };

    private final WebViewClient engineWebViewClient = new WebViewClient() {
        // Any load error swaps the page for the bundled no-network asset page, then logs the error
        // details.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.loadUrl("file:///android_asset/nonetwork.htm");
            Log.v(TAG, "view: " + view.toString());
            Log.v(TAG, "errorCode: " + errorCode);
            Log.v(TAG, "description: " + description);
            Log.v(TAG, "failingUrl: " + failingUrl);
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        @SuppressLint("SetJavaScriptEnabled")
        //explicit call-back and native function execution
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setData(data);
                startActivity(intent);
            } else if (url.startsWith("fblogin:")) {
                // Login and registration start the same Facebook read-permission login; the
                // outcome reaches the callback registered in onCreate through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile", "email"));
            } else if (url.startsWith("fbregister:")) {
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile", "email"));
            } else if (url.startsWith("facebooklogout:")) {
                LoginManager.getInstance().logOut();
            } else if (url.startsWith("map:")) {
                // map://latitude/longitude/SearchText
                String[] tokens = url.split("/");
                String latitude = tokens[1];
                String longitude = tokens[2];
                String label = tokens[3];
                String uriBegin = "geo:" + latitude + "," + longitude;
                String query = latitude + "," + longitude + "(" + label + ")";
                String uriString = uriBegin + "?q=" + query;
                Uri uri = Uri.parse(uriString);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (url.startsWith("addtocalendar:")) {
                // addtocalendar://eventname/eventdescription/notes/location/startseconds/endseconds
                String[] tokens = url.split("/");
                String eventName = null;
                String eventDescription = null;
                String eventNotes = null;
                String eventLocation = null;
                try {
                    eventName = URLDecoder.decode(tokens[1], "UTF-8");
                    eventDescription = URLDecoder.decode(tokens[2], "UTF-8");
                    eventNotes = URLDecoder.decode(tokens[3], "UTF-8");
                    eventLocation = URLDecoder.decode(tokens[4], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(tokens[5]) * 1000);
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(tokens[6]) * 1000);
                intent.putExtra(CalendarContract.Events.TITLE, eventName + " - " + eventDescription);
                intent.putExtra(CalendarContract.Events.DESCRIPTION, eventNotes);
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation);
                startActivity(intent);
            } else if (url.startsWith("updateapid:")) {
                String[] tokens = url.split("/");
                // The new nid is kept both in this field and in SFPreferences before the push
                // token is re-sent under it.
                nid = tokens[1];
                SFPreferences.setNID(mContext, nid);
                ionUpdateAPID();
            } else if (url.startsWith("restartapp:")) {
                // Rebuilds the content view and reloads the start page with fresh device
                // parameters.
                loadEngine();
            } else if (url.startsWith("datarequest:")) {
                // Collects every preference whose key starts with "cookieData:", strips that
                // prefix, and passes the resulting JSON object to the page's
                // requestDeviceDataCallback.
                Log.v(TAG, "Getting all cookies");
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext());
                Map<String, ?> sprefs = sp.getAll();
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, ?> entry : sprefs.entrySet()) {
                    if (entry.getKey().startsWith("cookieData:")) {
                        try {
                            jsonObject.put(entry.getKey().replaceFirst("cookieData:", ""), entry.getValue().toString());
                            Log.v(TAG, "entry key: " + entry.getKey());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.v(TAG, e.toString());
                        }
                    }
                }
                Log.v(TAG, jsonObject.toString());
                String jsonStringData = jsonObject.toString();
                // Backslashes are doubled before single quotes are escaped so the JSON survives
                // inside a single-quoted JavaScript literal; escaping quotes first would double
                // the backslashes just added. {"a":"it's"} becomes {"a":"it\'s"}.
                engine.loadUrl(String.format("javascript:requestDeviceDataCallback('%s')", jsonStringData.replace("\\", "\\\\").replace("'", "\\'")));
            } else if (url.startsWith("setdata:")) {
                // setdata:KEY/VALUE
                String[] tokens = url.split("/");
                // Both key and value must be non-empty; the value is stored exactly as it appears
                // in the URL, without decoding.
                if (!tokens[1].isEmpty() && !tokens[2].isEmpty()) {
                    // Debug
                    Log.v(TAG, "Split 1: " + tokens[1]);
                    Log.v(TAG, "Split 2: " + tokens[2]);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("cookieData:" + tokens[1], tokens[2]);
                    editor.apply();
                    Log.v(TAG, "Finished editing SharePreferences");
                }
            } else if (url.startsWith("sendcurrentdata:")) {
                // sendcurrentdata:json-data-here
                String[] tokens = url.split("/");
                if (!tokens[1].isEmpty()) {
                    Log.v(TAG, "Updating current data from JS vars");
                    Log.v(TAG, "Data: " + tokens[1]);

                    try {
                        // Only string-valued members are stored under "cookieData:" keys; numbers,
                        // booleans and nested objects are skipped, and existing keys not in the
                        // JSON are left untouched.
                        JSONObject jsonObject = new JSONObject(tokens[1]);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext());
                        SharedPreferences.Editor editor = sp.edit();
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if (jsonObject.get(key) instanceof String) {
                                editor.putString("cookieData:" + key, jsonObject.getString(key));
                            }
                        }
                        editor.apply();
                        Log.v(TAG, "Finished editing SharePreferences for all cookies");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Check to see if they could just have opened up the notification
                Log.v(TAG, "Checking for notification being tapped and trying to open it");
                // The page's first data push after loadEngine is treated as the sign it is ready,
                // so a pending notification action runs here once and the flag is cleared to stop
                // later pushes repeating it.
                if (mInitialLoad) {
                    if (!mNextUrl.equals("")) {
                        Log.v(TAG, "Loading URL: " + mNextUrl);
                        engine.loadUrl(mNextUrl);
                        mNextUrl = "";
                    }
                    mInitialLoad = false;
                }
            } else if (url.startsWith("checklocationpermissions:")) {
                checkLocationPermissions();
            } else if (url.startsWith("checkreadstoragepermissions:")) {
                String[] tokens = url.split("/");
                readStoragePermissionsOrigin = tokens[1];

                // Every origin takes the same permission path; the origin only matters afterwards,
                // when choosing which click to replay.
                switch (readStoragePermissionsOrigin) {
                    case "upload-user-pic":
                        checkReadStoragePermissions();
                        break;
                    case "add-fancam":
                        checkReadStoragePermissions();
                        break;
                    default:
                        checkReadStoragePermissions();
                        break;
                }
            } else if (url.startsWith("getbeacontog:")) {
                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext());
                // Reports "true" when the toggle was never set, matching the default startScanning
                // uses.
                String canUseBeacon = persistent.getString("canUseBeacon", "true");
                engine.loadUrl("javascript:setCanUseBeaconToggle('" + canUseBeacon + "', '')");
            } else if (url.startsWith("updatecanusebeacon:")) {
                String[] tokens = url.split("/");
                SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext());
                // Only the exact strings "true" and "false" are stored; anything else leaves the
                // setting unchanged. The new value is read the next time startScanning runs and
                // does not stop a scan already in progress.
                if (tokens[1].equals("true")) {
                    persistent.edit().putString("canUseBeacon", "true").apply();
                } else if (tokens[1].equals("false")) {
                    persistent.edit().putString("canUseBeacon", "false").apply();
                }
            } else if (url.startsWith("addbeacon:")) {
                // Stores a beacon's rule keyed by its lower-cased UUID so the same UUID written in
                // either case maps to one entry; tokens 2 to 9 fill the fields in the order of the
                // comment below, and the message is URL-decoded.
                String[] tokens = url.split("/");
                // UUID, Major, Minor, Browid, Message, Start Time, End Time, Delay, Maxmessages
                String message;
                try {
                    message = URLDecoder.decode(tokens[5], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Returning false here hands the URL back to the WebView to load by itself.
                    return false;
                }

                // See if the map exists
                if (!beaconsMap.containsKey(tokens[1].toLowerCase())) {
                    beaconsMap.put(tokens[1].toLowerCase(), new HashMap<String, String>());
                }
                // See if the message is the same as the value in the map
                if (beaconsMap.get(tokens[1].toLowerCase()).get("bmessage") == null || !beaconsMap.get(tokens[1].toLowerCase()).get("bmessage").equals(message)) {
                    // If they aren't initialize values in the map with new data
                    // UUID, Major, Minor, Browid, Message, Start Time, End Time, Delay, Maxmessages
                    beaconsMap.get(tokens[1].toLowerCase()).put("major", tokens[2]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("minor", tokens[3]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("bid", tokens[4]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("bmessage", message);
                    beaconsMap.get(tokens[1].toLowerCase()).put("starttime", tokens[6]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("endtime", tokens[7]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("delay", tokens[8]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("maxmessages", tokens[9]);
                    beaconsMap.get(tokens[1].toLowerCase()).put("totalmessages", "0");
                    beaconsMap.get(tokens[1].toLowerCase()).put("lasttx", "0");
                    beaconsMap.get(tokens[1].toLowerCase()).put("entered", "0");
                }
                // If they are equal just leave the value in the map alone
            } else if (url.startsWith("modal:") || url.startsWith("https://twitter.com/intent/")) {
                // A bare "modal:" with nothing after it is ignored.
                if (url.equals("modal:")) {
                    return true;
                }

                // See if we want to force them to open in the browser
                if (url.contains("?android_force_to_browser=true")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url.replace("modal:", "").replace("?android_force_to_browser=true", "")));
                    MainActivity.this.startActivity(i);
                } else {
                    // Builds a non-cancellable dialog around a second WebView with its own spinner
                    // and back, forward, reload, export and close buttons; modalWebView and
                    // currentURL point at the newest dialog.
                    final Dialog dialog = new Dialog(MainActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.modal_window);
                    dialog.setTitle(R.string.app_name);
                    dialog.setCancelable(false);

                    // Load initial url and start tracking it
                    currentURL = url.replace("modal:", "");
                    trackURL("open", currentURL);

                    // Setup backKeyListener
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean handled = false;
                            // Back steps through the modal's history on key release; with no
                            // history it is not consumed, and the non-cancellable dialog stays
                            // open.
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getAction() == KeyEvent.ACTION_UP
                                    && modalWebView.canGoBack()) {
                                modalWebView.goBack();
                                handled = true;
                            }
                            return handled;
                        }
                    });

                    dialog.show();

                    modalWebView = dialog.findViewById(R.id.modal_webview);
                    modalWebView.getSettings().setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().setAcceptThirdPartyCookies(modalWebView, true);
                    }
                    modalWebView.getSettings().setLoadWithOverviewMode(true);
                    modalWebView.getSettings().setUseWideViewPort(true);
                    modalWebView.getSettings().setBuiltInZoomControls(true);
                    // Intercepts every modal navigation: closing markers dismiss the dialog and
                    // notify the main page, anything else loads inside the modal with the spinner
                    // shown and a "beforeload" record.
                    modalWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView modalview, String modalurl) {
                            if (modalurl.startsWith("modalclose:")) {
                                dialog.dismiss();
                                // view here is the main engine, so the URL after "modalclose:" is
                                // loaded in the main page after the dialog closes.
                                view.loadUrl(modalurl.replace("modalclose:", ""));
                            } else if (modalurl.startsWith(rootUrl + "assets/scripts/fb-closewindow.php")) {
                                engine.loadUrl("javascript:fbLoginResponse()");
                                dialog.dismiss();
                            } else if (modalurl.startsWith(rootUrl + "assets/scripts/fb-close-sharewindow.php")) {
                                String postedToFB = "false";
                                // The page is told a post was made only when the close URL carries
                                // a post_id parameter.
                                if (modalurl.contains("?post_id=")) {
                                    postedToFB = "true";
                                }
                                engine.loadUrl("javascript:closedShareWindow('" + postedToFB + "')");
                                dialog.dismiss();
                            } else if (modalurl.startsWith("https://twitter.com/intent/tweet/complete")) {
                                // JSONObject.quote wraps the URL in double quotes with escapes, so
                                // it is passed to the page as a JavaScript string literal.
                                engine.evaluateJavascript("closedTwitterShareWindow('true', 'tweet', " + JSONObject.quote(modalurl) + ")", null);
                                dialog.dismiss();
                            } else if (modalurl.startsWith("https://twitter.com/intent/retweet/complete")) {
                                engine.evaluateJavascript("closedTwitterShareWindow('true', 'retweet', " + JSONObject.quote(modalurl) + ")", null);
                                dialog.dismiss();
                            } else if (modalurl.startsWith("https://twitter.com/intent/favorite/complete")) {
                                engine.evaluateJavascript("closedTwitterShareWindow('true', 'favorite', " + JSONObject.quote(modalurl) + ")", null);
                                dialog.dismiss();
                            } else {
                                currentURL = modalurl;
                                final ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
                                webviewSpinner.setIndeterminate(true);
                                webviewSpinner.setVisibility(View.VISIBLE);
                                trackURL("beforeload", modalurl);

                                modalview.getSettings().setDomStorageEnabled(true);
                                modalview.loadUrl(modalurl);
                            }
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView modalview, String modalurl) {
                            trackURL("loaded", modalurl);
                            final ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
                            webviewSpinner.setVisibility(View.GONE);
                            if (modalurl.equals("https://api.campus-app.example/saml/simplesaml/www/action.php")) {
                                Log.v("SAML", "SAML2 Action Page");
                                modalview.evaluateJavascript("(function() { return document.documentElement.innerHTML; })();", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        // evaluateJavascript returns the HTML as a JSON string
                                        // literal, so escaped "<" characters and double quotes are
                                        // restored before matching; other escapes remain as
                                        // returned.
                                        String prettyHTML = s.replace("\\u003C", "<").replace("\\\"", "\"");

                                        Pattern pattern = Pattern.compile("<head><\\/head><body><div id=\"location\">action<\\/div><div id=\"json\">(\\{\"type\":\"(.+?)\",\"response\":\"(.+?)\",\"user\":\\{\"uid\":\"(\\d+)\",\"username\":\"(.*?)\",\"email\":\"(.*?)\",\"login_key\":\"([a-zA-Z0-9]{60})\"\\}\\})<\\/div><\\/body>");
                                        Matcher matcher = pattern.matcher(prettyHTML);

                                        // Group 1 is the whole JSON object inside the json div; it
                                        // reaches shibboleth only when the HTML matches the
                                        // expected structure exactly.
                                        if (matcher.find()) {
                                            Log.d("SAML", "Matched");
                                            shibboleth(matcher.group(1), dialog);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    modalWebView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView modalview, int progress) {
                            ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
                            webviewSpinner.setIndeterminate(false);
                            // The spinner switches to determinate mode, reappears for any progress
                            // below 100 and hides at 100.
                            if (progress < 100 && webviewSpinner.getVisibility() == ProgressBar.GONE) {
                                webviewSpinner.setVisibility(ProgressBar.VISIBLE);
                            }
                            webviewSpinner.setProgress(progress);
                            if (progress == 100) {
                                webviewSpinner.setVisibility(ProgressBar.GONE);
                            }
                        }
                    });
                    // Twitter intent URLs carry no prefix and load unchanged.
                    modalWebView.loadUrl(url.replace("modal:", ""));

                    ProgressBar webviewSpinner = dialog.findViewById(R.id.progress_bar);
                    webviewSpinner.setVisibility(ProgressBar.VISIBLE);

                    Button back = dialog.findViewById(R.id.backBtn);
                    back.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (modalWebView.canGoBack()) {
                                modalWebView.goBack();
                            }
                        }
                    });

                    Button forward = dialog.findViewById(R.id.forwardBtn);
                    forward.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (modalWebView.canGoForward()) {
                                modalWebView.goForward();
                            }
                        }
                    });

                    Button reload = dialog.findViewById(R.id.reloadBtn);
                    reload.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // currentURL already has any "modal:" prefix removed, so the replace
                            // leaves it as is.
                            modalWebView.loadUrl(currentURL.replace("modal:", ""));
                        }
                    });

                    Button export = dialog.findViewById(R.id.exportBtn);
                    export.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL.replace("modal:", "")));
                            startActivity(browserIntent);
                        }
                    });

                    Button close = dialog.findViewById(R.id.closeBtn);
                    close.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Closing sends the recorded URLs and tells the page no share
                            // happened; trackURLs is not emptied here, so each report carries
                            // every entry recorded so far.
                            dialog.dismiss();

                            ionSendUrlTrack();

                            engine.loadUrl("javascript:closedShareWindow('false')");
                        }
                    });
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        public void onPageFinished(WebView webView, String url) {
            // Any finished load of the main page hides the imagebutton view.
            final View imageButton = findViewById(R.id.imagebutton);
            imageButton.setVisibility(View.GONE);
            Log.d(TAG, "Finished loading engine webview url: " + url);
        }
    };

    private Boolean shouldRefreshOnReturn = true;
    /**
     * Set per chooser from the page URL; onActivityResult reads it to choose where the picked
     * image goes.
     */
    private boolean fromFanCam = false;
    private String currentURL = "";
    /**
     * Visited-URL records keyed by the millisecond count as text, each with type, url and tx
     * entries, sent as JSON by ionSendUrlTrack.
     */
    private final HashMap<String, HashMap<String, String>> trackURLs = new HashMap<>();
    /**
     * Beacon rules keyed by lower-cased UUID; inner values are strings parsed as numbers by
     * checkContent and updated by sendBeaconMessage.
     */
    private final HashMap<String, HashMap<String, String>> beaconsMap = new HashMap<>();

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The setup order matters: rootUrl and nid must exist before loadEngine, and the proximity
        // manager and location client must exist before onStart uses them.
        super.onCreate(savedInstanceState);

        // Setup some useful strings
        rootUrl = getResources().getString(R.string.rootUrl); // Setup the root URL
        nid = getResources().getString(R.string.nid); // Setup NID
        mContext = getBaseContext();
        Log.v(TAG, "Inline logging: got base context");

        // Setup beacon Service
        KontaktSDK.initialize(this);
        proximityManager = ProximityManagerFactory.create(this);
        proximityManager.setIBeaconListener(createIBeaconListener());

        // Setup Google Services Client
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Kick off service to start geofencing and checking in
        GeoVisit geoVisit = new GeoVisit(getBaseContext());
        geoVisit.startLocationTracking();

        mIonAPIClient = new IonAPIClient(getBaseContext());

        // A registration-complete broadcast reloads the whole engine so the page is loaded again
        // after the push token is ready.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "mRegistrationBroadcastReceiver onReceive intent.");
                loadEngine();
            }
        };
        registerReceiver();
        Log.v(TAG, "Inline logging: Registered Receiver");

        // Check to see if we have Google Play Services
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Facebook Login Callback Manager so we can process their log in data
        FacebookSdk.sdkInitialize(getBaseContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @SuppressWarnings("UseValueOf")
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.d(TAG, loginResult.getAccessToken().getUserId());

                        String nodes = "/" + loginResult.getAccessToken().getUserId();
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,first_name,last_name,email,age_range,link,gender,locale,timezone,updated_time,verified");
                        GraphRequest request = new GraphRequest(
                                AccessToken.getCurrentAccessToken(),
                                nodes,
                                null,
                                HttpMethod.GET,
                                new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {
                                        if (response.getJSONObject() == null) {
                                            engine.loadUrl("javascript:androidLoginViaFacebookError()");
                                            return;
                                        }
                                        Log.i(TAG, response.getRawResponse());
                                        // Calls androidLoginViaFacebook with the Android ID, the
                                        // profile JSON escaped the same way as the device data,
                                        // the OS release, the model and the rooted flag, each as a
                                        // single-quoted string.
                                        String loginViaFacebookString = "javascript:androidLoginViaFacebook('"
                                                + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "', '" + response.getJSONObject().toString().replace("\\", "\\\\").replace("'", "\\'")
                                                + "', '" + Build.VERSION.RELEASE
                                                + "', '" + android.os.Build.MODEL
                                                + "', '" + String.valueOf(DeviceUtils.isDeviceRooted())
                                                + "')";
                                        Log.d(TAG, loginViaFacebookString);
                                        engine.loadUrl(loginViaFacebookString);
                                    }
                                }
                        );
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        engine.loadUrl("javascript:androidLoginViaFacebookCancel()");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        engine.loadUrl("javascript:androidLoginViaFacebookError()");
                    }
                });

        Log.v(TAG, "Inline logging: Setting content view");
        // Open the notification pane after the first load if we started from a notification
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Intents carrying a "bid" or "mid" extra, such as those built by sendBeaconMessage,
            // queue openNotificationPane to run once the page reports its data.
            if (bundle.containsKey("bid") || bundle.containsKey("mid")) {
                Log.d(TAG, "We opened a notification");
                if (bundle.containsKey("bid") || bundle.containsKey("mid")) {
                    mNextUrl = "javascript:openNotificationPane()";
                }
            }
        }
        Log.v(TAG, "Inline logging: Loading webview");

        loadEngine();
    }

    @Override
    protected void onStart() {
        // Scanning starts when either fine or coarse location is already granted; onStop stops it
        // again.
        mGoogleApiClient.connect();
        PackageManager pm = getPackageManager();
        int hasPermFine = pm.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, getPackageName());
        int hasPermCoarse = pm.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName());
        if (hasPermFine == PackageManager.PERMISSION_GRANTED || hasPermCoarse == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        }
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case FINE_LOCATION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startScanning();
                } else {
                    Toast
                            .makeText(
                                    this,
                                    "Sorry, location services are necessary for full functionality.",
                                    Toast.LENGTH_LONG).show();
                }
            }
            break;
            case READ_STORAGE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast
                            .makeText(
                                    this,
                                    "Sorry, access to read your storage is necessary for full functionality.",
                                    Toast.LENGTH_LONG)
                            .show();
                }

                switch (readStoragePermissionsOrigin) {
                    case "upload-user-pic":
                        engine.loadUrl("javascript:synthesizeClick('#upload-user-pic')");
                        readStoragePermissionsOrigin = "";
                        break;
                    case "add-fancam":
                        engine.loadUrl("javascript:synthesizeClick('#upload-media')");
                        readStoragePermissionsOrigin = "";
                        break;
                    default:
                        readStoragePermissionsOrigin = "";
                        break;
                }
        }
    }

    @Override
    protected void onPause() {
        // Paired with onResume; the flag lets registerReceiver add the receiver back after a pause
        // without duplicating the one added in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        proximityManager.stopScanning();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The proximity manager is disconnected and dropped; onStart would need a new one after
        // this.
        proximityManager.disconnect();
        proximityManager = null;
        super.onDestroy();
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Check for facebook & fancam stuff...
        if (callbackManager.onActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        // Check for file payload
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
                Uri[] results = null;

                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        String dataString = intent.getDataString();
                        if (dataString == null) {
                            if (mCameraPhotoPath != null) {
                                results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                            }
                        } else {
                            results = dataString != null ? new Uri[]{Uri.parse(dataString)} : null;
                        }
                    } else {
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    }
                }

                // For the fancam flow the file input receives null and the image goes to
                // SFMakerActivity with both the Uri array and the camera path.
                if (results != null && results.length > 0 && fromFanCam) {
                    mFilePathCallback.onReceiveValue(null);
                    Intent i = new Intent(mContext, SFMakerActivity.class);
                    i.putExtra("filePath", results);
                    i.putExtra("absolutePath", mCameraPhotoPath);
                    startActivity(i);
                } else {
                    mFilePathCallback.onReceiveValue(results);
                }
                // Cleared so a later chooser result can't answer a callback that was already used.
                mFilePathCallback = null;

            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE && mUploadMessage != null) {
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the main page's history first and only falls through to the default handling
        // when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && engine.canGoBack()) {
            engine.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "HardwareIds"})
    private void loadEngine() {
        Log.v(TAG, "Inline logging: We're loading the webview");
        setContentView(R.layout.activity_main);
        engine = findViewById(R.id.engine);
        engine.setWebChromeClient(engineWebChromeClient);
        engine.setWebViewClient(engineWebViewClient);

        engine.getSettings().setMediaPlaybackRequiresUserGesture(false);
        engine.getSettings().setJavaScriptEnabled(true);
        engine.getSettings().setDomStorageEnabled(true);

        // clear the cache
        engine.clearCache(true);

        // Set Cookie Manager to accept 3rd party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(engine, true);
        }

        // Make the scrollbar behave like it should
        engine.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Get the device information that we're going to pass along
        String deviceUUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Check and see if they ever opened the app
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext());
        String firstLoad = sp.getString("firstLoad", "true");
        Log.v(TAG, "First Load: " + firstLoad);

        // Load the webview -- wrapped in try because encoding the query parameters may throw
        try {
            // The start URL carries the Android ID, platform, OS release, URL-encoded model and
            // architecture, the rooted flag and firstLoad; mInitialLoad is set only when building
            // this URL didn't throw.
            engine.loadUrl(rootUrl + "index.html" + "?uuid=" + deviceUUID + "&platform=Android&platformVersion=" + Build.VERSION.RELEASE + "&phoneModel=" + URLEncoder.encode(DeviceUtils.getDeviceName(), Charset.defaultCharset().name()) + "&architecture=" + URLEncoder.encode(System.getProperty("os.arch"), Charset.defaultCharset().name()) + "&isJailbroken=" + DeviceUtils.isDeviceRooted() + "&firstLoad=" + firstLoad);
            mInitialLoad = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "We have passed the loadUrl call");

        // Update shared preference so next time we don't see them as a new user on the website
        sp.edit().putString("firstLoad", "false").apply();
    }

    /**
     * The matched text is JSON, so it is passed unquoted as an object literal argument to the
     * page's shibboleth function after the modal closes.
     */
    private void shibboleth(String data, Dialog dialog) {
        dialog.dismiss();
        engine.loadUrl("javascript:shibboleth(" + data + ")");
    }

    private File createImageFile() throws IOException {
        // Produces a prefix like "JPEG_yyyyMMdd_HHmmss_" in the device locale; createTempFile adds
        // unique digits before ".jpg" in the public Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    private void trackURL(String type, String url) {
        // The key is the millisecond clock narrowed to int and used only to tell entries apart;
        // two calls in the same millisecond share a key, and the later record replaces the earlier
        // one.
        int ctm = (int) System.currentTimeMillis();
        String ctmS = Integer.toString(ctm);
        int cts = (int) Math.floor(System.currentTimeMillis() / 1000);
        // tx is whole seconds followed by "000", the millisecond time rounded down to a second;
        // 1,234,567 ms gives "1234000".
        String ctsS = Integer.toString(cts) + "000";
        trackURLs.put(ctmS, new HashMap<String, String>());
        trackURLs.get(ctmS).put("type", type);
        trackURLs.get(ctmS).put("url", url);
        trackURLs.get(ctmS).put("tx", ctsS);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private IBeaconListener createIBeaconListener() {
        // Discovery sends a notification when the beacon's rule allows it; loss reports an exit
        // with the seconds since the last send, under the same rule check.
        return new IBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region) {
                Log.i(TAG, "IBeacon discovered: " + iBeacon.toString());
                Log.i(TAG, beaconsMap.toString());
                String uuid = iBeacon.getProximityUUID().toString();
                // If the beacon is in the map, see if the contents allow a send
                if (beaconsMap.containsKey(uuid)) {
                    HashMap<String, String> deviceInfo = beaconsMap.get(uuid);
                    if (checkContent(deviceInfo)) {
                        sendBeaconMessage(deviceInfo, uuid);
                    }
                }
            }

            @Override
            public void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region) {
                Log.i(TAG, "IBeacons updated: " + iBeacons.toString());
            }

            @Override
            public void onIBeaconLost(IBeaconDevice iBeacon, IBeaconRegion region) {
                String uuid = iBeacon.getProximityUUID().toString();
                // If the beacon is in the map, see if the contents allow a send
                if (beaconsMap.containsKey(uuid)) {
                    HashMap<String, String> deviceInfo = beaconsMap.get(uuid);
                    if (checkContent(deviceInfo)) {
                        // Elapsed time is now in seconds minus lasttx, as a double string; with
                        // now 1000 and lasttx "958.0" it is "42.0", and for a rule never sent it
                        // equals the current seconds.
                        String elapsedTime = String.valueOf((Math.floor(System.currentTimeMillis() / 1000) - Double.parseDouble(deviceInfo.get("lasttx"))));
                        String[] params = {deviceInfo.get("bid"), deviceInfo.get("lasttx"), elapsedTime};
                        ionBeaconExit(params);
                    }
                }
            }
        };
    }

    /**
     * Scanning needs the stored toggle to be "true" and starts only once the proximity service
     * reports it is ready.
     */
    private void startScanning() {
        // Check if we can use the beacon
        SharedPreferences persistent = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext());
        String canUseBeacon = persistent.getString("canUseBeacon", "true");

        if (canUseBeacon.equals("true")) {
            proximityManager.connect(new OnServiceReadyListener() {
                @Override
                public void onServiceReady() {
                    proximityManager.startScanning();
                }
            });
        }
    }

    /**
     * A rule passes when all six fields are set, now is strictly between starttime and endtime,
     * more than delay seconds have passed since lasttx, and totalmessages is below maxmessages.
     * With start 100, end 500, now 300 and delay 60, lasttx 250 fails (50 ≤ 60) while lasttx 0
     * passes. Values that aren't numbers make Double.parseDouble throw.
     */
    private boolean checkContent(HashMap<String, String> deviceInfo) {
        // Getting Time ok
        double currenttime = Math.floor(System.currentTimeMillis() / 1000);

        boolean goodToSend = false;
        // Make sure they aren't null
        if (deviceInfo.get("starttime") != null &&
                deviceInfo.get("endtime") != null &&
                deviceInfo.get("lasttx") != null &&
                deviceInfo.get("delay") != null &&
                deviceInfo.get("totalmessages") != null &&
                deviceInfo.get("maxmessages") != null) {
            // Ok to send - Verify valid time
            if (Double.parseDouble(deviceInfo.get("starttime")) < currenttime &&
                    Double.parseDouble(deviceInfo.get("endtime")) > currenttime) {
                // Ok to send - Verify that time is plausible
                if (Double.parseDouble(deviceInfo.get("delay")) < (currenttime - Double.parseDouble(deviceInfo.get("lasttx")))) {
                    // Ok to send - Verify that we haven't exceeded max
                    if (Double.parseDouble(deviceInfo.get("totalmessages")) < Double.parseDouble(deviceInfo.get("maxmessages"))) {
                        // Ok to send
                        goodToSend = true;
                    }
                }
            }
        }
        return goodToSend;
    }

    private void sendBeaconMessage(HashMap<String, String> deviceInfo, String uuid) {
        Intent openIntent = new Intent(getBaseContext(), MainActivity.class);
        openIntent.putExtra("bid", deviceInfo.get("bid"));
        // Request code 0 with FLAG_UPDATE_CURRENT means all beacon notifications share one
        // PendingIntent, so the newest bid replaces the extras of older ones.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String notificationText = deviceInfo.get("bmessage");
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Notification notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.android_transparent_notification)
                .setLargeIcon(largeIcon)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();

        Random random = new Random();
        // A random id in 0 to 999 keeps notifications separate unless two draw the same id, in
        // which case the newer replaces the older.
        int notificationId = random.nextInt(1000);

        assert manager != null;
        manager.notify(notificationId, notification);
        // The sent count and last send time are updated after notifying, so checkContent applies
        // the delay and cap to the next discovery; lasttx is stored as a double string such as
        // "1234.0".
        beaconsMap.get(uuid).put("totalmessages", Integer.toString(Integer.parseInt(deviceInfo.get("totalmessages")) + 1));
        beaconsMap.get(uuid).put("lasttx", Double.toString(Math.floor(System.currentTimeMillis() / 1000)));

        String[] params = {deviceInfo.get("bid"), deviceInfo.get("bmessage")};
        ionBeaconMessage(params);
    }

    @SuppressLint("HardwareIds")
    private void ionUpdateAPID() {
        Log.v(TAG, "Updating APID");
        String apid = PreferenceManager.getDefaultSharedPreferences(this).getString(SFPreferences.GCM_TOKEN, "");

        HashMap<String, String> bodyParameters = new HashMap<>();
        bodyParameters.put("platform", "Android");
        bodyParameters.put("version", Build.VERSION.RELEASE);
        bodyParameters.put("uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        bodyParameters.put("apid", apid);
        mIonAPIClient.buildAPIRequest("exec/update-apn.php?nid=" + nid, bodyParameters);
        Log.d(TAG, "ionUpdateAPID Finished");

        // Update the webview with the device data
        engine.loadUrl("javascript:requestJSData()");
    }

    // params: beacon id, beacon message
    private void ionBeaconMessage(String... params) {
        String b = params[0];
        String bmsg = params[1];

        HashMap<String, String> bodyParameters = new HashMap<>();
        bodyParameters.put("b", b);
        bodyParameters.put("bmsg", bmsg);

        mIonAPIClient.buildAPIRequest("bmessage.php?nid=" + nid, bodyParameters);
    }

    private void ionSendUrlTrack() {
        // The nested maps become JSON shaped like {"key":{"type":…,"url":…,"tx":…}} and are sent
        // as the urls parameter.
        JSONObject urls = new JSONObject(trackURLs);
        String stringUrls = urls.toString();

        HashMap<String, String> bodyParameters = new HashMap<>();
        bodyParameters.put("eid", "0"); // Hardsetting to 0 because there is no EID for webview
        bodyParameters.put("urls", stringUrls);

        mIonAPIClient.buildAPIRequest("bmessage.php?nid=" + nid, bodyParameters);
    }

    // params: beacon id, last transmit time, elapsed time
    private void ionBeaconExit(String... params) {
        String b = params[0];
        String e = params[1];
        String t = params[2];

        HashMap<String, String> bodyParameters = new HashMap<>();
        bodyParameters.put("b", b);
        bodyParameters.put("e", e);
        bodyParameters.put("t", t);

        mIonAPIClient.buildAPIRequest("bmessage.php?nid=" + nid, bodyParameters);
    }

    private void registerReceiver() {
        // Listens only for the local SFPreferences.REGISTRATION_COMPLETE broadcast; the flag makes
        // repeated calls from onCreate and onResume harmless.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(SFPreferences.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only on SUCCESS; a user-resolvable problem shows Google's dialog, anything else
     * finishes the activity, and both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Without the permission the request is made and the click replay waits for
     * onRequestPermissionsResult; with it the click matching the origin is replayed at once.
     * Either path resets the origin to the empty string.
     */
    private void checkReadStoragePermissions() {
        PackageManager pm = getPackageManager();
        int hasPerm = pm.checkPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName());

        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_STORAGE_REQUEST_CODE);
        } else {
            switch (readStoragePermissionsOrigin) {
                case "upload-user-pic":
                    engine.loadUrl("javascript:synthesizeClick('#upload-user-pic')");
                    readStoragePermissionsOrigin = "";
                    break;
                case "add-fancam":
                    engine.loadUrl("javascript:synthesizeClick('#upload-media')");
                    readStoragePermissionsOrigin = "";
                    break;
                default:
                    readStoragePermissionsOrigin = "";
                    break;
            }
        }
    }

    private void checkLocationPermissions() {
        PackageManager pm = getPackageManager();
        int hasPermFine = pm.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, getPackageName());
        int hasPermCoarse = pm.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName());

        // Only fine location is requested, and only when fine or coarse is missing; a grant
        // reaches onRequestPermissionsResult, which starts beacon scanning.
        if (hasPermFine == PackageManager.PERMISSION_GRANTED && hasPermCoarse == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(mContext, "Sorry, we can't seem to check you in at the moment", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION_REQUEST_CODE);
        }
    }
}
