package com.galvevik.vera.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;

import java.util.Objects;

/**
 * Used as a bound service. Callers obtain the instance through LocalBinder and call
 * showNotification directly. onStartCommand does no work, and START_NOT_STICKY means the system
 * does not restart it.
 */
public class NotificationsIncomingCallAndroid10Service extends Service {

    public static final int ID_NOTIFICATION_VOIP = 992;
    public static final int REQUEST_CODE_ANSWER = 1200;
    public static final int REQUEST_CODE_DECLINE = 1201;
    public static final int REQUEST_CODE_SHOW = 1202;
    public static final String ACTION_ANSWER_CALL = "answerCall";
    public static final String ACTION_DECLINE_CALL = "declineCall";
    public static final String ACTION_SHOW_CALL = "showCall";
    public static final String CALL_ACTION = "callAction";

    private static final String CHANNEL_VOIP_ID = "genesistelecom-09";
    private final IBinder binder = new LocalBinder();

    /**
     * Static, so one channel object is shared by every service instance and reused across calls.
     */
    private static NotificationChannel channelVoip;

    public class LocalBinder extends Binder {
        public NotificationsIncomingCallAndroid10Service getService() {
            return NotificationsIncomingCallAndroid10Service.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public void onCreate() {
        Logger.in("Service created.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.in("Service onStartCommand.");
        return START_NOT_STICKY;
    }

    public void showNotification(Intent intent) {

        Logger.in("Service showNotification.");

        try {

            // A null intent or missing extras shows nothing.
            Bundle bundle = intent != null ? intent.getExtras() : null;

            if (bundle == null) {
                return;
            }

            String message = bundle.getString("message", "");
            String callId = bundle.getString("callId", null);

            // All three intents target the same receiver and differ only in extras. PendingIntent
            // matching ignores extras, so the distinct request codes keep them separate.
            // FLAG_UPDATE_CURRENT makes each reuse carry the latest callId and message.
            Intent answerIntent = new Intent(App.getAppContext(), NotificationsIncomingCallAndroid10Actions.class);
            answerIntent.putExtra(CALL_ACTION, ACTION_SHOW_CALL);
            answerIntent.putExtra("callId", callId);
            answerIntent.putExtra("message", message);
            PendingIntent fullScreenPendingIntent = PendingIntent.getBroadcast(
                    App.getAppContext(),
                    REQUEST_CODE_SHOW,
                    answerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            answerIntent = new Intent(App.getAppContext(), NotificationsIncomingCallAndroid10Actions.class);
            answerIntent.putExtra(CALL_ACTION, ACTION_ANSWER_CALL);
            answerIntent.putExtra("callId", callId);
            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                    App.getAppContext(),
                    REQUEST_CODE_ANSWER,
                    answerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent declineIntent = new Intent(App.getAppContext(), NotificationsIncomingCallAndroid10Actions.class);
            declineIntent.putExtra(CALL_ACTION, ACTION_DECLINE_CALL);
            declineIntent.putExtra("callId", callId);
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                    App.getAppContext(),
                    REQUEST_CODE_DECLINE,
                    declineIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel must exist before notify, or the notification is dropped on versions
            // that use channels.
            this.createChannel();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationsIncomingCallAndroid10Service.this, CHANNEL_VOIP_ID)
                    .setContentText(TextUtils.isEmpty(message) ? App.getAppContext().getResources().getString(R.string.notification_answer_decline_call) : message)
                    .setContentTitle(App.getAppContext().getResources().getString(R.string.non_softphone_notification_title))
                    .setSmallIcon(R.drawable.status_bar_icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .addAction(R.drawable.status_bar_icon, getActionText(R.string.callcontrol_text_call_options_answer, R.color.green), answerPendingIntent)
                    .addAction(R.drawable.status_bar_icon, getActionText(R.string.callcontrol_text_call_options_decline, R.color.red), declinePendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    .setFullScreenIntent(fullScreenPendingIntent, true);

            Notification notification = builder.build();

            Logger.i(" Display Notification VOIP");

            NotificationManager notificationManager =
                    (NotificationManager) (App.getAppContext().getSystemService(NOTIFICATION_SERVICE));
            // If the manager is unavailable, nothing is posted.
            if (notificationManager != null) {
                notificationManager.notify(ID_NOTIFICATION_VOIP, notification);
            }
        } catch (Exception e) {
            // Any failure is only logged, and no notification appears.
            Logger.e("Error:" + e.getMessage());
        }
    }

    /**
     * The colour span is applied only from API 25. Below that the action label is plain text.
     */
    private Spannable getActionText(int stringResourceId, int colorResourceId) {

        Spannable spannable = new SpannableString(App.getAppContext().getText(stringResourceId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            spannable.setSpan(
                    new ForegroundColorSpan(App.getAppContext().getColor(colorResourceId)),
                    0,
                    spannable.length(),
                    0);
        }

        return spannable;
    }

    private void createChannel() {
        // Channels exist only above API 26 here. Once a channel id has been created, later calls
        // update only its name and description, so the sound set below applies only on first
        // creation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {

            String name = App.getAppContext().getResources().getString(R.string.notification_channel_call_voip);

            NotificationChannel ch = NotificationsIncomingCallAndroid10Service.getNotificationChannelVoip(name, false);
            if (ch == null) {
                ch = NotificationsIncomingCallAndroid10Service.getNotificationChannelVoip(name, true);
            }

            ch.setDescription(name);
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            NotificationManager notificationManager =
                    Objects.requireNonNull(App.getAppContext().getSystemService(NotificationManager.class));
                    notificationManager.createNotificationChannel(ch);
        }
    }

    /**
     * With create false this returns the cached channel, which may be null. With create true it
     * builds the channel once and then keeps returning it.
     */
    private static NotificationChannel getNotificationChannelVoip(String name, boolean create) {
        if (create) {
            NotificationsIncomingCallAndroid10Service.channelVoip = NotificationsIncomingCallAndroid10Service.channelVoip == null ?
                    new NotificationChannel(CHANNEL_VOIP_ID, name, NotificationManager.IMPORTANCE_HIGH) :
                    NotificationsIncomingCallAndroid10Service.channelVoip;
        }

        return NotificationsIncomingCallAndroid10Service.channelVoip;
    }
}
