/*
 * Manages a private SharedPreferences file meant for app restriction state. save clears that file
 * when it gets a non-empty body and a context, and does not store the body.
 * isApplicationRestricted returns false without reading any stored data.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvevik.vera.utils.Logger;

public class ApplicationRestricted {
    private static final String APP_RESTRICTED_STORAGE = "AppRestrictedStorage";
    private static final String APP_RESTRICTED_KEY ="app";

    static class LoginResponse {
        MobilePreferences mobilePreferences;
        LoginResponse() {
            mobilePreferences = new MobilePreferences();
        }
    }

    static class MobilePreferences {
        public boolean isNativeMobileAppRestricted = false;
    }

    public static void save(Context context, String body) {
        Logger.in();
        // A null or empty body, or a null context, leaves the file untouched.
        if (!TextUtils.isEmpty(body) && context!=null ) {
            // A utiliser pour ne pas avoir de memory leaks
            Context appContext = context.getApplicationContext();

            SharedPreferences sharedPreferences = appContext.getSharedPreferences(APP_RESTRICTED_STORAGE, Context.MODE_PRIVATE);
            sharedPreferences.edit()
                    .clear()
                    .apply();
        }
    }

    public static boolean isApplicationRestricted(Context context) {
        // The answer does not depend on the context or on anything save did.
        return false;
    }
}
