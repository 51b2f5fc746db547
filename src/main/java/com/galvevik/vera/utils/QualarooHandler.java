/*
 * Collects device, account and usage facts and asks the Qualaroo SDK to show a survey, while
 * recording when surveys close. init sets up the SDK from an application context. showSurvey runs
 * a chain of early-return checks (disabled flag, one-hour quarantine, receiver registration,
 * profile and call state), pushes user properties and requests the survey. The static receiver
 * writes a close time to SharedPreferences, which the next showSurvey reads as days since the last
 * survey.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.UserProfile;
import com.qualaroo.Qualaroo;
import com.qualaroo.QualarooSdk;
import com.qualaroo.QualarooSurveyEventReceiver;
import com.qualaroo.SurveyOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QualarooHandler {
    /**
     * Checked first by init and showSurvey; when true, both return before touching the SDK.
     */
    public static final boolean IS_DISABLED = TextUtils.isEmpty("");
    private static final long DAY_MILLS = 1000 * 60 * 60 * 24; // a millsec day
    private static final boolean QUALARO_DEBUG = true;
    private static final String QUALAROO_STORAGE = "QualarooStorage";
    /**
     * SharedPreferences key, in the private QUALAROO_STORAGE file, for the time written when a
     * survey is dismissed or finished; reads as 0 while nothing is stored.
     */
    private static final String QUALAARO_KEY_LAST_EXECUTION_TIMESTAMP = "qaExTm";
    private static boolean isRegistered = false;
    private static String domainName = null;
    /**
     * Time of the last request that passed every pre-check; drives the one-hour quarantine for
     * calls not made from the menu.
     */
    private static long lastRquest = 0;

    private static final String KEY_PLATFORM = "Platform";
    private static final String KEY_ENTERPRISE = "Enterprise";
    private static final String KEY_APPLICATION_VERSION = "ApplicationVersion";
    private static final String KEY_PHONE_FAMILY = "PhoneFamily";
    private static final String KEY_PHONE_OS = "PhoneOs";
    private static final String KEY_PHONE_MODEL = "PhoneModel";
    private static final String KEY_LASTSURVEY_DAYS = "daysSinceLastSurvey";
    private static final String KEY_APP_RUNNING_DAYS = "applicationRunDays";
    private static final String KEY_FORCE_SURVEY = "testSurvey";


    private static QualarooSurveyEventReceiver receiver = new QualarooSurveyEventReceiver() {
        @Override public void onSurveyEvent(String surveyCode, int eventType) {

            switch(eventType) {
                // dismissed or finished
                case 2:
                case 3: {
                    Logger.i(surveyCode+ " dismissed or finished");
                    Context mContext = App.getAppContext();
                    if (mContext == null) {
                        Logger.w("WT? App context is null. Cannot save the survey attrs.");
                        return;
                    }

                    // Stores now minus one day, so a request right after a close already sees 1
                    // day: stored = t - 86,400,000, and moments later (t' - stored) / DAY_MILLS =
                    // 1. A null app context above skips this write.
                    mContext.getSharedPreferences(QUALAROO_STORAGE, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(QUALAARO_KEY_LAST_EXECUTION_TIMESTAMP, System.currentTimeMillis() - DAY_MILLS)
                        .apply();
                    break;
                }
                // shown
                case 1: {
                    Logger.d(surveyCode + " has been shown");
                    break;
                }
                default:Logger.d("Unknown eventType: " + eventType);
            }
        }
    };

    /**
     * Registers the receiver with the SDK's intent filter; a RuntimeException is logged and yields
     * false, so showSurvey drops the request and tries registering again next time.
     */
    private static boolean registerBroadcast() {
        IntentFilter qualarooIntentFilter = new IntentFilter(QualarooSurveyEventReceiver.intentFilter());
        try {
            App.getAppContext().registerReceiver(receiver, qualarooIntentFilter);
            isRegistered = true;
        } catch (RuntimeException e) {
            Logger.w("Receiver not registered."+e.getMessage());
            isRegistered = false;
        }
        return isRegistered;
    }

    /**
     * Passes the application context of the given context to the SDK; a RuntimeException is only
     * logged, so startup continues.
     */
    public static void init(Context context) {
        if (IS_DISABLED) {
            return;
        }
        try {
            Qualaroo.initializeWith(context.getApplicationContext())
                .setApiKey("")
                .setDebugMode(QUALARO_DEBUG)
                .init();
        } catch (RuntimeException e) {
            Logger.w("Exception on initialize");
        }
    }

    public static void showSurvey(final boolean fromMeMenu ) {
        if (IS_DISABLED) {
            return;
        }

        // Automatic requests within an hour of the last accepted one are dropped; e.g. accepted at
        // 10:00, an automatic call at 10:40 returns here, while a menu call at 10:40 goes on.
        if ( ! fromMeMenu &&  System.currentTimeMillis() - lastRquest < DateUtils.HOUR_IN_MILLIS ) {
            Logger.d("Show survey quarantine.");
            return;
        }

        if ( TextUtils.isEmpty("") ) {
            Logger.w("Bad configuration Qualaroo survey. Discard it.");
            return;
        }

        if (! isRegistered) {
            if (! registerBroadcast() ) {
                Logger.w("Register Qualaroo error. discard");
                return;
            }
        }

        UserProfile userProfile = UserProfile.getCurrent();
        if ( userProfile == null || userProfile.extension == null ) {
            Logger.d("UserProfile not existing or calls ongoing . discard.");
            return;
        }

        // Busy or ringing states, compared ignoring case, keep the survey from appearing during a
        // call.
        if ( "busy".equalsIgnoreCase(userProfile.extension.telephonicState) ||
                "ringing".equalsIgnoreCase(userProfile.extension.telephonicState) ) {
            Logger.d("Call ongoing. discard");
            return;
        }

        Context context = App.getAppContext();

        if (domainName == null) {
            domainName = Domain.hasDomain(context) ? Domain.getDomain(context).substring("https://".length()) : "UNKNOWN";
        }

        // Set before the SDK calls below, so the hour of quarantine starts even if pushing
        // properties or showing fails.
        lastRquest = System.currentTimeMillis();

        long now = System.currentTimeMillis();
        long loginTimestampUnix = Domain.getFirstLoginTimestamp(context);
        long lastSurvey_UnixTimestamp = context.getSharedPreferences(QUALAROO_STORAGE, Context.MODE_PRIVATE)
            .getLong(QUALAARO_KEY_LAST_EXECUTION_TIMESTAMP, 0);

        // Whole days by floor division; e.g. first login 36 hours ago gives 129,600,000 /
        // 86,400,000 = 1. A missing timestamp (0 or less) reports 0.
        int applicationRunDays = loginTimestampUnix > 0 ? (int) ((now - loginTimestampUnix) / DAY_MILLS) : 0;
        int daysSinceLastSurvey = lastSurvey_UnixTimestamp > 0 ? (int) ((now - lastSurvey_UnixTimestamp) / DAY_MILLS): 0;

        Map<String, String> callInfo = new HashMap<String, String>();

        callInfo.put(KEY_PLATFORM, QualarooHandler.domainName);
        callInfo.put(KEY_ENTERPRISE, userProfile.ent.fullName);
        callInfo.put(KEY_APPLICATION_VERSION, DeviceProperties.getApplicationVersion(context));
        callInfo.put(KEY_PHONE_FAMILY, "Android");
        callInfo.put(KEY_PHONE_OS, DeviceProperties.getOSVersion());
        callInfo.put(KEY_PHONE_MODEL, DeviceProperties.getDeviceName());
        callInfo.put(KEY_LASTSURVEY_DAYS, String.valueOf(daysSinceLastSurvey));
        callInfo.put(KEY_APP_RUNNING_DAYS, String.valueOf(applicationRunDays));
        callInfo.put(KEY_FORCE_SURVEY, String.valueOf(fromMeMenu));

        String traceUserProfile = " Properties:";
        QualarooSdk qualarooInstance;
        try {
            qualarooInstance = Qualaroo.getInstance();

            // Each entry becomes an SDK user property; a RuntimeException here, including from
            // getInstance, abandons the request without showing a survey.
            for (String key : callInfo.keySet() ) {
                traceUserProfile += "[" + key + ":" + callInfo.get(key) + "] ";
                qualarooInstance.setUserProperty(key, callInfo.get(key));
            }
        } catch (RuntimeException e) {
            Logger.w("Qualaroo Exception "+e.getMessage());
            return;
        }

        String language = Locale.getDefault().getLanguage();
        // Menu-triggered requests bypass the survey's targeting rules; the same flag is also sent
        // as the testSurvey property.
        SurveyOptions surveyOptions = new SurveyOptions.Builder()
            .ignoreSurveyTargeting(fromMeMenu)
            .build();
        try {
            Logger.i("Show survey: "+traceUserProfile+" language: "+language);
            qualarooInstance = Qualaroo.getInstance();
            qualarooInstance.setPreferredLanguage(language);
            qualarooInstance.showSurvey("", surveyOptions);
        } catch (RuntimeException e) {
            Logger.w("Qualaroo Exception "+e.getMessage());
        }
    }
}
