// Stand-in for Facebook's login SDK (a sign-in service, not rebuilt here): only what the app calls.
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET; the Facebook SDK also has POST and DELETE.
     */
    GET
}
