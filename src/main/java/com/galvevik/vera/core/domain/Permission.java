package com.galvevik.vera.core.domain;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

/**
 * Manage all Permissions
 */

public class Permission {

    /**
     * Request code shared by every request method below, so a result handler cannot tell the
     * groups apart by code and must read the returned permission names. ActivityCompat requires it
     * to be non-negative.
     */
    public final static int PERMISSIONS_REQUEST = 5470 ;

    // Check status ------------------------------------------------------------------------

    /**
     * Check if the permissions needed to boot the application are granted.
     * If any of them is denied, the result will be false.
     *
     * @param context Context is required
     * @return True if the permission was granted
     */
    public static boolean checkBootPermission(Context context) {
        // Below API 23 permissions are granted at install time, so there is nothing to check at
        // runtime. The same guard appears in the checks below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;


        // All three must be granted. A single denial makes the whole boot check false.
        return ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED))
                ;
    }

    /**
     * Check if the phone permissions are granted.
     * If any of them is denied, the result will be false.
     *
     * @param context Context is required
     * @return True if the permission was granted
     */
    public static boolean checkPhonePermission(Context context) {
        // Same as the boot check but without RECORD_AUDIO, so this can be true while the boot
        // check is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;


        return ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Check if the contacts permission is granted.
     *
     * @param context Context is required
     * @return True if the permission was granted
     */
    public static boolean checkContactsPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;


        return ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Check if the microphone permission is granted.
     *
     * @param context Context is required
     * @return True if the permission was granted
     */
    public static boolean checkMicrophonePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;


        return ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Check if the storage permission is granted.
     *
     * @param context Context is required
     * @return True if the permission was granted
     */
    public static boolean checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;


        return ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
    }


    /**
     *
     * @param context Non-null Context
     * @return True if permission granted OR the android version below Marshmallow
     */
    public static boolean isOverlayPermissionGranted(Context context) {
        // Below Marshmallow this returns true without querying the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return Settings.canDrawOverlays(App.getAppContext());

    }

    /**
     * Check if calendar permission has been granted
     * @param context Context
     * @return True if granted or false if denied by the user
     */
    public static boolean checkCalendarReadPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Check if calendar permission has been granted
     * @param context Context
     * @return True if granted or false if denied by the user
     */
    public static boolean checkCalendarWritePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED));
    }

    // Request -----------------------------------------------------------------------------

    /**
     * On Android 6, API 23 and up, asks the user to disable battery optimization for the app.
     * This will open the settings window for the user to disable it
     * The user will be notified first why he needs to disable it, and then guided to the settings
     *
     * @param context Context is used to request the confirmation dialogue to the user
     *                Only if this permission was not already granted
     */
    public static void requestPowerBatterySaver(final Context context) {
        Logger.in();

        // Any exception is logged and swallowed, so the caller never learns whether the prompt was
        // shown.
        try {
            //This operation only needed for Android 6+!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // No power service means no prompt and no log.
                if (powerManager == null) return;
                final String packageName = App.getAppContext().getPackageName();

                // Prompts only while the screen is interactive and the app is not yet exempted.
                // Otherwise it returns silently, matching what checkPowerBatterySaver reports.
                if (powerManager.isInteractive() && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    //The battery optimization is enabled, indicate to the user that we need to disable it

                    ErrorManager.showPopup(App.getAppContext(), R.string.permission_batterySaver_explanation, "", ErrorManager.ErrorLevel.WARNING,
                            new ErrorManager.Message.CallBack() {
                                // Runs only when the user confirms the popup.
                                @Override
                                public void callBack() {

                                    //User clicked ok, open the settings

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // startActivity can throw, for example when no
                                            // settings screen handles the intent. It is caught
                                            // here because this runs later, outside the outer try.
                                            try {
                                                // Opens the general battery optimization list, not a
                                                // prompt for this package, so the user still has to
                                                // find the app there.
                                                Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                                context.startActivity(intent);

                                            } catch (Exception e) {
                                                Logger.w("Unexpected error starting battery optiomiziation." + e.getMessage());
                                            }
                                        }
                                    }, 200);

                                }
                            });

                }
            } else {
                Logger.d("No subject to power battery saver.");
            }
        }
        catch (Exception e) {
            Logger.w("Unexpected error saving battery " + e.getMessage());
        }

    }

    /**
     * Check if the application was listed as denied battery-saving mode
     * @param context Context
     * @return TRUE OR FALSE depending if the permission is granted.
     */
    public static boolean checkPowerBatterySaver(Context context){

         try {
            //This operation only needed for Android 6+!
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A missing power service is reported as granted so callers do not block on it.
                if (powerManager == null) {
                    Logger.d("Power manager is null. Unexpected!");
                    return true;
                }
                final String packageName = App.getAppContext().getPackageName();

                // While the screen is not interactive this reports granted, which mirrors the
                // condition under which requestPowerBatterySaver prompts.
                return (!powerManager.isInteractive() || powerManager.isIgnoringBatteryOptimizations(packageName));

         }
         catch (Exception e) {
            Logger.w("Unexpected error saving battery " + e.getMessage());
        }
         // Only reached after an exception. Failure is treated as granted.
         return true;

    }


    /**
     * Request the permissions needed to start calls from the app.
     *
     * @param activity Non-null Activity Context that will receive the permission callback.
     */
    public static void requestBootPermissions(Activity activity) {
        Logger.in();
        // The outcome arrives asynchronously in the activity's permission result callback with
        // PERMISSIONS_REQUEST. Nothing is returned here.
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.RECORD_AUDIO
                }, PERMISSIONS_REQUEST);
    }

    /**
     * Request Phone permission group.
     *
     * @param activity Non-null Activity Context that will receive the permission callback.
     */
    public static void requestPhonePermissions(Activity activity) {

        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST);
    }

    /**
     * Request Contact permission group.
     *
     * @param activity Non-null Activity Context that will receive the permission callback.
     */
    public static void requestContactsPermissions(Activity activity) {

        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST);
    }

    /**
     * Request Microphone permission group.
     *
     * @param activity Non-null Activity Context that will receive the permission callback.
     */
    public static void requestMicrophonePermissions(Activity activity) {

        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST);
    }

    /**
     * Request Storage permission group.
     *
     * @param activity Non-null Activity Context that will receive the permission callback.
     */
    public static void requestStoragePermissions(Activity activity) {

        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
    }

    /**
     * Android 6.0 and up allow drawing over other apps.
     * This opens a settings-window for the user to enable it if necessary.
     *
     * @param activity Non-null
     */
    public static void requestOverlayPermissions(Activity activity) {
        // Below API 23 nothing is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The package URI opens the overlay setting for this app rather than the list of all
            // apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getApplicationContext().getPackageName()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The intent is started from the application context, not the Activity. That
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.getApplicationContext().startActivity(intent);
        }

    }

    /**
     * Request calendar read permission
     * @param activity Non-null Activity Context that will receive the permission callback.
     */
    public static void requestCalendarReadPermissions(Activity activity) {

        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_CALENDAR}, PERMISSIONS_REQUEST);
    }

    /**
     * Request calendar write permission
     * @param activity Non-null Activity Context that will receive the permission callback.
     */
    public static void requestCalendarWritePermissions(Activity activity) {

        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_CALENDAR}, PERMISSIONS_REQUEST);
    }

    /**
     * Show explanation if necessary required
     * @param activity Non-null
     * @return False if the user 'never ask again was clicked'.
     */
    public static boolean shouldShowRequestContactsPermissionRationale(Activity activity) {
        // Also false before the permission has ever been requested, not only after "never ask
        // again".
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_CONTACTS);   }

        /**
     * Show explanation if necessary required
     * @param activity Non-null
     * @return False if the user 'never ask again was clicked'.
     */
    public static boolean shouldShowRequestStoragePermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Maps a denied permission to an analytics event. The three phone-related permissions share
     * one event. Any other permission, such as calendar, stays at -1 and only gets the warning
     * log.
     */
    public static void logAnalytics(Activity activity, String permission) {
        Logger.w("Permission has been denied " + permission);
        byte code = -1 ;
        // A switch on a null String throws NullPointerException, so permission must be non-null.
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE: code = 0 ; break;
            case Manifest.permission.CALL_PHONE: code = 1 ; break;
            case Manifest.permission.RECORD_AUDIO: code = 2 ; break;
            case Manifest.permission.READ_CONTACTS: code = 3 ; break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE: code = 4 ; break;
        }

        switch (code) {
            case 0 :
            case 1 :
            case 2 :   FirebaseHandler.logAnalytics(activity, "permission_denied_phone"); break ;
            case 3 :FirebaseHandler.logAnalytics(activity, "permission_denied_contact"); break ;
            case 4 :FirebaseHandler.logAnalytics(activity, "permission_denied_storage"); break ;
        }
    }

}
