/*
 * Keeps the REST target domain in a private SharedPreferences file, along with a version marker
 * (the constant 123012) and a first-login timestamp, and caches the domain in a static field.
 * storeDomain writes all three values and fills the cache. getDomain and hasDomain read from the
 * cache first and fall back to the file. reset compares the stored marker with the constant; on a
 * mismatch it resets onboarding and keeps the domain only if it equals one of RestTarget.BASE_URL,
 * ignoring case. Otherwise it wipes the file and the cache.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.OnBoardingHandler;

/**
 * Handle the REST target domain
 */
public class Domain {

    private static final String KEY_TARGET_DOMAIN = "tdomain";
    private static final String KEY_CURRENT_VERSION = "domainVersion";
    private static final String KEY_FIRST_LOGIN_TIMESTAMP = "tFirstLogin";
    private static final String KEY_STORAGE_FILE_DOMAIN = "domain-storage";

    /**
     * Process-wide cache, null when nothing has been loaded yet or after resetDomain; getDomain
     * fills it from disk.
     */
    private static String DOMAIN;

    /**
     * Every call overwrites the first-login timestamp with the current time. Because apply()
     * writes asynchronously, the cache is set directly so that a later getDomain returns the value
     * at once.
     */
    public static void storeDomain(Context context, String domain) {
        SharedPreferences.Editor edit = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE).edit();
        edit.putString(KEY_TARGET_DOMAIN, domain)
            .putInt(KEY_CURRENT_VERSION, 123012)
            .putLong(KEY_FIRST_LOGIN_TIMESTAMP, System.currentTimeMillis());
        edit.apply();

        DOMAIN = domain;
        Logger.i("Store DOMAIN : " + DOMAIN + "/ Version " + 123012);
        CrashlyticsUtils.setDomainKey(DOMAIN);
    }

    /**
     * Returns null when the cache is empty and the key is absent from the file; hasDomain relies
     * on that null.
     */
    public static String getDomain(Context context) {
        if (DOMAIN != null)
            return DOMAIN;
        SharedPreferences sp = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
        if (sp.contains(KEY_TARGET_DOMAIN)) {
            DOMAIN = sp.getString(KEY_TARGET_DOMAIN, null);
            Logger.i("DOMAIN : " + DOMAIN);
        } else {
            Logger.w("Unknow REST DOMAIN cannot init. Logout ? ");
        }
        return DOMAIN;
    }

    public static boolean hasDomain(Context context) {
        return getDomain(context) != null;
    }

    /**
     * Returns true only when the domain was wiped. Example: a fresh install reads marker 0 and a
     * null domain, so needReset stays true and the method returns true. A stored marker of 123012
     * skips the block and returns false.
     */
    public static boolean reset(Context context) {
        int currentVersion = 123012;

        SharedPreferences sp = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);

        // The default of 0 makes a missing marker count as a mismatch.
        int previousVersionStored = sp.getInt(KEY_CURRENT_VERSION, 0);

        if (currentVersion != previousVersionStored ) {
            Logger.i("Different version code detected. " + currentVersion);

            OnBoardingHandler.reset(context);

            boolean needReset = true;

            //Search if the stored domain is one of the known base URLs
            String storedDomain = sp.getString(KEY_TARGET_DOMAIN, null);
            // A null stored domain leaves needReset true, so the file is cleared.
            if (storedDomain != null) {
                String[] baseUrls = RestTarget.BASE_URL;
                for (String url : baseUrls) {
                    if (storedDomain.equalsIgnoreCase(url)) {
                        needReset = false;
                        break;
                    }
                }

                //update the app version only when the target domain has been identified
                if (!needReset) {
                    Logger.d("Target domain remains same. No reset. update version only.");
                    sp.edit().putInt(KEY_CURRENT_VERSION, currentVersion).apply();
                    // The timestamp is only added when absent, so an earlier first-login time is
                    // kept.
                    if (!sp.contains(KEY_FIRST_LOGIN_TIMESTAMP)) {
                        sp.edit().putLong(KEY_FIRST_LOGIN_TIMESTAMP, System.currentTimeMillis()).apply();
                    }
                }
            }

            // This branch returns before CrashlyticsUtils.setDomainKey(), so that call only runs
            // when the domain is kept.
            if (needReset) {
                resetDomain(context);
                return true;
            }
        }
        CrashlyticsUtils.setDomainKey();
        return false;
    }

    /**
     * Returns 0 when no timestamp was stored or after a reset cleared the file.
     */
    public static long getFirstLoginTimestamp(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
        return sp.getLong(KEY_FIRST_LOGIN_TIMESTAMP, 0L);
    }
    /**
     * Reset the domain stored for authentication
     *
     * @param context the context.
     */
    private static void resetDomain(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
        // clear() removes every key in the file, including the version marker, so the next reset
        // call sees a mismatch again.
        sp.edit().clear().apply();
        Logger.i("DOMAIN has been cleared.");
        DOMAIN = null;
    }
}
