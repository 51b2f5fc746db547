/*
 * Keeps a persisted "update available" flag and turns it into an update popup shown at most once
 * per seven days. A background job (onHandleWork) parses a login-response JSON with Gson and
 * either sets the flag or wipes the AppUpdateStorage preferences. The UI later calls displayUpdate
 * with an Activity, which reads the same preferences, checks the user's call state and shows a
 * dialog. The dialog sits in a static field shared by displayUpdate, its button listeners and
 * dismissUpdate, and each button stores the display time before dismissing.
 */
package com.galvevik.vera.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.SafeJobIntentService;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

public class AppUpdateService extends SafeJobIntentService {

   /**************************** STATIC ***************************/
   private static final int JOB_ID = 1010;
   /**
    * onHandleWork only checks that this key is present and never reads its value; the JSON itself
    * travels under INTENT_EXTR_PARAM_JSON_FILE.
    */
   public static final String INTENT_EXTRA_ACTION_REFRESH_SETTING = "updatestorage";
   public static final String INTENT_EXTR_PARAM_JSON_FILE = "json";
   /**
    * 604800000 ms, that is seven days, added to the stored last-display time to decide when the
    * popup may show again.
    */
   private static final long DELAY_NEXT_DISPLAY = 604800000L;

   private static final String APP_UPDATE_STORAGE = "AppUpdateStorage";
   private static final String APP_UPDATE_KEY = "appUpdate";
   private static final String APP_UPDATE_LAST_DISPLAY = "appTm";
   /**
    * Static so the button listeners and dismissUpdate reach the same dialog; it holds the
    * Activity-bound dialog until dismissUpdate sets it back to null.
    */
   private static AlertDialog alertDialog;

   public static void enqueueWork(Context context, Intent intent) {
      Logger.in();
      AppUpdateService.enqueueWork(context, AppUpdateService.class, JOB_ID, intent);
   }

   public static void dismissUpdate() {
      if (alertDialog != null) {
         alertDialog.dismiss();
      }
      alertDialog = null;
   }

   public static boolean displayUpdate(final Activity activity) {
      final SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(APP_UPDATE_STORAGE, MODE_PRIVATE);
      // Both conditions must hold: the flag set by onHandleWork, and more than seven days since
      // the last button press. With no stored timestamp the default 0 makes the second part true,
      // so a freshly set flag shows at once; after a press at time T, calls before T plus
      // 604800000 ms return false.
      boolean shouldDisplay = sp.getBoolean(APP_UPDATE_KEY, false) && System.currentTimeMillis() > sp.getLong(APP_UPDATE_LAST_DISPLAY, 0L) + DELAY_NEXT_DISPLAY;
      Logger.d("Should display ? notifyForUpdate "
               + sp.getBoolean(APP_UPDATE_KEY, false) + " timestamp last execution "
               + sp.getLong(APP_UPDATE_LAST_DISPLAY, 0L)
               + " result " + shouldDisplay);

      if (!shouldDisplay) {
         return false;
      }

      final UserProfile userProfile = UserProfile.getCurrent();
      if (userProfile == null || userProfile.extension == null) {
         Logger.d("UserProfile not existing or calls ongoing . discard.");
         return false;
      }

      // Calling equalsIgnoreCase on the literal tolerates a null telephonicState; any state other
      // than busy or ringing, null included, lets the popup through.
      if ("busy".equalsIgnoreCase(userProfile.extension.telephonicState)
               || "ringing".equalsIgnoreCase(userProfile.extension.telephonicState)) {
         Logger.d("Call ongoing. discard");
         return false;
      }

      try {
         final AlertDialog.Builder builder;
         builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                  .setMessage(R.string.app_update_notification_text).setIcon(R.drawable.popup_icon_error)
                  .setTitle(R.string.error_level_info);
         builder.setPositiveButton(R.string.app_update_notification_button_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
               Logger.i("Popup please update app has been clicked OK. timestamp last display update.");
               // The timestamp is written before the store is opened, so the seven-day delay
               // starts even if starting the activity fails.
               sp.edit().putLong(APP_UPDATE_LAST_DISPLAY, System.currentTimeMillis()).apply();
               try {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  intent.setData(Uri.parse("market://details?id=com.example.phoneapp"));
                  activity.getApplicationContext().startActivity(intent);
               } catch (Exception e) {
                  Logger.e("Error trying to display update app - market. " + e.getMessage());
                  ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
               }
               dismissUpdate();
            }
         });
         builder.setNegativeButton(R.string.app_update_notification_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
               Logger.i("Popup please update app has been clicked Cancel. timestamp last display update.");
               sp.edit().putLong(APP_UPDATE_LAST_DISPLAY, System.currentTimeMillis()).apply();
               dismissUpdate();
            }
         });
         alertDialog = builder.create();
         // Back or an outside touch closes the dialog without running either listener, so no
         // timestamp is written and the next displayUpdate call may show it again.
         alertDialog.setCancelable(true);
         alertDialog.show();
      } catch (final Throwable e) {
         Logger.w("Unexpected error " + e.getMessage());
         dismissUpdate();
      }
      return true;

   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Logger.d("AppUpdateService destroyed");
   }


   /******************** Remote structures definitions  **********************/
   static class MobilePreferences {
      public boolean notifyForUpdate = false;
   }

   static class LoginResponse {
      MobilePreferences mobilePreferences = new MobilePreferences();

      @Override
      public String toString() {
         return super.toString().concat(" mobilePrefernces.notifyForUpdate? " + mobilePreferences.notifyForUpdate);
      }
   }

   /****************** Business methods **********************/
   @Override
   protected void onHandleWork(final Intent intent) {
      Logger.in();
      final LoginResponse loginResponse;
      // A null intent, missing extras, a missing refresh key or an empty JSON string all return
      // without touching the stored flag.
      if (intent == null || intent.getExtras() == null) {
         return;
      }

      final Bundle extras = intent.getExtras();
      if (!extras.containsKey(INTENT_EXTRA_ACTION_REFRESH_SETTING)) {
         return;
      }
      final String json = extras.getString(INTENT_EXTR_PARAM_JSON_FILE, null);
      if (TextUtils.isEmpty(json)) {
         return;
      }
      try {
         Gson gson = new Gson();
         // Gson builds LoginResponse through its no-argument constructor, so JSON without a
         // mobilePreferences object leaves notifyForUpdate false and the storage is cleared below.
         loginResponse = gson.fromJson(json, LoginResponse.class);
         if (loginResponse == null) {
            Logger.w("Unexpected. login response parsing return null ! Discard.");
            return;
         }
      } catch (final Exception e) {
         Logger.w("Unexpected error parsing login response." + e.getMessage());
         return;
      }

      // Only the flag is written and the last-display time is kept, so a repeated true response
      // does not restart the seven-day wait.
      if (loginResponse.mobilePreferences.notifyForUpdate) {
         getSharedPreferences(APP_UPDATE_STORAGE, MODE_PRIVATE).edit().putBoolean(APP_UPDATE_KEY, true).apply();
      } else {
         // Clearing the whole file also removes the last-display timestamp, so when the flag is
         // later turned back on the popup can appear immediately.
         getSharedPreferences(APP_UPDATE_STORAGE, MODE_PRIVATE).edit().clear().apply();
      }
   }


}
