// Stand-in for com.qualaroo.Qualaroo (the survey SDK, not served here). The survey service is off
// in this build: init with an empty API key leaves the SDK uninitialised (getInstance then throws
// IllegalStateException), and with a key it starts an offline SDK that keeps the user properties
// and language but has no survey to show, since no survey service can be reached.
package com.qualaroo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class Qualaroo {

    private static final String TAG = "Qualaroo";
    private static QualarooSdk instance;

    private Qualaroo() {
    }

    public static Builder initializeWith(Context context) {
        return new Builder(context);
    }

    public static synchronized QualarooSdk getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Qualaroo is not initialized");
        }
        return instance;
    }

    public static final class Builder {
        private final Context context;
        private String apiKey;
        private boolean debugMode;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public void init() {
            if (context == null || TextUtils.isEmpty(apiKey)) {
                Log.w(TAG, "No API key: surveys stay disabled");
                return;
            }
            synchronized (Qualaroo.class) {
                if (instance == null) {
                    instance = new OfflineSdk(debugMode);
                }
            }
        }
    }

    /** The SDK once initialised: no survey service, so there is never a survey to show. */
    private static final class OfflineSdk implements QualarooSdk {
        private final java.util.Map<String, String> userProperties = new java.util.HashMap<>();
        private final boolean debugMode;
        private String language;

        OfflineSdk(boolean debugMode) {
            this.debugMode = debugMode;
        }

        @Override
        public synchronized void setUserProperty(String key, String value) {
            if (key == null) {
                return;
            }
            if (value == null) {
                userProperties.remove(key);
            } else {
                userProperties.put(key, value);
            }
        }

        @Override
        public synchronized void setPreferredLanguage(String iso2Language) {
            language = iso2Language;
        }

        @Override
        public void showSurvey(String alias, SurveyOptions options) {
            if (debugMode) {
                Log.d(TAG, "No survey \"" + alias + "\" available (survey service off), language " + language);
            }
        }
    }
}
