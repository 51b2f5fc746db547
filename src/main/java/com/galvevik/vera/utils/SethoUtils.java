/*
 * Both methods are pass-throughs: initSetho does nothing and initOKhttpClient returns the builder
 * it was given unchanged.
 */
package com.galvevik.vera.utils;

import android.app.Application;

import okhttp3.OkHttpClient;

public class SethoUtils {
    public static void initSetho(Application context) {
    }

    public static OkHttpClient.Builder initOKhttpClient(OkHttpClient.Builder okHttpClient) {
        return okHttpClient;
    }
}
