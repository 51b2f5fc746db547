/*
 * Keeps the app's login session and softphone settings in two private SharedPreferences files,
 * with one in-memory copy of each held in static fields shared by every Credentials instance.
 * getSessionCredentials loads the session lazily, and saveSessionCredentials replaces the cached
 * copy and writes it back. Softphone settings arrive as JSON in saveSoftphoneCredentials, are
 * parsed with Gson, stored field by field and cached. getSoftphoneCredentials reloads them from
 * storage only when the file carries the ready marker. resetCredentials wipes both files and
 * caches, and publishState posts an empty State event so listeners know to re-read.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * Session and softphone credentials, saved in the shared preferences "credential-storage"
 * and "credential-softphone".
 */
public class Credentials {

    /**
     * Result codes for the session's additionalErrorCode; SERVER_OFFLINE equals the -100 that
     * isLogged still accepts alongside -1.
     */
    public static final int ERROR_LOGIN_SERVER_NOT_STARTED = 50300;
    public static final int SERVER_OFFLINE = -100;
    public static final int ERROR_IMSI_NO_MATCH = 40103;
    public static final int ERROR_PLNM_NO_MATCH = 40104;
    public static final int ERROR_NOT_ALLOWED_TO_USE = 40105;
    public static final int ERROR_LOCKED_ACCOUNT = 40106;
    public static final int ERROR_LOGIN_NO_DATA_NETWORK = 50301;
    public static final int ERROR_LOGIN_NOT_AUTHORIZED = 40102;
    public static final int ERROR_LOGIN_MISMATCH_TOKEN = 40300;
    public static final int ERROR_LOGIN_SSL_CERTIFICATE_MISMATCH = 49500;
    /**
     * The hex literal is Integer.MIN_VALUE, the -2147483648 named in the additionalErrorCode
     * comment.
     */
    public static final int ERROR_LOGIN_TIMEOUT = 0x80000000;
    public static final int ERROR_UPGRADE_APPLICATION = 40900;



    /**
     * Names of the two private preference files: the session KEY_ values below go in the first,
     * the SoftphoneCredentials S_ keys in the second.
     */
    private static final String KEY_STORAGE_FILE_CREDENTIALS = "credential-storage";
    private static final String KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE = "credential-softphone";

    private static final String KEY_TIMESTAMP_CREDENTIALS = "tokenTimestamp";
    private static final String KEY_APPTOKEN = "applicationToken";
    private static final String KEY_REFRESHTOKEN = "refreshToken";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_2STEPS_COOKIE = "twostep";

    /**
     * Process-wide caches: being static, every Credentials instance reads and writes these same
     * two objects. A null softphone cache means nothing valid has been loaded or saved yet.
     */
    private static SessionCredentials sessionCredentials = null;
    private static SoftphoneCredentials softphoneCredentials = null;


