/*
 * Posts and removes the app's system notifications, each kind on its own channel. Each show method
 * follows the same steps: create a NotificationCompat.Builder, call setupChannel, apply
 * setOptions, set the text, attach a PendingIntent with setIntent, then notify with an id.
 * setupChannel registers the channel on API 26 and above, and on older systems sets priority and
 * vibration on the builder instead. The channel objects are cached in static fields and created
 * lazily by getNotificationChannel. For grouped messages, buildGroupNotification returns unposted
 * child builders tagged through their extras, and showNotificationChannelMessagesGrouped posts
 * each child under its tag and then a summary in the same group.
 */
package com.galvevik.vera.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Builder;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;

import java.util.List;

public class NotificationShower {

    /**
     * Channel ids as registered with the system. Once a channel exists on a device, its sound,
     * vibration and importance are fixed by the user's settings, so changing configureChannel only
     * affects ids not yet created.
     */
    private static final String CHANNEL_MESSAGE_ID = "genesistelecom-03";
    private static final String CHANNEL_PERSISTENT_ID = "genesistelecom-05";
    private static final String CHANNEL_CALLS_MISSED_ID = "genesistelecom-04";
    private static final String CHANNEL_GROUPSCALLS_MISSSED_ID = "genesistelecom-06";
    private static final String CHANNEL_PRESENCE_STATE_ID = "genesistelecom-08";

    /**
     * Notification ids for callers. Posting again with the same id, and the same or no tag,
     * replaces the earlier notification.
     */
    public static final int ID_UNREAD_VM = 988;
    public static final int ID_UNREAD_ISTRA_IM = 989;
    public static final int ID_MTRX_NOTIFICATION_INVITES = 627;
    public static final int ID_MTRX_NOTIFICATION_MESSAGES = 628;
    public static final int ID_MISSED_CALLS = 987;
    public static final int ID_GROUP_MISSED_CALLS = 990;
    public static final int ID_NEW_PRESENCE_STATE = 991;


    /**
     * Lazily created channel objects, reused so each id is built only once per process.
     */
    private static NotificationChannel channelMessage;
    private static NotificationChannel channelPersistent;
    private static NotificationChannel channelMissedCalls;
    private static NotificationChannel channelGroupsMissedCalls;
    private static NotificationChannel channelPresenceState;

    /**
     * Posts a message on the message channel. When contents is non-empty, a big-text style lets
     * long text expand instead of being cut to one line.
     */
    public static void showNotificationChannelMessage(int id,String title,String contents,Intent intent){

        Logger.in(""+ channelMessage);
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder  builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);

        // Must run before setOptions, because on older systems it sets the priority and vibration
        // that stand in for channel settings.
        setupChannel(CHANNEL_MESSAGE_ID,notificationManager,builder,R.string.notification_channel_messages);

        setOptions(builder,false);

        setContent(builder,title,contents);

