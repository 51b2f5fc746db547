/*
 * Relays typing indicators for one Matrix room between the SDK and the app. A room listener reacts
 * to live "m.typing" events by reading the room's current typing users, mapping them to display
 * names, and posting a TypingEvent on the default EventBus. sendStatusTyping reports the local
 * user's own typing state to the server. subscribeTypingEvents attaches or detaches the listener,
 * and every room lookup goes through MtrxControl's singleton data handler.
 */
package com.galvevik.vera.core.mtrx;

import android.text.TextUtils;

import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.RoomMember;

public class MtrxStatusTypingManager {
    public static final int TYPING_TIMEOUT = 1000;
    private final String roomId;
    /**
     * Created once in the constructor, so unsubscribing removes the same instance that subscribing
     * added.
     */
    private MXEventListener voIPListener;
    /**
     * Built lazily on the first send and reused for every later send; it only logs network errors.
     */
    private SimpleApiCallback typingCallBack;

    /**
     * EventBus payload holding the display names of other members currently typing (possibly
     * empty) and the room they belong to.
     */
    public static class TypingEvent {
        public final List<String> names;
        public final String roomId;

        public TypingEvent(List<String> names, String roomId) {
            this.names = names;
            this.roomId = roomId;
        }
    }

    public MtrxStatusTypingManager(String roomId) {
        this.roomId = roomId;

        voIPListener = new MXEventListener() {
            @Override
            public void onLiveEvent(Event event, RoomState roomState) {
                if ("m.typing".equals(event.getType())) {
                    Logger.d("RCV onLiveEvent typing" + hashCode() + " " + event.getContent());
                    // Passes the event's own room id, so the lookup in onRoomTyping uses it rather
                    // than the field.
                    onRoomTyping(event.roomId);
                }
            }
        };
    }

    public void subscribeTypingEvents(boolean subscribe) {
        Logger.d("subscribe Typing Events? " + subscribe);
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId);
        if (subscribe) {
            room.addEventListener(voIPListener);

        } else {
            room.removeEventListener(voIPListener);
        }
    }

    private void onRoomTyping(String roomId) {
        // Returns without posting anything when MtrxControl is not ready or the room is not found.
        final Room room = MtrxControl.isReady() ? MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false) : null;
        if (room == null) {
            Logger.d("Error room is null");
            return;
        }

        // Reads typing users from the room rather than parsing the event content.
        List<String> typingUserIds = room.getTypingUsers();
        final List<String> typingUserNames = new ArrayList<>();

        if (!typingUserIds.isEmpty()) {
            String myUserId = MtrxControl.getInstance().getMXSession().getMyUserId();
            for (String userId : typingUserIds) {
                RoomMember member = room.getMember(userId);
                // Skips the local user and members without a display name. For example, typing
                // [self, B named "Bob", C unnamed] yields ["Bob"].
                if (member != null && !TextUtils.equals(myUserId, member.getUserId())) {
                    if (member.displayname != null) {
                        typingUserNames.add(member.displayname);
                    }
                }
            }
        }

        // Posted even when the list is empty, so subscribers also learn that typing has stopped.
        EventBus.getDefault().post(new TypingEvent(typingUserNames, roomId));
    }

    /*
     * Sends to server user status typing
     *
     */
    public void sendStatusTyping(boolean isTyping) {
        final Room room = MtrxControl.isReady() ? MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false) : null;
        if (room == null) {
            Logger.d("Error room is null");
            return;
        }

        if (typingCallBack == null) {
            typingCallBack = new SimpleApiCallback<Void>() {
                @Override
                public void onSuccess(Void info) {
                }

                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("onNetworkError Typing " + e.getMessage());
                }
            };
        }

        // Sends TYPING_TIMEOUT (1000) as the timeout while typing, and -1 when typing stops.
        room.sendTypingNotification(isTyping, isTyping ? TYPING_TIMEOUT : -1, typingCallBack);
    }
}
