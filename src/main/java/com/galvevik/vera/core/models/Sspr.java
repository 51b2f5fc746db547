/*
 * Fetches a single URL value from a remote endpoint and broadcasts the outcome as a sticky
 * EventBus event, so subscribers that register later still get the last result. When no base URL
 * is configured, fetch posts an empty Sspr at once. Otherwise it sends an asynchronous OkHttp GET
 * whose callback parses the JSON into the shared sInstance and posts it. Every path ends in a
 * posted Sspr, and an unusable or failed response yields one whose sspr field is null.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class Sspr {

    /**
     * Written from the OkHttp callback thread and read by getInstance. Each response replaces it
     * with a new object.
     */
    private static Sspr sInstance;
    /**
     * Filled by Gson from the JSON key of the same name; null means there is no usable URL.
     */
    public String sspr = null;

    public static void fetch(Context mContext) {
        OkHttpClient client = RestClient.getInstance().getOkClient();
        // No request is made without a base URL, but an empty result is still posted so that
        // listeners receive an event.
        if (TextUtils.isEmpty(RestTarget.SSPR_BASE_URL)) {
            Logger.i("Cannot detect any URL SSPR. BuildTarget examplebrand");
            EventBus.getDefault().postSticky(new Sspr());
        } else {
            final String url = RestTarget.SSPR_BASE_URL + ConstsRest.V2_BASE_AUTH + "Sspr";
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.addHeader("Accept", "application/json");
            builder.addHeader("X-application", "mobileApi");
            builder.addHeader("User-Agent", DeviceProperties.formatUserAgent(mContext));
            Logger.d("BuildTarget " + '/' + url);
            Request request = builder.build();
            // enqueue runs the request off the calling thread, and both callbacks run on an OkHttp
            // worker thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.w("Unexpected ERROR " + e.getMessage());
                    // A network failure leaves sInstance unchanged and posts a new empty object
                    // instead.
                    EventBus.getDefault().postSticky(new Sspr());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseStringBody = null;
                    try {
                        // An unreadable body leaves the string null. Gson then returns null, the
                        // null check on sspr throws, and the catch below turns this into an empty
                        // result.
                        responseStringBody = Strings.getStringFromReader(response.body().charStream());
                    } catch (Exception e) {
                        Logger.e("NO body ", e);
                    }
                    // Closed before the status check, so the body is released on both the success
                    // and the error branch.
                    response.body().close();
                    if (response.isSuccessful()) {
                        try {
                            sInstance = new Gson().fromJson(responseStringBody, Sspr.class);
                            // Keeps only a value that matches Android's web URL pattern. For
                            // example, a bare word such as "none" fails the match and is cleared
                            // to null, but the object is still posted.
                            if (sInstance.sspr == null || !Patterns.WEB_URL.matcher(sInstance.sspr).matches()) {
                                Logger.w("SSPR value is invalid " + sInstance.sspr);
                                sInstance.sspr = null;
                            }
                        } catch (Exception e) {
                            Logger.e("RCV invalid response from server. " + responseStringBody);
                            sInstance = new Sspr();
                        }
                    } else {
                        Logger.i("SSPR response " + response.code() + " " + responseStringBody);
                        sInstance = new Sspr();
                    }
                    EventBus.getDefault().postSticky(sInstance);
                }
            });
        }
    }

    /**
     * Private, so instances come only from this class or from Gson, which can call a private
     * no-arg constructor.
     */
    private Sspr() {}

    public static Sspr getInstance() {
        // Returns a new empty object instead of null before any response, so callers can read sspr
        // without first checking the instance.
        return sInstance == null ? new Sspr() : sInstance;
    }
}
