package com.galvevik.vera.core.mtrx;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxSettings;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.notifications.NotificationShower;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.Event;

/**
 * Matrix counters and notifications. The unread messages and new invites of the session's rooms
 * go into the Log counters (the chat badge), whose sticky event is posted again. Rooms with new
 * messages are notified as one group (one child per room, tagged with the room id), invites as
 * one notification.
 *
 * Per-room mode from MtrxSettings: all messages, mentions only (highlights), or mute.
 */
public class MtrxNotifications {

    /**
     * Unread count last seen per room. A room is notified again only when its count rises, and its
     * child is removed when the count drops to zero.
     */
    private static final Map<String, Integer> notifiedRooms = new HashMap<>();
    private static int notifiedInvites = 0;

    /**
     * Recomputes the counters from the room summaries, re-posts the Log sticky and raises or clears
     * the notifications. Nothing is raised while a room screen is in the foreground; the counts
     * still move on, so those messages are not notified later.
     */
    public static synchronized void initCounters() {
        Context ctx = App.getAppContext();
        MtrxControl control = MtrxControl.getInstance();
        MXDataHandler dh = control == null ? null : control.getMXDataHandler();
        if (ctx == null || dh == null) {
            Logger.w("No Matrix session. Counters not computed.");
            return;
        }

        int unread = 0;
        List<String> inviteNames = new ArrayList<>();
        boolean risen = false;
        List<RoomSummary> unreadRooms = new ArrayList<>();
        Map<String, Integer> counts = new HashMap<>();
        for (RoomSummary summary : dh.getStore().getSummaries()) {
            String roomId = summary.getRoomId();
            if (summary.isInvited()) {
                inviteNames.add(roomName(dh, roomId, ctx));
                continue;
            }
            int type = MtrxSettings.getNotificationsType(ctx, roomId);
            int count = type == MtrxRoom.NOTIFICATION_MUTE ? 0
                    : type == MtrxRoom.NOTIFICATION_MENTIONS_ONLY ? summary.mHighlightsCount : summary.mNotificationCount;
            if (count <= 0) {
                continue;
            }
            unread += count;
            counts.put(roomId, count);
            unreadRooms.add(summary);
            Integer before = notifiedRooms.get(roomId);
            if (before == null || count > before) {
                risen = true;
            }
        }

        // Children of rooms read since the last call are removed.
        for (String roomId : notifiedRooms.keySet()) {
            if (!counts.containsKey(roomId)) {
                NotificationShower.removeNotificationTag(ctx, roomId, NotificationShower.ID_MTRX_NOTIFICATION_MESSAGES);
            }
        }
        notifiedRooms.clear();
        notifiedRooms.putAll(counts);

        Log.setMtrxUnreadMessages(unread, true);
        Log.setMtrxNewInvites(inviteNames.size(), true);
        repostLog();

        boolean quiet = MtrxRoomMessagesActivity.isActivityForeground();
        if (unread == 0) {
            NotificationShower.removeNotification(ctx, NotificationShower.ID_MTRX_NOTIFICATION_MESSAGES);
        } else if (risen && !quiet) {
            showMessages(ctx, dh, unreadRooms, counts, unread);
        }

        if (inviteNames.isEmpty()) {
            NotificationShower.removeNotification(ctx, NotificationShower.ID_MTRX_NOTIFICATION_INVITES);
        } else if (inviteNames.size() > notifiedInvites && !quiet) {
            NotificationShower.showNotificationChannelMessage(NotificationShower.ID_MTRX_NOTIFICATION_INVITES,
                    ctx.getString(R.string.mtrx_rooms_separator_invitations), android.text.TextUtils.join(", ", inviteNames), mainIntent(ctx));
        }
        notifiedInvites = inviteNames.size();
    }

    /**
     * Zeroes the counters and removes every Matrix notification (logout).
     */
    public static synchronized void destroy() {
        Context ctx = App.getAppContext();
        Log.setMtrxUnreadMessages(0, true);
        Log.setMtrxNewInvites(0, true);
        if (ctx != null) {
            for (String roomId : notifiedRooms.keySet()) {
                NotificationShower.removeNotificationTag(ctx, roomId, NotificationShower.ID_MTRX_NOTIFICATION_MESSAGES);
            }
            NotificationShower.removeNotification(ctx, NotificationShower.ID_MTRX_NOTIFICATION_MESSAGES);
            NotificationShower.removeNotification(ctx, NotificationShower.ID_MTRX_NOTIFICATION_INVITES);
        }
        notifiedRooms.clear();
        notifiedInvites = 0;
        repostLog();
    }

    /**
     * The Log sticky carries the server counters; it is posted again so the badge reads the new
     * Matrix counters. Before the first Log fetch there is none to post.
     */
    private static void repostLog() {
        Log log = EventBus.getDefault().getStickyEvent(Log.class);
        if (log != null) {
            EventBus.getDefault().postSticky(log);
        }
    }

    private static void showMessages(Context ctx, MXDataHandler dh, List<RoomSummary> rooms, Map<String, Integer> counts, int unread) {
        String title = unread == 1 ? ctx.getString(R.string.notification_new_message)
                : String.format(ctx.getString(R.string.notification_new_messages), unread);
        if (!NotificationShower.isDeviceSupportNotificationsGrouped()) {
            NotificationShower.showNotificationChannelMessage(NotificationShower.ID_MTRX_NOTIFICATION_MESSAGES, title, "", mainIntent(ctx));
            return;
        }
        List<NotificationCompat.Builder> children = new ArrayList<>();
        for (RoomSummary summary : rooms) {
            String roomId = summary.getRoomId();
            int count = counts.get(roomId);
            Event latest = summary.getLatestReceivedEvent();
            String text = latestText(latest);
            if (text == null) {
                text = count == 1 ? ctx.getString(R.string.notification_new_message)
                        : String.format(ctx.getString(R.string.notification_new_messages), count);
            }
            long when = latest != null ? latest.getOriginServerTs() : System.currentTimeMillis();
            children.add(NotificationShower.buildGroupNotification(R.string.notification_channel_messages, roomId,
                    roomName(dh, roomId, ctx), text, when, roomIntent(ctx, roomId)));
        }
        NotificationShower.showNotificationChannelMessagesGrouped(NotificationShower.ID_MTRX_NOTIFICATION_MESSAGES,
                R.string.notification_channel_messages, children, title, "", mainIntent(ctx));
    }

    /**
     * The body of a message event, null for anything else.
     */
    private static String latestText(Event event) {
        if (event == null || !Event.EVENT_TYPE_MESSAGE.equals(event.getType())) {
            return null;
        }
        JsonObject content = event.getContentAsJsonObject();
        return content == null || content.get("body") == null ? null : content.get("body").getAsString();
    }

    private static String roomName(MXDataHandler dh, String roomId, Context ctx) {
        Room room = dh.getRoom(roomId);
        return room == null ? roomId : room.getRoomDisplayName(ctx);
    }

    private static Intent mainIntent(Context ctx) {
        Intent intent = new Intent(ctx, MtrxMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static Intent roomIntent(Context ctx, String roomId) {
        Intent intent = new Intent(ctx, MtrxRoomMessagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(NavigateTo.ROOM_ID, roomId);
        intent.putExtra(MtrxRoomMessagesActivity.BUNDLE_KEY_ACTION, MtrxRoomMessagesActivity.ACTION_DISPLAY_ROOM);
        return intent;
    }
}
