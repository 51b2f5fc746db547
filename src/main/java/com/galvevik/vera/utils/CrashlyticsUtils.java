/*
 * Sets Crashlytics identifying keys (platform, user id, device id) at most once each until init
 * clears the flags. setReportId is not guarded and overwrites its key on every call.
 */
package com.galvevik.vera.utils;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class CrashlyticsUtils {

    private static boolean domainSet, userProfileSet, deviceProfileSet;

    public static void init(Context context) {
        domainSet = false;
        userProfileSet = false;
        deviceProfileSet = false;
    }

    public static void setDomainKey(String domainValue) {
        if (domainValue != null) {
            String[] platformName = domainValue.split("://");
            if (platformName.length > 1 && platformName[1] != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("platform", platformName[1]);
            }
        }
        domainSet = true;
    }


    // Reads the stored domain only once; after any successful call to either overload, it returns
    // immediately.
    public static void setDomainKey() {
        if (domainSet) return;

        String domain = Domain.getDomain(App.getAppContext());
        if (domain != null) {
            String[] platformName = domain.split("://");
            if (platformName.length > 1 && platformName[1] != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("platform", platformName[1]);
            }
        }
        domainSet = true;
    }


    public static void setUserInfoKey(String login, String tenant) {

        if (userProfileSet)
                return;

        FirebaseCrashlytics.getInstance().setUserId(login);
        userProfileSet = true;
    }


    public static void setDeviceKey() {

        if (deviceProfileSet)
                return;

        String deviceId = DeviceProperties.getDeviceID();
        FirebaseCrashlytics.getInstance().setCustomKey("DID", deviceId);
        deviceProfileSet = true;
    }

    public static void setReportId(String reportID) {
        FirebaseCrashlytics.getInstance().setCustomKey("reportID", reportID);
    }

}
