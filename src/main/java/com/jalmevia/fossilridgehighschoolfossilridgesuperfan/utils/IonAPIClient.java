/*
 * Builds requests to the app's web API with Ion and runs them for string responses. The
 * constructor reads the network id and the URI parts from string resources once. Each
 * buildAPIRequest then takes the same steps: it starts from the base URI plus the given path, adds
 * body parameters (platform, OS release and ANDROID_ID, plus any extra pairs), and runs the
 * request. The callback overloads pass the string or error to the given FutureCallback. The public
 * overload that takes extras runs without one, so its response never reaches the caller.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.jalmevia.fossilridgehighschoolfossilridgesuperfan.R;

import java.util.HashMap;
import java.util.Map;

public class IonAPIClient implements APIClient {

    protected final Context mContext;
    protected final String mNetworkId;
    private final String mAPIUri;

    public IonAPIClient(Context context) {
        mContext = context;

        mNetworkId = mContext.getResources().getString(R.string.nid);

        String apiRoot = mContext.getResources().getString(R.string.apiRoot);
        String apiVersion = mContext.getResources().getString(R.string.apiVersion);
        String apiString = mContext.getResources().getString(R.string.apiString);

        mAPIUri = apiRoot + "/" + apiVersion + "/" + apiString + "/";
        // This turns off Conscrypt in Ion's default instance, which is the one Ion.with(mContext)
        // in startAPIRequest builds from.
        Ion.getDefault(mContext).getConscryptMiddleware().enable(false);
    }

    public void buildAPIRequest(String apiString, FutureCallback<String> aCb) {
        Builders.Any.B b = startAPIRequest(apiString);
        b = addBodyParameters(b);
        runAPIRequest(b, aCb);
    }

    public void buildAPIRequest(String apiString, HashMap<String, String> additionalBodyParameters) {
        Builders.Any.B b = startAPIRequest(apiString);
        b = addBodyParameters(b, additionalBodyParameters);
        runAPIRequest(b);
    }

    protected void buildAPIRequest(String apiString, HashMap<String, String> additionalBodyParameters, FutureCallback<String> aCb) {
        Builders.Any.B b = startAPIRequest(apiString);
        b = addBodyParameters(b, additionalBodyParameters);
        runAPIRequest(b, aCb);
    }

    private Builders.Any.B startAPIRequest(String apiString) {
        return Ion.with(mContext).load(buildAPIUrl(apiString));
    }

    private String buildAPIUrl(String apiString) {
        return mAPIUri + apiString;
    }

    @SuppressLint("HardwareIds")
    private Builders.Any.B addBodyParameters(Builders.Any.B b) {
        b.setBodyParameter("platform", "Android");
        b.setBodyParameter("version", Build.VERSION.RELEASE);
        b.setBodyParameter("uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

        return b;
    }

    @SuppressLint("HardwareIds")
    private Builders.Any.B addBodyParameters(Builders.Any.B b, HashMap<String, String> additionalBodyParameters) {
        b.setBodyParameter("platform", "Android");
        b.setBodyParameter("version", Build.VERSION.RELEASE);
        b.setBodyParameter("uuid", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

        // The three fixed parameters are set before the extras. A null map throws
        // NullPointerException here, after the fixed parameters are already set.
        for (Map.Entry<String, String> entry : additionalBodyParameters.entrySet()) {
            b.setBodyParameter(entry.getKey(), entry.getValue());
        }

        return b;
    }

    @Override
    public void runAPIRequest(Builders.Any.B b) {
        // Starts the request and discards the returned future, so neither the body nor any error
        // is seen.
        b.asString();
    }

    private void runAPIRequest(Builders.Any.B b, FutureCallback<String> aCb) {
        b.asString().setCallback(aCb);
    }
}