        if (!TextUtils.isEmpty(contents)) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(title);
            style.bigText(contents);
            builder.setStyle(style);
        }

        setIntent(builder, intent,false);

        notificationManager.notify(id, builder.build());
        Logger.d(  "channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);

    }

    /**
     * Same steps as the message notification but on the missed-calls channel and without the
     * expandable style.
     */
    public static void showNotificationChannelMissedCalls(int id,String title,String contents,Intent intent){

        Logger.in(""+ channelMissedCalls);
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder  builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_CALLS_MISSED_ID);
        setupChannel(CHANNEL_CALLS_MISSED_ID,notificationManager,builder,R.string.notification_channel_missedCalls);

        setOptions(builder,false);

        setContent(builder,title,contents);

        setIntent(builder, intent,false);

        notificationManager.notify(id, builder.build());
        Logger.d( "channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);

    }


    /**
     * Builds its channel directly instead of through setupChannel, with low importance and no
     * vibration, lights or badge. configureChannel's sound and vibration are therefore never
     * applied to it.
     */
    public static void showNotificationChannelPersistent(int id,String title,String contents,Intent intent){

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder  builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelPersistent == null) {
                CharSequence name = App.getAppContext().getString(R.string.notification_channel_ongoingCalls);
                channelPersistent = new NotificationChannel(CHANNEL_PERSISTENT_ID, name, NotificationManager.IMPORTANCE_LOW);
                channelPersistent.enableVibration(false);
                channelPersistent.enableLights(false);
                channelPersistent.setShowBadge(false);
                channelPersistent.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channelPersistent);
            }
            builder = new NotificationCompat.Builder(App.getAppContext(), channelPersistent.getId());

        } else {
            // Before API 26 there are no channels, so low priority and call category are set on
            // the builder instead.
            builder = new NotificationCompat.Builder(App.getAppContext());
            builder.setPriority( NotificationCompat.PRIORITY_LOW);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }
        builder.setContentTitle(title)
                .setContentText(contents);

        builder.setSmallIcon(R.drawable.status_bar_icon);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // The true flag makes the notification ongoing, so the user cannot swipe it away and
        // tapping does not remove it.
        setOptions(builder,true);


        setIntent(builder, intent,false);
        notificationManager.notify(id, builder.build());

    }

    /**
     * Uses the custom layout for both collapsed and expanded views. The id parameter is passed as
     * the image resource of the layout, and the notification is always posted as
     * ID_NEW_PRESENCE_STATE, so each call replaces the previous one.
     */
    public static void showNotificationPresenceState(int id,String title,String contents,Intent intent){

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder  builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_PRESENCE_STATE_ID);
        setupChannel(CHANNEL_PRESENCE_STATE_ID,notificationManager,builder,R.string.notification_channel_presenceState);
        setOptions(builder,false);
        builder.setContentTitle(title);

        RemoteViews contentView = new RemoteViews(App.getAppContext().getPackageName(), R.layout.generic_local_notification);
        contentView.setTextViewText(R.id.notification_title,title);
        contentView.setTextViewText(R.id.notification_content,contents);
        contentView.setImageViewResource(R.id.notification_image, id);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(contentView);
        builder.setCustomBigContentView(contentView);
        // 300000 ms, so the system removes it after five minutes.
        builder.setTimeoutAfter(300000);

        setIntent(builder, intent,false);
        notificationManager.notify(ID_NEW_PRESENCE_STATE, builder.build());
    }

    /**
     * Plain title and text on the group missed-calls channel.
     */
    public static void showNotificationChannelGroupMissedCalls(int id,String title,String contents,Intent intent){


        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder  builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_GROUPSCALLS_MISSSED_ID);
        setupChannel(CHANNEL_GROUPSCALLS_MISSSED_ID,notificationManager,builder,R.string.notification_channel_group_calls);
        setOptions(builder,false);
        builder.setContentTitle(title)
                .setContentText(contents);

        setIntent(builder, intent,false);
        notificationManager.notify(id, builder.build());

    }

    /**
     * Applies the shared high-alert settings: default notification sound, lights, badge and
     * vibration, hidden content on the lock screen.
     */
    private static void configureChannel( @NonNull NotificationChannel notificationChannel, boolean silent){
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        // Alternates off and on durations in milliseconds, starting with a 100 ms wait, for a
        // total of 2800 ms.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
    }

    /**
     * Used only below API 26, where the builder's own priority and vibration take the place of a
     * channel.
     */
    private static void configureBuilderPrevious26( @NonNull Builder builder) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
    }

    /**
     * A persistent notification stays until cancelled in code. Otherwise it is removed when tapped
     * and blinks blue, 3000 ms on and 500 ms off, on systems that honour builder lights.
     */
    private static void setOptions(@NonNull Builder builder, boolean persistence) {

        builder.setSmallIcon(R.drawable.status_bar_icon);

        if ( persistence ) {
            builder.setOngoing(true);
            builder.setAutoCancel(false);
        } else {
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            builder.setLights(Color.BLUE, 3000, 500);
            builder.setOngoing(false);
            builder.setAutoCancel(true);

        }
    }

    private static void setContent(Builder builder, String title, String contents) {
        builder.setContentTitle(title);
        builder.setContentText(contents);
    }

    /**
     * With a null intent no content action is set, so tapping does nothing beyond auto-cancel.
     */
    private static void setIntent( Builder builder, Intent intent, boolean isRequestCodeUnique ) {
        if ( intent == null ) {
            return;
        }

        PendingIntent pending;
        if ( isRequestCodeUnique ) {
            // The mask keeps the low 28 bits of the clock, which always gives a non-negative int
            // that changes between calls made at different milliseconds.
            int requestCode = (int)(System.currentTimeMillis() & 0xFFFFFFF);
            pending = PendingIntent.getActivity(App.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // With one shared request code and FLAG_UPDATE_CURRENT, notifications whose intents
            // differ only in extras share one PendingIntent, and the extras of the latest call win
            // for all of them.
            pending = PendingIntent.getActivity(App.getAppContext(), 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pending);
    }

    /**
     * Cancels an untagged notification. Children posted with a tag need removeNotificationTag with
     * the same tag and id.
     */
    public static void removeNotification(Context context, int id) {
        Logger.d( "Remove Notification " + id);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void removeNotificationTag(Context context, String tag,int id) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag,id);
    }

    /**
     * When create is set, allocates a high-importance channel for a known id unless one is already
     * cached. It then returns the cached field, which is null if nothing was created. An unknown
     * id logs a warning and returns null.
     */
    private static NotificationChannel getNotificationChannel(@NonNull String idChannel, @Nullable String nameChannel, boolean create ) {
        if ( create ) {
            switch (idChannel) {
                case CHANNEL_GROUPSCALLS_MISSSED_ID:
                    channelGroupsMissedCalls = channelGroupsMissedCalls!= null? channelGroupsMissedCalls: new NotificationChannel(idChannel, nameChannel, NotificationManager.IMPORTANCE_HIGH);
                    break;
                case CHANNEL_MESSAGE_ID:
                    channelMessage = channelMessage != null?channelMessage:new NotificationChannel(idChannel,nameChannel,NotificationManager.IMPORTANCE_HIGH);
                    break;
                case CHANNEL_CALLS_MISSED_ID:
                    channelMissedCalls = channelMissedCalls != null?channelMissedCalls:new NotificationChannel(idChannel,nameChannel,NotificationManager.IMPORTANCE_HIGH);
                    break;
                case CHANNEL_PERSISTENT_ID:
                    channelPersistent = channelPersistent != null?channelPersistent:new NotificationChannel(idChannel,nameChannel,NotificationManager.IMPORTANCE_HIGH);
                    break;
                case CHANNEL_PRESENCE_STATE_ID:
                    channelPresenceState = channelPresenceState != null?channelPresenceState:new NotificationChannel(idChannel,nameChannel,NotificationManager.IMPORTANCE_HIGH);
                    break;
                default:
                    Logger.w("Unexpected. ID channel unknow!!. Cannot create." + idChannel);
            }
        }



        switch (idChannel) {
            case CHANNEL_GROUPSCALLS_MISSSED_ID:
                return channelGroupsMissedCalls;
            case CHANNEL_MESSAGE_ID:
                return channelMessage;
            case CHANNEL_CALLS_MISSED_ID:
                return channelMissedCalls;
            case CHANNEL_PERSISTENT_ID:
                return channelPersistent;
            case CHANNEL_PRESENCE_STATE_ID:
                return channelPresenceState;
            default:
                Logger.w("Unexpected. ID channel unknow!!. Cannot create." + idChannel);
                return null;
        }

    }

    /**
     * On API 26 and above it looks up or creates the channel, applies configureChannel and
     * registers it on every call. Registering an id that already exists leaves its user-visible
     * settings as they are.
     */
    private static void setupChannel(@NonNull String id_channel, @NonNull NotificationManager notificationManager, @NonNull Builder notificationBuilder, @StringRes int nameChannel) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The grouped methods pass their group name resource here, so the message channel may
            // be registered under that name.
            CharSequence name = App.getAppContext().getString(nameChannel);
            NotificationChannel channel = getNotificationChannel(id_channel,name.toString(),false);
            if ( channel == null ) {
                channel = getNotificationChannel(id_channel,name.toString(),true);
            }

            if ( channel != null ) {
                configureChannel(channel,false);
                notificationManager.createNotificationChannel(channel);

            }
        } else {
            configureBuilderPrevious26(notificationBuilder);
        }
    }

    /**
     * Grouped notifications require API 24, Android N.
     */
    public static boolean isDeviceSupportNotificationsGrouped() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts every child first, then the summary. Each child uses the same uniqueID but a different
     * tag, so children with distinct tags coexist and a repeated tag replaces its predecessor. The
     * summary has no tag, so it does not collide with them.
     */
    public static void showNotificationChannelMessagesGrouped(int uniqueID, @StringRes int nameGroup, List<Builder> builders, String summary, String text, Intent intent){

        if ( !isDeviceSupportNotificationsGrouped() ) {
            Logger.w("Device does not support grouped Notification. This method should not be called.");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder  notificationGroup = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);

        setupChannel(CHANNEL_MESSAGE_ID,notificationManager,notificationGroup,nameGroup);
        setOptions(notificationGroup,false);
        setContent(notificationGroup,summary,text);

        notificationGroup.setGroup(CHANNEL_MESSAGE_ID);
        notificationGroup.setGroupSummary(true);
        // A time-based request code keeps the summary's PendingIntent separate from the fixed-code
        // intents of the single notifications.
        setIntent(notificationGroup, intent,true);

        Notification summaryNotification = notificationGroup.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for ( Builder builder : builders) {
                // The tag comes from the "TAG" extra set by buildGroupNotification. Builders
                // without it all fall back to "TAG_na" and replace one another.
                notificationManager.notify(builder.getExtras().getString("TAG", "TAG_na" ), uniqueID , builder.build());
            }
        }

        Logger.d("Display notification grouped");
        notificationManager.notify(uniqueID, summaryNotification);

    }

    /**
     * Returns a configured child without posting it. The tag is stored in the extras for
     * showNotificationChannelMessagesGrouped to read, and the group key matches the summary's so
     * the system bundles them.
     */
    public static NotificationCompat.Builder buildGroupNotification(int nameGroup, String tag , String summary, String text, long when , Intent intent) {

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder  builder = new NotificationCompat.Builder(App.getAppContext(), CHANNEL_MESSAGE_ID);

        setupChannel(CHANNEL_MESSAGE_ID,notificationManager,builder,nameGroup);
        setOptions(builder,false);
        setContent(builder,summary,text);

        Bundle extras = new Bundle();
        extras.putString("TAG", tag);
        builder.setExtras(extras);


        // Shows the event's own timestamp rather than the posting time, which sets the order and
        // label of the child in the group.
        builder.setWhen(when);
        builder.setShowWhen(true);
        builder.setGroup(CHANNEL_MESSAGE_ID);
        setIntent(builder, intent,true);

        return builder;
    }

}