    /**
     * Clears both files and both caches. apply() updates the in-memory preferences at once, so the
     * SessionCredentials built right after reads the emptied file and gets a null token, refresh
     * token and cookie with timestamp -1. The softphone cache stays null, so the next
     * getSoftphoneCredentials retries from storage and finds no ready marker.
     */
    public void resetCredentials(Context context) {
        Context ctx = context.getApplicationContext();
        // reset
        ctx.getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE).edit().clear()
                .apply();
        ctx.getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE, Context.MODE_PRIVATE).edit()
                .clear().apply();

        sessionCredentials =
                new SessionCredentials(ctx.getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE));
        softphoneCredentials = null;
    }

    /**
     * Retrieve the session credentials, loading them from storage if needed.
     *
     * @param context A Context.
     * @return The saved client credentials.
     */
    public SessionCredentials getSessionCredentials(Context context) {
        // Loaded once per process; later calls return the same object, so setters on it are seen
        // by every caller but reach disk only through saveSessionCredentials.
        if (sessionCredentials == null) {
            sessionCredentials = new SessionCredentials(
                    context.getApplicationContext().getSharedPreferences(
                            KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE));
        }
        return sessionCredentials;
    }

    /**
     * Save the credentials state
     *
     * @param context A Context.
     */
    public void saveSessionCredentials(Context context,
                                       SessionCredentials sessionCredentials) {
        // The cache is replaced before the write, so getSessionCredentials returns this object
        // right away even though apply() writes the file in the background.
        this.sessionCredentials = sessionCredentials;
        sessionCredentials.save(context.getApplicationContext()
                .getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE));
    }

    /**
     * Retrieve the saved softphone credentials.
     *
     * @param context A Context.
     */
    public SoftphoneCredentials getSoftphoneCredentials(Context context) {
        // While the cache is null each call re-reads storage; init fails when the ready marker is
        // missing, and the method then returns null, so callers must handle null.
        if (softphoneCredentials == null) {
            SoftphoneCredentials softphoneCredentials = new SoftphoneCredentials();
            if (softphoneCredentials.init(context.getApplicationContext()
                    .getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE, Context.MODE_PRIVATE)))
                // assign only if read successfully
                this.softphoneCredentials = softphoneCredentials;
        }
        return Credentials.softphoneCredentials;
    }

    /**
     * Post the credentials state on the event bus.
     */
    public void publishState() {
        // State carries no data; subscribers re-read the credentials through the getters.
        EventBus.getDefault().post(new State());
    }

    /**
     * Save the softphone credentials given as json.
     *
     * @param context Application context.
     * @param json    Credentials json object.
     */
    public void saveSoftphoneCredentials(Context context, String json) {
        // reset
        context.getApplicationContext()
                .getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE, Context.MODE_PRIVATE)
                .edit().clear().apply();

        // The file is cleared before parsing, so on any failure below storage holds nothing and
        // getSoftphoneCredentials later returns null instead of stale values.
        SoftphoneCredentials softPhoneCredentials;
        try {
            // Gson matches JSON keys to the public field names as spelled, e.g. serverAddress or
            // E2EE_registerId; unknown keys are ignored and missing ones keep the field defaults.
            softPhoneCredentials = new Gson().fromJson(json, SoftphoneCredentials.class);
        } catch (Exception e) {
            // A parse error clears both the local result and the shared cache; control then
            // reaches the else branch below.
            Logger.w("Cannot parse softphone credentials." + Arrays.toString(e.getStackTrace()));
            softphoneCredentials = null;
            softPhoneCredentials = null;
        }

        // serverAddress is the only required field: e.g. {"proxyAddress":"p"} parses but is
        // rejected, leaving both file and cache empty.
        if (softPhoneCredentials != null && softPhoneCredentials.serverAddress != null) {
            // save also sets ready to true and writes the S_READY marker that
            // getSoftphoneCredentials looks for on the next load.
            softPhoneCredentials.save(context.getApplicationContext()
                    .getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS_SOFTPHONE, Context.MODE_PRIVATE));
            // assign
            softphoneCredentials = softPhoneCredentials;
            // toString leaves out devicePassword and the E2EE fields, so this log line carries
            // neither.
            Logger.i("softphoneCredentials saved :" + softphoneCredentials);
        } else {
            Logger.w("Cannot create softphone credentials server address is null.");
            softphoneCredentials = null;
        }
    }

    /**
     * Empty event type posted by publishState; as a non-static inner class it is created through a
     * Credentials instance.
     */
    public class State {
        State() {
        }
    }

    /**
     * Softphone settings, filled either by Gson from server JSON or by init from the preference
     * file, and written back by save under the S_ keys.
     */
    public static class SoftphoneCredentials implements Serializable {
        private static final String S_SERVER_ADDRESS = "S_SERVER_ADDRESS";
        private static final String S_ABSTRACT_TERMINAL_ID = "S_ABSTRACT_TERMINAL_ID";
        private static final String S_PROXY_ADDRESS = "S_PROXY_ADDRESS";
        private static final String S_COMMUNITY = "S_COMMUNITY";
        private static final String S_REGISTER_ID = "S_REGISTER_ID";
        /**
         * The stored key text differs from the constant name; saved data is found by the string
         * value, so changing it leaves already saved passwords unreadable.
         */
        private static final String S_DEVICE_KEYMDP = "S_DEVICE_PWD";
        private static final String S_SRTP_ACTIVATED = "S_SRTP_ACTIVATED";
        private static final String S_TLS_ACTIVATED = "S_TLS_ACTIVATED";
        private static final String S_E2_EE_REGISTER_ID = "S_E2_EE_REGISTER_ID";
        private static final String S_E2_EE_PROXY_ADDRESS = "S_E2_EE_PROXY_ADDRESS";
        private static final String S_E2_EE_ABSTRACT_TERMINAL_ID = "S_E2_EE_ABSTRACT_TERMINAL_ID";
        private static final String S_E2_EE_DEVICE_KEYMDP = "S_E2_EE_DEVICE_PWD";
        private static final String S_E2_EE_TLS_ACTIVATED = "S_E2_EE_TLS_ACTIVATED";
        private static final String S_E2_EE_SRTP_ACTIVATED = "S_E2_EE_SRTP_ACTIVATED";
        private static final String S_CODECS_TO_ACTIVATE = "S_CODECS_TO_ACTIVATE";

        /**
         * The presence of this key, not its value, is what init takes as proof of a complete save.
         */
        private static final String S_READY = "S_READY";

        /**
         * Address of the remote server.
         */
        public String serverAddress = null;
        public String abstractTerminalID = null;
        public String proxyAddress = null;
        public String community = null;
        public String registerId = null;
        public String devicePassword = null;

        public boolean srtpActivated = false;
        public boolean tlsActivated = false;

        // E2EE
        public String E2EE_registerId = null;
        public String E2EE_proxyAddress = null;
        public String E2EE_abstractTerminalID = null;
        public String E2EE_devicePassword = null;

        public boolean E2EE_tlsActivated = false;
        public boolean E2EE_srtpActivated = false;

        /**
         * Kept and stored as a single string exactly as received.
         */
        public String serverCodecsEnabled = null;

        /**
         * Set once the credentials have been saved or loaded from storage.
         */
        public boolean ready = false;

        /**
         * Starts with Object's class-and-hash text, then lists the endpoint, flag and codec
         * fields.
         */
        @Override
        public String toString() {
            return super.toString()
                    .concat(" serverAddress: " + serverAddress)
                    .concat(" abstractTerminalID : " + abstractTerminalID)
                    .concat(" proxyAddress : " + proxyAddress)
                    .concat(" community : " + community)
                    .concat(" registerId : " + registerId)
                    .concat(" srtpActivated : " + srtpActivated)
                    .concat(" tlsActivated : " + tlsActivated)
                    .concat(" serverCodecsEnabled : " + serverCodecsEnabled);
        }

        /**
         * Writes every field plus S_READY in one editor, so apply() commits them together; it
         * always returns true and marks this object ready.
         */
        private boolean save(SharedPreferences sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(S_SERVER_ADDRESS, serverAddress);
            editor.putString(S_ABSTRACT_TERMINAL_ID, abstractTerminalID);
            editor.putString(S_PROXY_ADDRESS, proxyAddress);
            editor.putString(S_COMMUNITY, community);
            editor.putString(S_REGISTER_ID, registerId);
            editor.putString(S_DEVICE_KEYMDP, devicePassword);
            editor.putBoolean(S_SRTP_ACTIVATED, srtpActivated);
            editor.putBoolean(S_TLS_ACTIVATED, tlsActivated);
            editor.putString(S_E2_EE_REGISTER_ID, E2EE_registerId);
            editor.putString(S_E2_EE_PROXY_ADDRESS, E2EE_proxyAddress);
            editor.putString(S_E2_EE_ABSTRACT_TERMINAL_ID, E2EE_abstractTerminalID);
            editor.putString(S_E2_EE_DEVICE_KEYMDP, E2EE_devicePassword);
            editor.putBoolean(S_E2_EE_TLS_ACTIVATED, E2EE_tlsActivated);
            editor.putBoolean(S_E2_EE_SRTP_ACTIVATED, E2EE_srtpActivated);
            editor.putString(S_CODECS_TO_ACTIVATE, serverCodecsEnabled);
            editor.putBoolean(S_READY, true);

            editor.apply();
            ready = true;
            return true;
        }

        /**
         * Returns false and leaves every field untouched when S_READY is absent, e.g. after a
         * clear; otherwise copies each stored value, using null or false for any key not found.
         */
        private boolean init(SharedPreferences sharedPreferences) {
            // This local shadows the field of the same name; the field itself is set through
            // this.ready at the end.
            boolean ready = sharedPreferences.contains(S_READY);
            if (!ready)
                return false;
            serverAddress = sharedPreferences.getString(S_SERVER_ADDRESS, null);
            abstractTerminalID = sharedPreferences.getString(S_ABSTRACT_TERMINAL_ID, null);
            proxyAddress = sharedPreferences.getString(S_PROXY_ADDRESS, null);
            community = sharedPreferences.getString(S_COMMUNITY, null);
            registerId = sharedPreferences.getString(S_REGISTER_ID, null);
            devicePassword = sharedPreferences.getString(S_DEVICE_KEYMDP, null);

            srtpActivated = sharedPreferences.getBoolean(S_SRTP_ACTIVATED, false);
            tlsActivated = sharedPreferences.getBoolean(S_TLS_ACTIVATED, false);

            E2EE_registerId = sharedPreferences.getString(S_E2_EE_REGISTER_ID, null);
            E2EE_proxyAddress = sharedPreferences.getString(S_E2_EE_PROXY_ADDRESS, null);
            E2EE_abstractTerminalID = sharedPreferences.getString(S_E2_EE_ABSTRACT_TERMINAL_ID, null);
            E2EE_devicePassword = sharedPreferences.getString(S_E2_EE_DEVICE_KEYMDP, null);
            E2EE_tlsActivated = sharedPreferences.getBoolean(S_E2_EE_TLS_ACTIVATED, false);
            E2EE_srtpActivated = sharedPreferences.getBoolean(S_E2_EE_SRTP_ACTIVATED, false);
            serverCodecsEnabled = sharedPreferences.getString(S_CODECS_TO_ACTIVATE, null);
            this.ready = true;
            return true;
        }
    }

    /**
     * Login session state. Only the token, refresh token, cookie and token timestamp are
     * persisted; every other field lives only in memory and returns to its default whenever the
     * object is rebuilt from storage.
     */
    public class SessionCredentials {
        /**
         * This default is overwritten by the constructor, which stores null when no token was
         * saved.
         */
        String applicationToken = "mobileApi";
        String refreshToken = null;
        long timestampToken = 0;
        String cookie = null;
        boolean twoSteps = false;
        /**
         * Stays "other" until setMechanism2stepAuth changes it, and is not persisted.
         */
        String mechanism2stepAuth = "other";
        String ussdPattern = null;
        String ussdToken = null;

        /**
         * -1 when there is no error.
         * 50300 : server not started.
         * -2147483648 : code to indicate login timeout.
         */
        int additionalErrorCode = -1;
        /**
         * Read and written through synchronized accessors; save also sets it back to false.
         */
        boolean whiteLoginPending = false;
        boolean loginByUser = false;

        SessionCredentials(SharedPreferences sharedPreferences) {
            applicationToken = sharedPreferences.getString(KEY_APPTOKEN, null);
            refreshToken = sharedPreferences.getString(KEY_REFRESHTOKEN, null);
            cookie = sharedPreferences.getString(KEY_COOKIE, null);
            // -1 marks a timestamp never saved, unlike the 0 that setApplicationToken stores when
            // the token is cleared.
            timestampToken = sharedPreferences.getLong(KEY_TIMESTAMP_CREDENTIALS, -1);
        }

        /**
         * Being logged in needs a non-empty token, an error code of -1 or -100 and no pending
         * two-step check. E.g. token "abc" with code 50300 gives false; the same token with -100
         * gives true unless twoSteps is set.
         */
        public boolean isLogged() {
            boolean res = false;
            if (applicationToken != null && applicationToken.length() > 0
                    && (additionalErrorCode == -1 || additionalErrorCode == -100) && !twoSteps) {
                res = true;
            }
            if (!res) {
                Logger.i("User not logged / token OK ?" + (applicationToken != null && applicationToken.length() > 0) +
                        " additionalErrorCode : " + additionalErrorCode + " twoStpeps ? " + twoSteps);
            } else {
                Logger.d("User logged. by user ?" + loginByUser + " additionalCode " + additionalErrorCode);
            }
            return res;
        }

        public synchronized boolean isWhiteLoginPending() {
            return whiteLoginPending;
        }

        public String getApplicationToken() {
            return applicationToken;
        }

        public String getCookie() {
            return cookie;
        }

        public String getMechanism2stepAuth() {
            return mechanism2stepAuth;
        }

        public String getUssdPattern() {
            return ussdPattern;
        }

        public String getUssdToken() {
            return ussdToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public boolean isTwoStepsAuthentication() {
            return twoSteps;
        }

        public int getAdditionalErrorCode() {
            return additionalErrorCode;
        }

        public boolean isLoginByUser() {
            return loginByUser;
        }

        /**
         * Stamps the wall-clock time in milliseconds, or 0 when the token is cleared, so the
         * timestamp always belongs to the token that save writes with it.
         */
        public synchronized void setApplicationToken(String token) {
            applicationToken = token;
            timestampToken = (token != null) ? System.currentTimeMillis() : 0;
        }

        public long getTimestampToken() {
            return timestampToken;
        }

        public synchronized void setWhiteLoginPending(boolean start) {
            this.whiteLoginPending = start;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public void setCookie(String cookie) {
            // An empty cookie is stored as null, so save never writes an empty string for it.
            this.cookie = (TextUtils.isEmpty(cookie)) ? null : cookie;
        }

        public void setMechanism2stepAuth(String mechanism2stepAuth) {
            this.mechanism2stepAuth = mechanism2stepAuth;
        }

        public void setUssdPattern(String ussdPattern) {
            this.ussdPattern = ussdPattern;
        }

        public void setUssdToken(String ussdToken) {
            this.ussdToken = ussdToken;
        }

        public void setTwoStepsAuthentication(boolean twoSteps) {
            this.twoSteps = twoSteps;
        }

        public void setAdditionalErrorCode(int additionalErrorCode) {
            this.additionalErrorCode = additionalErrorCode;
        }

        public void setLoginByUser(boolean loginByUser) {
            this.loginByUser = loginByUser;
        }

        /**
         * Save the current credentials.
         */
        private void save(SharedPreferences sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_TIMESTAMP_CREDENTIALS, timestampToken);
            editor.putString(KEY_COOKIE, cookie);
            editor.putString(KEY_APPTOKEN, applicationToken);
            editor.putString(KEY_REFRESHTOKEN, refreshToken);
            editor.apply();
            whiteLoginPending = false;
        }
    }

}
