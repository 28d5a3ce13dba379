// Stand-in for Facebook's login SDK (a sign-in service, not rebuilt here): only what the app calls.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {
    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    /**
     * Unlike the Facebook SDK, which gives null for an error response, this gives the error
     * object.
     */
    public JSONObject getJSONObject() {
        try {
            return new JSONObject(rawResponse);
        } catch (JSONException e) {
            return null;
        }
    }
}
