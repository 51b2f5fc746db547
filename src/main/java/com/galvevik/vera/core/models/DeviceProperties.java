/*
 * Gathers the device and app details sent as JSON. getAsJson fills the instance fields through
 * getProperties and lets Gson serialize them, so static caches such as version, userAgent and
 * DEVICE_ID stay out of the output. getProperties combines the SIM line number, an emulator check,
 * a user-saved phone number kept in its own preference file, local capabilities and the Firebase
 * sender, project and token, and fails when no token is found. Static helpers give the SIM count,
 * app version string, user agent, device name and device id; the version, user agent and device id
 * are cached in static fields. setPhoneNumber and getPhoneNumber manage the saved number that
 * takes precedence over the SIM one.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

/**
 * Properties of the device and the application, serialized to json.
 */

public class DeviceProperties {
    private static final String APPLICATION_NAME = "vera-android";
    private static final String KEY_STORAGE_FILE_PHONENUMBER = "upn-storage";
    private static final String KEY_PHONE_NUMBER_BY_USER = "upn";

    private static String version;
    private static String userAgent;
    private static String DEVICE_ID;

    private ApplicationCapabilities.Capability[] capabilities;
    private String applicationName = APPLICATION_NAME;
    private String firebaseToken;
    private String osVersion;
    private String applicationVersion;
    /**
     * Holds at most one phone number: the saved override if any, else the SIM line number; it
     * stays null when neither is found on the first call.
     */
    private String[] mobilePLMNs;
    /**
     * getProperties sets this to an empty array and never fills it.
     */
    private String[] imsiNumbers;
    private String deviceID;
    private String notificationConfigID;
    private String notificationProject;
    /**
     * True unless getProperties detects an emulator.
     */
    private boolean isSoftphone = true;
    private boolean fbReady = false;

    /**
     * Constructor
     */
    public DeviceProperties() {
        // Copies the static device id into an instance field, because Gson skips static fields; it
        // is null when the app context is not yet available.
        deviceID = getDeviceID();
    }

