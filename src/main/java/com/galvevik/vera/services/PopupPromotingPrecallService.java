/*
 * Decides in a background job whether to suggest setting up the precall service, and shows that
 * suggestion as a dialog from an Activity. compute, run from onHandleWork, stores its answer in
 * the static needToDisplay flag. display reads that flag, checks the call state and shows the
 * dialog, then setDisplayDate records the time and clears the flag. The flag lives only in memory,
 * so after a process restart nothing is shown until the job has run again.
 */
package com.galvevik.vera.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.SafeJobIntentService;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;

public class PopupPromotingPrecallService extends SafeJobIntentService {
   /**************************** STATIC ***************************/
   private static final int JOB_ID = 1012;
   private static final long DAY_MILLS = 86400000L;
   private static final long DELAY_NEXT_DISPLAY = DAY_MILLS * 180; //180 days delay before displaying the popup again


   /**
    * Written by compute on the job's worker thread and by setDisplayDate, and read by display on
    * the caller's thread; it starts false in each new process.
    */
   private static boolean needToDisplay = false;

   private static AlertDialog alertDialog;

   public static void enqueueWork(Context context, Intent intent) {
      Logger.in();
      PopupPromotingPrecallService.enqueueWork(context, PopupPromotingPrecallService.class, JOB_ID, intent);
   }

   static void dismissUpdate() {
      if (alertDialog != null) {
         alertDialog.dismiss();
      }
      alertDialog = null;
   }

   private static void setNeedToDisplay(final boolean need) {
      PopupPromotingPrecallService.needToDisplay = need;
      Logger.d("Need to display popup setup precall service " + need);
   }

   public static boolean display(final Activity activity) {
      if (!needToDisplay) {
         return false;
      }

      final UserProfile userProfile = UserProfile.getCurrent();
      if (userProfile == null || userProfile.extension == null) {
         Logger.d("UserProfile not retrieved. discard.");
         return false;
      }

      if ("busy".equalsIgnoreCase(userProfile.extension.telephonicState)
               || "ringing".equalsIgnoreCase(userProfile.extension.telephonicState)) {
         Logger.d("Call ongoing. discard");
         return false;
      }

      try {
         final AlertDialog.Builder builder;
         builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                  .setMessage(String.format(App.getAppContext().getResources().getString(R.string.main_popup_setup_precallservice_text),
                  App.getAppContext().getResources().getString(R.string.application_name)))
                  .setIcon(R.drawable.popup_icon_info)
                  .setTitle(R.string.error_level_info);
         builder.setPositiveButton(R.string.main_popup_setup_precallservice_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
               PopupPromotingPrecallService.dismissUpdate();
               FirebaseHandler.logAnalytics(App.getAppContext(), "gsm_precall_service_promoting_positive");
               NavigateTo.settingsFeatureActivity(activity);
            }
         });

         builder.setNegativeButton(R.string.main_popup_setup_precallservice_negative_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
               FirebaseHandler.logAnalytics(App.getAppContext(), "gsm_precall_service_promoting_negative");
               PopupPromotingPrecallService.dismissUpdate();
            }
         });
         // The dialog is created and the date recorded only while the Activity is alive, so a
         // finishing Activity leaves needToDisplay true for a later call.
         if (activity != null && !activity.isFinishing()) {
            alertDialog = builder.create();
            alertDialog.setCancelable(true);
            alertDialog.show();
            setDisplayDate();
         }
      } catch (final Exception e) {
         Logger.w("Unexpected error " + e.getMessage());
         dismissUpdate();
      }
      return true;

   }

   private static void setDisplayDate() {
      Settings.setPromotingPrecallServiceLastDisplay(App.getAppContext());
      setNeedToDisplay(false);
   }

   private static void compute(final Context context) {
      // An already configured precall service ends the check before any date is read.
      final boolean precallServiceSetup = Settings.isPreCallServiceHasBeenSet(App.getAppContext());

      if (precallServiceSetup) {
         setNeedToDisplay(false);
         return;
      }

      final UserProfile userProfile = UserProfile.getCurrent();
      // A null profile skips this branch and goes on to the date checks; only a loaded profile
      // with GSM disallowed switches the service off.
      if (userProfile != null && !userProfile.isGSMAllowed) {
         //GSM not allowed: deactivate precall service and don't display popup.
         Settings.setPreCallService(App.getAppContext(), false);
         setNeedToDisplay(false);
         return;
      }

      final long tm = Domain.getFirstLoginTimestamp(App.getAppContext());
      int ndays = 0;
      if (tm > 0L) {
         // Counts whole days since first login, truncated: 3.5 days gives 3. A zero or negative
         // timestamp leaves ndays at 0, which blocks the popup below.
         ndays = (int) ((System.currentTimeMillis() - tm) / DAY_MILLS);
      }

      final long lastdisplay = Settings.getPromotingPreCallServiceLastDisplay(context);

      Logger.d("Need to display popup installed in days "
               + ndays + " current time " + System.currentTimeMillis()
               + " last display " + lastdisplay + " delay" + DELAY_NEXT_DISPLAY);

      // Needs at least three full days since first login and more than 180 days since the last
      // display; for example, 2.9 days since first login gives ndays 2 and keeps the flag false.
      setNeedToDisplay(ndays > 2 && System.currentTimeMillis() > lastdisplay + DELAY_NEXT_DISPLAY);
   }

   /****************** Business methods **********************/

   @Override
   protected void onHandleWork(final Intent intent) {
      // The extras must be non-null but are not read; compute receives this service as its
      // Context.
      if (intent == null || intent.getExtras() == null) {
         return;
      }
      Logger.in();
      PopupPromotingPrecallService.compute(this);
   }


}
