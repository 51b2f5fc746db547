/*
 * Holds one pending room invitation and lets the user accept or decline it. The constructor copies
 * display data from the room summary once. accept and decline later look the room up again by
 * roomId, call join or leave, and report the outcome as an MtrxInvitationEvent on EventBus.
 * Accepting also calls MtrxRooms.fetch(true) before the success event is posted.
 */
package com.galvevik.vera.core.models.mtrx;

import android.os.Handler;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.Logger;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.RoomSummary;

public class MtrxInvitation {
    public String topic = "";
    public String urlAvatar = null;
    public int unreadMessages = 0;
    public String name = "";
    public boolean isEncrytped = false;
    public String senderInviteDisplayName = null;

    private final String roomId;

    /**
     * The name falls back in order: the room state's name, then its first alias, then its
     * canonical alias. For example, a room with no name and aliases [#a, #b] is named #a. If all
     * three are missing, name ends up null rather than the empty default.
     */
    MtrxInvitation(RoomSummary roomSummary) {
        roomId = roomSummary.getRoomId();
        topic = roomSummary.getRoomTopic();
        RoomState state = roomSummary.getLatestRoomState();
        String pub = state.name;
        if(pub == null) {
            List<String> aliases = state.aliases;
            if(aliases != null && aliases.size() > 0) {
                pub = aliases.get(0);
            }
        }
        if(pub == null) {
            pub = state.getCanonicalAlias();
        }

        name = pub;
        // The avatar is the inviter's, taken from their membership in the invited room, not a room
        // avatar.
        urlAvatar  = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getMember(roomSummary.getInviterUserId()).avatarUrl;
        unreadMessages = roomSummary.getNotificationCount();
        isEncrytped = roomSummary.getLatestRoomState().isEncrypted();
        senderInviteDisplayName = roomSummary.getLatestRoomState().getMemberName(roomSummary.getInviterUserId());
    }

    /**
     * Returns null when MtrxControl is not ready; accept and decline then log and return without
     * posting any event.
     */
    private Room getRoom() {
        if(!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected!!!");
            return null;
        }
        return MtrxControl.getInstance().getMXDataHandler().getRoom(roomId,false);

    }
    public void accept() {

        Logger.in("Accept" + name );
        Room room  = getRoom();
        if(room == null){
            Logger.w("Unexpected! Room is null. Invitation cannot be accepted");
            return;
        }
        room.join(new ApiCallback<Void>(){

            @Override
            public void onSuccess(Void info) {
                Logger.i("Inviation is correctly accpeted. Join OK");
                // Refreshes the room list before the join is announced.
                MtrxRooms.fetch(true);

                try {
                    // The event is posted 300 ms later on the Looper of the thread running this
                    // callback. new Handler() throws on a thread with no Looper; the catch logs
                    // that, and then no success event is posted at all.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new MtrxInvitationEvent(roomId, true));
                        }
                    }, 300);
                } catch (Exception e) {
                    Logger.w("Unexpected" + e.getMessage());
                }


            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("Accept error " + e.getMessage());
                // A null roomId is what marks the event as failed; see hasError.
                EventBus.getDefault().post(new MtrxInvitationEvent(null , true));
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("Accept error " + e.mErrorBodyAsString);
                EventBus.getDefault().post(new MtrxInvitationEvent(null , true));
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("Accept error " + e.getMessage());
                EventBus.getDefault().post(new MtrxInvitationEvent(null , true));
            }
        });
    }

    public void decline() {
        Room room = getRoom();
        if(room == null ){
            Logger.w("Room is null. Invitation cannot be accepted");
            return;
        }

        room.leave(new ApiCallback<Void>(){

            @Override
            public void onSuccess(Void info) {
                Logger.i("Inviation is correctly declined. Leave OK");
                // Unlike accept, decline does not refresh the room list, and it posts at once.
                EventBus.getDefault().post(new MtrxInvitationEvent(roomId , false));
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("Decline invitation error " + e.getMessage());
                EventBus.getDefault().post(new MtrxInvitationEvent(null ,false ));
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("Decline error " + e.mErrorBodyAsString);
                EventBus.getDefault().post(new MtrxInvitationEvent(null ,false ));
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("Decline invitation error " + e.getMessage());
                EventBus.getDefault().post(new MtrxInvitationEvent(null ,false ));
            }
        });

    }

    /**
     * hasError is derived from roomId: any event with a null roomId is a failure, so success
     * events must carry the room id. isAboutAccept tells accept results apart from decline
     * results.
     */
    public class MtrxInvitationEvent {
        public final String roomId;
        public final boolean hasError;
        public final boolean isAboutAccept;
        public MtrxInvitationEvent(String mRoomId , boolean mIsAccept) {
            roomId = mRoomId;
            hasError = mRoomId == null;
            isAboutAccept = mIsAccept;
        }
    }

    public String getRoomId() { return roomId; }


    @Override
    public String toString() {
        return super.toString()
                .concat("name " + name)
                .concat("id " + roomId)
                .concat("avatarURL" + urlAvatar);
    }
}
