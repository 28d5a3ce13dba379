// Stand-in for Facebook's login SDK (a sign-in service, not rebuilt here): only what the app calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when the result answers a request that the SDK started. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The stand-in starts no activity, so no result is its own.
                    return false;
                }
            };
        }
    }
}
