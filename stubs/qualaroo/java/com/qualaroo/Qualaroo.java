// Stand-in for com.qualaroo.Qualaroo (the survey SDK, not served here). The survey service is off
// in this build (the app's API key is empty): init leaves the SDK uninitialised, and getInstance
// then throws IllegalStateException.
package com.qualaroo;

import android.content.Context;
import android.util.Log;

public final class Qualaroo {

    private static final String TAG = "Qualaroo";

    private Qualaroo() {
    }

    public static Builder initializeWith(Context context) {
        return new Builder();
    }

    public static QualarooSdk getInstance() {
        throw new IllegalStateException("Qualaroo is not initialized");
    }

    public static final class Builder {

        Builder() {
        }

        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            return this;
        }

        public void init() {
            Log.w(TAG, "No API key: surveys stay disabled");
        }
    }
}
