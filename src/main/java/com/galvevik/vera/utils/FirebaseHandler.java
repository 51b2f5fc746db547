package com.galvevik.vera.utils;

import android.content.Context;

import com.galvevik.vera.core.models.Settings;

/**
 * Analytics events. No analytics service can be reached from this build, so an event goes to the
 * log (Logcat and the Crashlytics breadcrumbs), and only while the user allows analytics
 * (Settings.isAnalyticsAllowed, on until turned off). The switch is read on every event, so a
 * change in the settings screen applies at once.
 */
public class FirebaseHandler {

    public static void init(Context context) {
        Logger.i("Analytics allowed : " + Settings.isAnalyticsAllowed(context));
    }

    public static void logAnalytics(Context context, String eventName) {
        if (!Settings.isAnalyticsAllowed(context)) {
            return;
        }
        Logger.i("Analytics event : " + eventName);
    }
}