    /**
     * Save phone number, which overrides the SIM card one
     */
    private static void savePhoneNumber(Context context, String phoneNumberOverride) {
        // The number goes in its own preference file, separate from the credential files.
        context.getApplicationContext()
                .getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE)
                .edit().putString(KEY_PHONE_NUMBER_BY_USER, phoneNumberOverride).apply();
    }

    private static String getSavedPhoneNumber(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE)
                .getString(KEY_PHONE_NUMBER_BY_USER, null);
    }

    private static void resetSavedPhoneNumber(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(KEY_STORAGE_FILE_PHONENUMBER, Context.MODE_PRIVATE);
        // Clears the whole file, whose only key this is, and skips the write when there is nothing
        // to remove.
        if (prefs.contains(KEY_PHONE_NUMBER_BY_USER)) {
            prefs.edit().clear().apply();
        }
    }

    /**
     * Fetch the properties of the device.
     *
     * @param context android context.
     */
    private void getProperties(Context context) throws Exception {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null;
        // The line number is read only on CDMA or GSM phones; other phone types, or a missing
        // TelephonyManager, leave it null.
        boolean canTM = tm != null && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM);

        // init IMSI
        imsiNumbers = new String[0];

        // fetch phone number
        try {
            if (canTM) {
                phoneNumber = tm.getLine1Number();
            }
            Logger.d("Phone number " + phoneNumber);
        } catch (SecurityException se) {
            Logger.w("Unexpected this should never happen." + se.getMessage());
        }

        // in case of an emulator, override all this.
        if (isEmulator(context)) {
            // Checked after the read, so an emulator never reports a SIM number and is flagged as
            // not a softphone.
            phoneNumber = null;
            imsiNumbers = new String[0];
            isSoftphone = false;
        }

        // An empty or null line number counts as absent, leaving mobilePLMNs as it was.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            mobilePLMNs = new String[]{phoneNumber};
        }

        // then use the phone number saved by the user, if any.
        String overridePhoneNumber = getSavedPhoneNumber(context);
        // Applied last, so a user-saved number wins over the SIM number, even on an emulator.
        if (overridePhoneNumber != null) {
            Logger.d("Use an overriden SIM card phone number " + overridePhoneNumber);
            mobilePLMNs = new String[]{overridePhoneNumber};
        }

        capabilities = ApplicationCapabilities.getLocalCapabilities();

        osVersion = Build.VERSION.RELEASE;
        applicationVersion = getApplicationVersion(context);

        Logger.i("Lookup device properties OK. Lookup FB Token.");

        notificationConfigID = VeraFirebaseMessagingService.getSenderId();
        notificationProject = VeraFirebaseMessagingService.getProjectId();
        // A cached token is tried first; the call blocks waiting for one only when none is cached.
        firebaseToken = VeraFirebaseMessagingService.getCurrentToken();
        if (firebaseToken == null) {
            firebaseToken = VeraFirebaseMessagingService.getTokenByBlockingFuture();
        }
        // Throwing here makes getAsJson fail rather than send properties without a token.
        if (firebaseToken == null) {
            Logger.w("No Firebase Token. That is unexpected!!");
            throw new Exception("NO Firebase token");
        }
        Logger.out("Lookup device properties OK. FB Token OK.");
    }

    /**
     * Read SIM card phone number.
     *
     * @param context the application context
     * @return the sim card phone number or null if not set (tablet for instance).
     */
    private static String getSIMPhoneNumber(Context context) {
        // Same lookup as in getProperties, but on the application context and with no emulator or
        // override handling; it returns null when no TelephonyManager exists or the read is
        // refused.
        String simCardPhoneNumber = null;

        TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            Logger.w("no telephony manager. Unexpected");
            return null;
        }

        boolean canTM = (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM);
        if (canTM) {
            try {
                simCardPhoneNumber = tm.getLine1Number();
            } catch (SecurityException se) {
                Logger.w("This should never happens. " + se.getMessage());
            }
        }

        return simCardPhoneNumber;
    }

    /**
     * Get the device properties as a Json string.
     */
    public String getAsJson(Context context) throws Exception {
        // getProperties must run first: it fills the fields Gson writes, and its exception
        // propagates unchanged.
        getProperties(context);
        return new Gson().toJson(this);
    }

    /**
     * Count the SIM cards that are ready or active on this device.
     */
    private static int getSimCardAmount() {
        TelephonyManager telMgr = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            Logger.w("Not a phone ?. No telephony manager!");
            return 0;
        }

        int simCount = 0;

        // From O onward, slot states are checked by index; API 22 to 25 count active subscriptions
        // instead, and anything older assumes one SIM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // newer API
            int phoneCount = telMgr.getPhoneCount();
            switch (phoneCount) {
                case 0:
                    // not a phone
                    simCount = 0;
                    break;
                // Single-slot devices: a ready state in slot 0 or slot 1 counts as one SIM.
                case 1:
                    // check SIM card state
                    if (telMgr.getSimState(0) == TelephonyManager.SIM_STATE_READY ||
                            telMgr.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                        simCount = 1;
                    }
                    break;
                // Counts ready SIMs in slots 0 and 1 only, so this branch yields at most 2; e.g. a
                // three-slot phone with SIMs in slots 0 and 2 yields 1.
                default:
                case 2:
                    // check SIM card states
                    if (telMgr.getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                        simCount++;
                    }
                    if (telMgr.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                        simCount++;
                    }
                    break;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // active subscriptions
            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    App.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager == null) {
                Logger.w("not a phone ? No subscription manager.");
                return 0;
            }
            try {
                // A null subscription list counts as zero; if the permission is refused, the catch
                // assumes one SIM rather than none.
                simCount = subscriptionManager.getActiveSubscriptionInfoList() == null ? 0 : subscriptionManager.getActiveSubscriptionInfoList().size();
            } catch (SecurityException e) {
                Logger.w("Not authorized to read active subscriptions.");
                simCount = 1;
            }
            Logger.d("Get sim amount " + simCount);
        } else {
            // assume there is one
            simCount = 1;
        }
        return simCount;
    }

    /**
     * @return Does this device has at least one SIM card active.
     */
    public static boolean hasASimCard() {
        // Example: an O single-slot phone with a ready SIM counts 1, so this returns true.
        int simAmount = getSimCardAmount();
        Logger.i("Devices has SIM cards ? " + simAmount);
        return simAmount > 0;
    }

    /**
     * Do we have two Sim Cards ?
     *
     * @return result
     */
    public static boolean has2SimCards() {
        return getSimCardAmount() > 1;
    }

    /**
     * @return Version --> versionName#versionCode
     */
    public static String getApplicationVersion(Context context) {
        // Computed once and cached, including the "N/A" fallback; e.g. versionName 1.2 with
        // versionCode 34 gives "1.2#34".
        if (version == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                version = pInfo.versionName + "#" + Integer.toString(pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                version = "N/A";
                Logger.w(e.getMessage());
            }
        }
        return version;
    }

    /**
     * @return user agent: application name, version and device id.
     */
    public static String formatUserAgent(Context context) {
        if (userAgent == null) {
            // Cached after the first call; e.g. version "1.2#34" and device id "abc" give
            // "vera-android/1.2#34-abc". A device id that is null at that moment is cached as the
            // text "null".
            userAgent = APPLICATION_NAME + "/" + getApplicationVersion(context) + "-" + getDeviceID();
        }
        return userAgent;
    }


    /**
     * Decides by the network operator name alone: true only for the two names below, and false
     * when there is no TelephonyManager.
     */
    public static boolean isEmulator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm != null ? tm.getNetworkOperatorName() : null;
        return "Android".equals(networkOperator) || "TelKila".equals(networkOperator);
    }

    /**
     * Set phone number
     *
     * @param context     Context.
     * @param phoneNumber Phone number (will overiden sim card PN)
     */
    public static void setPhoneNumber(Context context, String phoneNumber) {
        // Example with SIM number "+331": passing "+331" clears the override so the SIM number is
        // used, passing "+332" saves it, and passing "" or null clears it.
        if (context == null) {
            return;
        }
        // empty phone number, remove saved one, use sim card phone number.
        if (TextUtils.isEmpty(phoneNumber)) {
            resetSavedPhoneNumber(context);
            return;
        }
        // save phone number only if different
        String simCardPhoneNumber = getSIMPhoneNumber(context);
        if (!TextUtils.isEmpty(simCardPhoneNumber) && simCardPhoneNumber.equals(phoneNumber)) {
            // reset phone number, use sim card PN.
            resetSavedPhoneNumber(context);
        } else {
            savePhoneNumber(context, phoneNumber);
        }
    }

    /**
     * Fetch application phone number.
     * This may be a PN from SIM card or one saved by the user.
     *
     * @param context Context.
     * @return the phone number (sim card or given). null otherwise.
     */
    public static String getPhoneNumber(Context context) {
        if (context == null)
            return null;
        context = context.getApplicationContext();
        // The saved override comes first; an empty saved value falls through to the SIM lookup.
        String phoneNumber = getSavedPhoneNumber(context);
        if (!TextUtils.isEmpty(phoneNumber))
            return phoneNumber;

        phoneNumber = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                return null;
            boolean canTM = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                    tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
            // Other phone types return null, as does a refused permission caught below.
            phoneNumber = canTM ? tm.getLine1Number() : null;
        } catch (SecurityException se) {
            Logger.w("Cannot retreive sim card phone number. Not Authorized ? " + se);
        }
        return phoneNumber;
    }

    /**
     * @return Build.VERSION.RELEASE + " SDK: " + Build.VERSION.SDK_INT
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE + " " + "SDK: " + Build.VERSION.SDK_INT;
    }

    /**
     * @return Current device name --> Manufacturer + Model
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // but "ACME" with "Acme X1" gives "ACME Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * @return device id
     */
    public static String getDeviceID() {
        // Cached once read; when the app context is null, null is returned without caching, so a
        // later call can retry.
        if (DEVICE_ID == null) {
            Context appContext = App.getAppContext();
            if (appContext == null) {
                Logger.w("WT? app context is null!!");
                return null;
            }
            String android_id = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID is stored as null, so the lookup runs again on the next call.
            DEVICE_ID = android_id;
            Logger.d("DeviceID" + DEVICE_ID);
        }
        return DEVICE_ID;
    }

    /**
     * @param str string to be capitalized
     * @return the passed in String with the first letter of each word in uppercase
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        // Uppercases the first letter of each whitespace-separated word; non-letters before it
        // keep the flag set, so "1abc def" becomes "1Abc Def", while letters later in a word are
        // left as they are.
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }
}
