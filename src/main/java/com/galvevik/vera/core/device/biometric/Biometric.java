/*
 * Checks whether biometric authentication can be used, shows a biometric prompt whose outcome
 * reaches the caller through BiometricPromptCallBack, and keeps login credentials in private
 * SharedPreferences as JSON encrypted with an AES/CBC/PKCS7 key from the Android Keystore. On
 * save, Credentials.toJson builds the JSON, createKey generates a key under a fixed alias, and the
 * Base64 ciphertext and IV are written to preferences. On read, getCredentials calls
 * getUserCredentials, which fetches the key by the same alias, decrypts with the stored IV, and
 * Gson turns the text back into Credentials. Saving, reading and prompting all return early unless
 * isActivatedOnDevice is true, which is never the case below API 23.
 */
package com.galvevik.vera.core.device.biometric;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Biometric {

    /**
     * Provider name used both to generate the key in createKey and to load it in
     * getUserCredentials.
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * Keystore alias of the AES key; createKey and getUserCredentials must use the same alias, or
     * decryption finds no key.
     */
    private static final String SECURE_PREFERENCES_KEY = "spk";
    /**
     * Preference key for the Base64 ciphertext; hasCredentials tests only this entry.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_IV = "iv";
    /**
     * Used to turn the JSON into bytes before encryption and back after decryption; both sides
     * must use the same charset.
     */
    private static final String CHARSET_NAME = "UTF-8";
    /**
     * Name of the private preferences file; deleteUserCredentials clears every entry in it.
     */
    private static final String CRED_STORE = "prefsKey";
    private static final int AUTHENTICATION_DURATION_SECONDS = 30;
    /**
     * Every value is quoted and escaped by toJson, so Gson reads back the same text, e.g. login u1
     * and password abc give {"login":"u1", "password": "abc"}.
     */
    private static final String jsonTemplateCredentials2Params = "{\"login\":%1$s, \"password\": %2$s}";
    /**
     * Chosen by toJson only when phoneNumber is non-null, so the phoneNumber key is left out
     * rather than written as null.
     */
    private static final String jsonTemplateCredentials3Params = "{\"login\":%1$s, \"password\": %2$s, \"phoneNumber\": %3$s}";

    /**
     * Value holder that also serves as Gson's target in getCredentials; Gson fills the fields by
     * matching the JSON keys login, password and phoneNumber.
     */
    public static class Credentials {
        public final String login, password, phoneNumber;

        public Credentials(String login, String password, String phoneNumber) {
            this.login = login;
            this.password = password;
            this.phoneNumber = phoneNumber;
        }

        /**
         * Each value goes through Gson.toJson, which quotes and escapes it, so a login of a"b is
         * written as "a\"b", and a null login or password becomes the bare literal null.
         */
        public String toJson() {
            if (phoneNumber == null) {
                return String.format(jsonTemplateCredentials2Params, new Gson().toJson(login), new Gson().toJson(password));
            } else {
                return String.format(jsonTemplateCredentials3Params, new Gson().toJson(login), new Gson().toJson(password), new Gson().toJson(phoneNumber));
            }
        }
    }


    @SuppressLint("MissingPermission")
    public static boolean isActivatedOnDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Logger.in("" + (BiometricManager.from(App.getAppContext()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) + " " + BiometricManager.from(App.getAppContext()).canAuthenticate());
        return (BiometricManager.from(App.getAppContext()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS);
    }

    @SuppressLint("MissingPermission")
    public static boolean isHardwareSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        Logger.in("" + (BiometricManager.from(App.getAppContext()).canAuthenticate()!= BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE));
        return (BiometricManager.from(App.getAppContext()).canAuthenticate()!= BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
    }

    /**
     * Both methods are called on the main thread, through the executor passed to BiometricPrompt.
     */
    public interface BiometricPromptCallBack {
        void onError();

        void onSuccess();
    }

    /**
     * When biometrics are not activated, this returns without calling either callback method, so
     * the caller gets no result at all. The context is cast to FragmentActivity below, so any
     * other kind of Context throws ClassCastException.
     */
    public static void authenticateBiometrics(Context context, final BiometricPromptCallBack callback) {
        if (!isActivatedOnDevice()) {
            Logger.w("Not enabled.");
            return;
        }
        @NonNull Executor mainExecutor = ContextCompat.getMainExecutor(context);

        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.w("Biometric error: " + errorCode + "-" + errString);
                callback.onError();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                callback.onSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Logger.w("Biometric not recognised, prompt still open.");
            }
        };

        // The title resource is a format string that receives the application name.
        String title = String.format(context.getResources().getString(R.string.biometric_title), context.getResources().getString(R.string.application_name));

        // A negative button text is mandatory when device credentials are not allowed; build()
        // throws without it.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setConfirmationRequired(false)
                .setTitle(title)
                .setNegativeButtonText(context.getResources().getString(R.string.biometric_use_classic_login))
                .build();

        BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) context, mainExecutor, authenticationCallback);
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Only checks that ciphertext is stored; it does not check that the key still exists or that
     * the data decrypts.
     */
    public static boolean hasCredentials() {
        SharedPreferences sharedPreferences = App.getAppContext().getSharedPreferences(CRED_STORE, Context.MODE_PRIVATE);
        return sharedPreferences.contains(KEY_DATA);
    }

    /**
     * Returns null when biometrics are not activated, when decryption yields empty text, or when
     * any exception is raised while reading, decrypting or parsing; the exception is logged, not
     * rethrown.
     */
    public static Credentials getCredentials() {

        try {
            String json = getUserCredentials();
            Logger.d("get Credentials");
            if (!TextUtils.isEmpty(json)) {
                return (new Gson()).fromJson(json, Credentials.class);
            }
        } catch (Exception e) {
            Logger.w("Unexepted error biometrics get credentials " + e.getMessage());
        }
        return null;
    }


    /**
     * Returns null below API 23 or when biometrics are not activated; otherwise it generates an
     * AES key inside the keystore under the fixed alias. The block mode and padding set here must
     * match the transformation used in saveUserCredentials and getUserCredentials. Generation
     * errors are rethrown unchecked.
     */
    private static SecretKey createKey() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        if (!isActivatedOnDevice()) {
            return null;
        }

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(SECURE_PREFERENCES_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setUserAuthenticationValidityDurationSeconds(AUTHENTICATION_DURATION_SECONDS)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to create a symmetric key", e);
        }
    }

    /**
     * Removes both the ciphertext and the IV, but leaves the keystore key in place.
     */
    public static void deleteUserCredentials() {
        SharedPreferences sharedPreferences = App.getAppContext().getSharedPreferences(CRED_STORE, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Does nothing when biometrics are not activated; any failure after that is logged and nothing
     * is written to preferences.
     */
    public static void saveUserCredentials(Credentials credentials) {
        if (!isActivatedOnDevice()) {
            Logger.d("Hardware not supported. Do not save.");
            return;
        }

        String json = credentials.toJson();
        Logger.d("Save credentials");
        try {
            // A key is generated under the same alias on every save, so the stored data matches
            // the key from the latest save.
            SecretKey secretKey = createKey();

            Cipher inCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            inCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // No IV is passed to init, so the cipher picks a random one; CBC decryption needs
            // exactly these bytes, which is why they are stored next to the data.
            byte[] iv = inCipher.getIV();
            byte[] encryption = inCipher.doFinal(json.getBytes(CHARSET_NAME));

            String encryptedData = Base64.encodeToString(encryption, Base64.DEFAULT);

            SharedPreferences sharedPreferences = App.getAppContext().getSharedPreferences(CRED_STORE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_DATA, encryptedData);
            editor.putString(KEY_IV, Base64.encodeToString(iv, Base64.DEFAULT));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so hasCredentials sees the new entry right away.
            editor.apply();

        } catch (Exception e) {
            Logger.w("Error: " + e.getMessage());
        }
    }

    /**
     * Reverses saveUserCredentials: decodes the stored ciphertext and IV, looks up the key by
     * alias and decrypts. It returns null only when biometrics are not activated; every other
     * failure is thrown to getCredentials.
     */
    private static String getUserCredentials() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, NoSuchPaddingException,
            UnrecoverableKeyException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        if (!isActivatedOnDevice()) {
            Logger.d("Hardware not supported. Do not retrieve.");
            return null;
        }

        SharedPreferences sharedPreferences = App.getAppContext().getSharedPreferences(CRED_STORE, Context.MODE_PRIVATE);

        String encryptedData = sharedPreferences.getString(KEY_DATA, null);

        byte[] iv = Base64.decode(sharedPreferences.getString(KEY_IV, null), Base64.DEFAULT);

        byte[] encryption = Base64.decode(encryptedData, Base64.DEFAULT);

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
        keyStore.load(null);

        // Keystore entries have no password, so null is passed.
        SecretKey secretKey = (SecretKey) keyStore.getKey(SECURE_PREFERENCES_KEY, null);

        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] decrypted = cipher.doFinal(encryption);

        return new String(decrypted, CHARSET_NAME);
    }

}
