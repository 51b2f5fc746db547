/*
 * Receives Firebase Cloud Messaging pushes, routes them to the app's refresh, call and sync
 * actions, and caches the device's registration token in a static field. onMessageReceived first
 * drops pushes when there is neither a logged session nor an application token. While the
 * application is restricted it handles only a profile refresh; otherwise it switches on the data
 * "type" value and hands "L" pushes to dispatch by listener name. The token is filled by
 * onNewToken or by getToken's asynchronous request, and getTokenByBlockingFuture pairs getToken
 * with MyFuture so a caller can block up to ten seconds for it.
 */
package com.galvevik.vera.services;

import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.ApplicationRestricted;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.Groups;
import com.galvevik.vera.core.models.IncomingCallPreference;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.rest.RestKeepAlive;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;

public class VeraFirebaseMessagingService extends FirebaseMessagingService {

   /**
    * Shared between the Firebase callback threads and callers of the getters; null until
    * onNewToken or a successful getToken request sets it.
    */
   private static String firebaseToken;

   public static String getSenderId() {
      return FirebaseApp.getInstance().getOptions().getGcmSenderId();
   }

   public static String getProjectId() {
      return FirebaseApp.getInstance().getOptions().getProjectId();
   }

   public static String getCurrentToken() {
      return firebaseToken;
   }

   public static String getTokenByBlockingFuture() {
      if (firebaseToken != null) {
         return firebaseToken;
      }
      final MyFuture<String> future = new MyFuture<>();

      // The request runs on this two-thread executor; the cache is checked once more after
      // starting it in case the listener already ran, and on timeout, interruption or failure the
      // method still returns whatever is cached, possibly null.
      final ExecutorService executor = Executors.newFixedThreadPool(2);
      try {
         getToken(executor, future);
         if (firebaseToken != null) {
            return firebaseToken;
         }
         //Block until the token is received or the timeout expires
         Logger.i("Future get token block");
         // The wait ends early when getToken's listener calls done(); otherwise it ends after
         // 10000 ms.
         future.get(10000L, TimeUnit.MILLISECONDS);
         Logger.i("Future get token released. OK ? " + (firebaseToken == null));
      } catch (final Exception e) {
         Logger.w("Error on future. ", e);
      }
      return firebaseToken;
   }

   /************************** PUSH NOTIFICATION ******************************/
   private static final String MSG_MTRX = "Mtrx";
   private static final String MSG_LISTENER = "L";
   private static final String MSG_GSM_CALL = "G";

   private static final String MSG_SOFTPHONE_CALL = "S";
   private static final String MSG_SECURE_CALL = "SCS";

   private static final String MSG_RESYNCHRONIZE = "RESYNC";
   private static final String MSG_SETUP_REPORT = "REPORT";

   private static final String MSG_SYNC = "SYNC";
   private static final String MSG_KEY_TYPE = "type";
   private static final String MSG_KEY_NAME = "name";
   private static final String MSG_KEY_CALL_ID = "callID";
   private static final String MSG_KEY_THREAD_ID = "threadID";
   private static final String MSG_KEY_REPORT_ID = "reportID";
   private static final String MSG_KEY_CALL_DIRECTION = "direction";
   private static final String MSG_CALL_INCOMING = "I";
   private static final String MSG_CALL_OUTGOING = "O";
   private static final String MSG_CALL_PROMPTING = "P";
   private static final String MSG_KEY_REQUEST_FOR_INCOMING_CALL = "REQUEST_FOR_INCOMING_CALL";
   private static final String MSG_KEY_IS_ABOUT_CALLPARTIES = "isAboutParties";

   public static void initializeToken() {
      // Passes no future, so nothing waits; the one-thread executor is shut down by the listener
      // once the request completes, or at once in getToken if a token is already cached.
      getToken(Executors.newFixedThreadPool(1), null);
   }

