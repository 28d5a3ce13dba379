// Stand-in for Facebook's login SDK (a sign-in service, not rebuilt here): only what the app calls.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** The fields asked for go nowhere: there is no Graph service here. */
    public void setParameters(Bundle parameters) {
    }

    /** There is no Graph service here: the callback hears an error response. */
    public void executeAsync() {
        String message = "No Graph service here for " + graphPath;
        // The callback runs before executeAsync returns; in the Facebook SDK it runs later, once
        // the request completes.
        callback.onCompleted(new GraphResponse("{\"error\":{\"message\":" + JSONObject.quote(message) + "}}"));
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
