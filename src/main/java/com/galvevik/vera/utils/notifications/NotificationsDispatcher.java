package com.galvevik.vera.utils.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.IstraChatsActivity;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationsDispatcher {

    /**
     * Created eagerly when the class loads. The constructor registers it on EventBus, so loading
     * the class is what starts delivery.
     */
    private static final NotificationsDispatcher instance = new NotificationsDispatcher();

    private static String KEY_UNREAD_VOICEMAILS = "vms";
    private static String KEY_UNREAD_IM = "ims";
    private static String KEY_MISSED_CALLS = "calls";
    private static String KEY_GROUPS_CALLS_UNPROCESSED = "groupCalls";
    private static String KEY_GROUPS_CALLS_ONGOING = "ongoingGroupsCalls";

    /**
     * Empty on purpose. Calling it forces class loading, which creates the instance and registers
     * it.
     */
    public static void initialize() {
        // force initialization
    }

    private NotificationsDispatcher() {
        EventBus.getDefault().register(this);
    }

    /**
     * Sticky, so the last Log posted before registration is delivered at once. Handlers run on the
     * main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {

        Logger.in(" " + this.hashCode());

        // Holds the counts from the previous event. A notification is shown only when a count
        // rises above its stored value. For example, stored ims 2 and new 3 gives "3 new
        // messages", while new 2 shows nothing.
        SharedPreferences sharedPreferences = App.getAppContext().getSharedPreferences("savedlogs", Context.MODE_PRIVATE);

        int previousVms = sharedPreferences.getInt(KEY_UNREAD_VOICEMAILS, 0);
        int previousIms = sharedPreferences.getInt(KEY_UNREAD_IM, 0);
        int previousCalls = sharedPreferences.getInt(KEY_MISSED_CALLS, 0);
        int previousGroupsUnprocessed = sharedPreferences.getInt(KEY_GROUPS_CALLS_UNPROCESSED, 0);
        int previousGroupsOngoing = sharedPreferences.getInt(KEY_GROUPS_CALLS_ONGOING, 0);

        Intent intentShow;
        int notificationIndex = 987;
        int activity = -1;
        boolean showNotification = false;
        String title = "";


        // Only one of messages, missed calls or voicemails is notified per event, in that
        // priority. If messages and voicemails both rise, only messages are shown.
        if (log.unreadTextMessages > previousIms) {
            intentShow = new Intent(App.getAppContext(), IstraChatsActivity.class);

            if (log.unreadTextMessages == 1) {
                title = App.getAppContext().getResources().getString(R.string.notification_new_message);
            } else {
                title = String.format(App.getAppContext().getResources().getString(R.string.notification_new_messages), log.unreadTextMessages);
            }
            showNotification = true;
            activity = 1;
            notificationIndex = 989;
        } else if (log.unreadMissedCalls > previousCalls) {

            intentShow = null;
            // When the latest missed call is flagged GSM, no notification is shown and the removal
            // branch runs instead.
            showNotification = !log.isGSMLastestUnreadMissedCall;
            if (log.unreadMissedCalls == 1) {
                title = App.getAppContext().getResources().getString(R.string.notification_new_missed_call);
            } else {
                title = String.format(App.getAppContext().getResources().getString(R.string.notification_new_missed_calls), log.unreadMissedCalls);
            }
            notificationIndex = 987;
            activity = 0;
        } else {
            intentShow = null;
            activity = 1;
            if (log.unreadVoiceMails > previousVms) {
                showNotification = true;
                if (log.unreadVoiceMails == 1) {
                    title = App.getAppContext().getResources().getString(R.string.notification_new_voicemail);
                } else {
                    title = String.format(App.getAppContext().getResources().getString(R.string.notification_new_voicemails), log.unreadVoiceMails);
                }
                notificationIndex = 988;
            }
        }

        // Missed calls and voicemails both open HistoryActivity. initPage is 0 for missed calls
        // and 1 otherwise.
        if(intentShow == null) {
            intentShow = new Intent(App.getAppContext(), HistoryActivity.class);
            intentShow.putExtra("initPage", activity);
        }

        // Stale notifications are cleared only when nothing new is shown, and only for counts that
        // dropped to zero.
        if (showNotification) {
            NotificationShower.showNotificationChannelMissedCalls(notificationIndex, title, "", intentShow);
        } else {
            Logger.d("Previous " + previousVms + "/" + previousCalls + "/" + previousIms);
            if (log.unreadVoiceMails == 0) {
                NotificationShower.removeNotification(App.getAppContext(), 988);
            }
            if (log.unreadMissedCalls == 0) {
                NotificationShower.removeNotification(App.getAppContext(), 987);
            }
            if (log.unreadTextMessages == 0) {
                NotificationShower.removeNotification(App.getAppContext(), 989);
            }
        }

        // Group calls are handled apart from the three kinds above, on their own id 990.
        if (log.missedGroupsCallsCount == 0) {
            NotificationShower.removeNotification(App.getAppContext(), 990);
        } else if (log.missedGroupsCallsCount > previousGroupsUnprocessed) {
            Intent intentGroups = new Intent(App.getAppContext(), GroupCallLogsActivity.class);
            if (log.missedGroupsCallsCount == 1) {
                title = App.getAppContext().getResources().getString(R.string.notification_new_group_call_notManaged);
            } else {
                title = String.format(App.getAppContext().getResources().getString(R.string.notification_new_group_calls_notManaged), log.missedGroupsCallsCount);
            }
            NotificationShower.showNotificationChannelGroupMissedCalls(990, title, "", intentGroups);
        }

        // Fires on any change, including a decrease.
        if (log.missedGroupsCallsCount != previousGroupsUnprocessed || log.ongoingGroupsCallsCount != previousGroupsOngoing) {
            EventBus.getDefault().post(new EventGroupCallsHistoryChanged());
        }

        // Saved last so every comparison above sees the previous event's values.
        sharedPreferences
                .edit()
                .putInt(KEY_UNREAD_VOICEMAILS, log.unreadVoiceMails)
                .putInt(KEY_UNREAD_IM, log.unreadTextMessages)
                .putInt(KEY_MISSED_CALLS, log.unreadMissedCalls)
                .putInt(KEY_GROUPS_CALLS_UNPROCESSED, log.missedGroupsCallsCount)
                .putInt(KEY_GROUPS_CALLS_ONGOING, log.ongoingGroupsCallsCount)
                .apply()
        ;
    }

    public static class EventGroupCallsHistoryChanged {

    }
}