   private static void getToken(final ExecutorService executorService, final MyFuture<String> future) {
      Logger.in();
      // With a cached token nothing is requested: any waiting future is released and the unused
      // executor is shut down.
      if (firebaseToken != null) {
         if (future != null) {
            future.done();
         }
         executorService.shutdown();
      }

      if (firebaseToken == null) {
         //Retrieve a fresh token
         FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(executorService, new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(final Task<InstanceIdResult> task) {
               if (task.isSuccessful()) {
                  final InstanceIdResult result = task.getResult();
                  if (result != null) {
                     firebaseToken = task.getResult().getToken();
                     Logger.d("Get Fresh token OK! ");
                  } else {
                     Logger.w("Result Firebase Token is null. That's unexpected! ");
                  }
                  if (future != null) {
                     future.done();
                  }
               } else {
                  final Exception excep = task.getException();
                  Logger.i("Unable to retreive FB token! " + (excep == null ? "task error. but not Exception!" : excep.getMessage()));
                  Logger.w("Exception Retrieving Firebase token. ", task.getException());
                  if (future != null) {
                     future.done();
                  }
               }
               executorService.shutdown();
            }
         });
      }
   }


   @Override
   public void onNewToken(final String token) {
      Logger.in();
      // Keeps the cache current when Firebase issues or rotates the token, so later
      // getCurrentToken calls see the new value.
      firebaseToken = token;
   }

   @SuppressWarnings("ConstantConditions")
   @Override
   public void onMessageReceived(final RemoteMessage remoteMessage) {
      boolean isTypeMtrx;
      boolean isTypeListener;
      boolean isTypeGsmCallIncoming;
      Logger.i("RCV FB Message: " + remoteMessage.getData());
      FirebaseHandler.logAnalytics(getBaseContext(), "notifications_received");

      // A push needs either a logged session or a non-empty application token; with neither,
      // nothing below runs.
      final Credentials.SessionCredentials sessionCredentials = new Credentials().getSessionCredentials(getApplicationContext());

      // Discard if the user is not logged in and has no application token
      if (!sessionCredentials.isLogged() && (sessionCredentials.getApplicationToken() == null
               || sessionCredentials.getApplicationToken().length() == 0)) {
         Logger.w("RCV FB Notification but user not logged. Discard it");
         return;
      }
      if (remoteMessage.getData() != null) {
         final String typeMessage = remoteMessage.getData().get(MSG_KEY_TYPE);
         // While restricted, only a listener push named myselfL has an effect, a forced profile
         // fetch; every other type is dropped.
         if (ApplicationRestricted.isApplicationRestricted(this)) {
            // Only the user profile refresh is handled while the application is restricted
            isTypeListener = MSG_LISTENER.equals(typeMessage);
            if (isTypeListener) {
               final String nameListener = remoteMessage.getData().get(MSG_KEY_NAME);
               if (nameListener.equals("myselfL")) {
                  UserProfile.fetch(getApplicationContext(), true);
               }
            }
            return;
         } else {
            // A null type is mapped to an empty string because switching on a null String throws
            // NullPointerException; the empty string then falls to default.
            switch (typeMessage == null ? "" : typeMessage) {
               case (MSG_GSM_CALL):
                  final String callIdGCM = remoteMessage.getData().get(MSG_KEY_CALL_ID);
                  final String direction = remoteMessage.getData().get(MSG_KEY_CALL_DIRECTION);
                  isTypeGsmCallIncoming = MSG_CALL_INCOMING.equals(direction) || MSG_CALL_PROMPTING.equals(direction);
                  if (isTypeGsmCallIncoming) {
                     FirebaseHandler.logAnalytics(getApplicationContext(), "gsm_inbound_calls");
                  }
                  PhoneControls.getInstance();
                  // The PCS_GSM_INFO event carries the call id and the incoming flag to EventBus
                  // subscribers.
                  final PhoneControls.EventControl e = new PhoneControls.EventControl("PCS_GSM_INFO", callIdGCM);
                  e.callIsIncoming = isTypeGsmCallIncoming;
                  EventBus.getDefault().post(e);
                  break;
               case (MSG_LISTENER):
                  final String nameListener = remoteMessage.getData().get(MSG_KEY_NAME);
                  dispatch(nameListener, remoteMessage.getData());
                  break;
               case (MSG_SOFTPHONE_CALL):
                  //Wake up the softphone
                  CallMaker.getInstance().receiveNotificationIncomingCall(false);
                  break;
               case (MSG_SECURE_CALL):
                  //Wake up the softphone
                  FirebaseHandler.logAnalytics(getApplicationContext(), "st4_inbound_calls");
                  CallMaker.getInstance().receiveNotificationIncomingCall(true);
                  break;
               case (MSG_RESYNCHRONIZE):
                  resynchronize();
                  break;
               case (MSG_SETUP_REPORT):
                  setupReportOnDemand(remoteMessage.getData());
                  break;
               case (MSG_SYNC):
                  // A SYNC push acts only when its name is Mtrx; any other name is logged and
                  // dropped.
                  isTypeMtrx = MSG_MTRX.equals(remoteMessage.getData().get(MSG_KEY_NAME));
                  if (isTypeMtrx) {
                     Logger.d("RCV MTRX SYNC");
                     mtrxSynchronize();
                  } else {
                     Logger.d("RCV unknown message. discard.");
                  }
                  break;
               case (MSG_KEY_REQUEST_FOR_INCOMING_CALL): //send the incoming call preference
                  IncomingCallPreference.sendPreference(getApplicationContext());
                  break;
               default:
                  Logger.w("RCV unknown message. discard.");
                  break;
            }
         }
      }
   }

   private void dispatch(final String name, final Map<String, String> data) {
      // Names are matched case-sensitively. myselfL forces a profile fetch, historyLogL refreshes
      // the profile unforced and the log forced, the contact names post EventBus marker messages,
      // and CallLines and ChatThreadDetailL read further ids from the same push data.
      switch (name) {
         case "myselfL":
            UserProfile.fetch(getApplicationContext(), true);

            break;
         case "historyLogL":
            UserProfile.fetch(getApplicationContext(), false);
            Log.fetch(getApplicationContext(), true);
            break;
         case "ContactsL":
            EventBus.getDefault().post(new ContactsUpdatedMessage());
            break;
         case "GroupsL":
            Groups.fetch(getApplicationContext(), true);
            break;
         case "ContactL":
            EventBus.getDefault().post(new ContactUpdatedMessage());
            break;
         case "CallLines": {
            PhoneControls.getInstance();
            final String callId = data.get(MSG_KEY_CALL_ID);
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
            // value gives false.
            final Boolean isAboutParties = Boolean.parseBoolean(data.get(MSG_KEY_IS_ABOUT_CALLPARTIES));
            final PhoneControls.EventControl e = new PhoneControls.EventControl("PCS_REFRESH_CALL", callId);
            e.isAboutCallParties = isAboutParties;
            EventBus.getDefault().post(e);
            break;
         }
         case "ChatThreadDetailL": {
            final String threadId = data.get(MSG_KEY_THREAD_ID);
            ChatMessages.fetchThread(getApplicationContext(), threadId, 40, 0);
            break;
         }
         default:
            Logger.d("RCV notification refresh unknow : " + name + " discard it");
            break;
      }
   }

   private void resynchronize() {
      RestKeepAlive.onIPTCResync();
   }

   private void setupReportOnDemand(final Map<String, String> data) {
      // Without a reportID in the push, an id of AUTO followed by the current milliseconds is
      // built, so each such push gets its own id.
      final String reportId = ((data.get(MSG_KEY_REPORT_ID) != null) ? data.get(MSG_KEY_REPORT_ID) : "AUTO" + String.valueOf(System.currentTimeMillis()));
      // An enabled report-on-demand setting is left untouched, so a second push cannot replace the
      // report id already in use.
      final boolean alreadyEnablee = Settings.isReportOnDemand(this);
      if (!alreadyEnablee) {
         Settings.enableReportOnDemand(getApplicationContext(), true, reportId);
      }
   }

   private void mtrxSynchronize() {
      MtrxControl.synch(new MtrxControl.MtrxSyncAction(3));
   }


   /**************************FUTURE via callback** ********************/
   public static class MyFuture<T> implements Future<String> {
      // Note: these attributes are not volatile; no guarantee is made
      // about the visibility of this data across threads.
      private boolean done = false;
      private boolean cancel = false;

      // just a dummy object to lock on..
      private final Object synchronizer = new Object();

      @Override
      public boolean cancel(final boolean mayInterruptWhileRunning) {
         // cancel(false) changes nothing and reports the current flag; only cancel(true) sets it
         // and wakes a waiter.
         if (!mayInterruptWhileRunning) {
            return cancel;
         }
         // signal that we want to cancel the future
         synchronized (synchronizer) {
            cancel = true;
            //tell the waiting thread to wake up
            synchronizer.notify();
         }
         return cancel;
      }

      @Override
      public boolean isCancelled() {
         return cancel;
      }

      @Override
      public boolean isDone() {
         return done;
      }

      @Override
      public String get() throws ExecutionException, InterruptedException {
         // Returns the cached token without waiting, which is null if the request has not
         // finished.
         return firebaseToken;
      }

      /**
       * The timeout is passed straight to Object.wait, which counts milliseconds; the only caller
       * here passes TimeUnit.MILLISECONDS. Checking done inside the lock means a done() that
       * already ran is not waited for, and after waking the method returns the cached token
       * whether done, cancel or the timeout ended the wait.
       */
      @Override
      public String get(final long timeout, final TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
         Logger.d("Future Block on get" + Thread.currentThread().getId() + " " + Thread.currentThread().getName());
         if (firebaseToken != null) {
            return firebaseToken;
         }
         synchronized (synchronizer) {
            //wait until done() or cancel() notifies the synchronizer, or the timeout expires
            if (!done) {
               synchronizer.wait(timeout);
            }
         }
         return firebaseToken;
      }

      /**
       * Called from getToken's listener; each MyFuture here has a single waiting thread, the one
       * in getTokenByBlockingFuture.
       */
      public void done() {
         // signal that the future is done
         synchronized (synchronizer) {
            done = true;
            // notify wakes up a single thread waiting on the synchronizer object, if any
            synchronizer.notify();
         }
      }

   }

   /**
    * Contacts have been updated
    */
   public class ContactsUpdatedMessage {
   }

   /**
    * Contact has been updated
    */
   public class ContactUpdatedMessage {
   }

   public interface CallBack {
      void onError(int reasonCode);

      void onSuccess(String token);
   }


}
