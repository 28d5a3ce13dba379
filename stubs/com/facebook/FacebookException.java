// Stand-in for Facebook's login SDK (a sign-in service, not rebuilt here): only what the app calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
