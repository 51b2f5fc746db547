/*
 * Represents one member of a Matrix room and carries the moderation actions on that member. Each
 * instance keeps the room id and looks the room up again on every call. Permission checks go
 * through the app's room models, and the kick, ban, unban-and-reinvite and power-level changes go
 * through the Matrix SDK data handler. Every successful action asks the app's room model to
 * refresh its members. Failures are only logged, so callers get no result back.
 */
package com.galvevik.vera.core.models.mtrx;

import com.galvevik.vera.core.mtrx.MtrxApiCallback;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.mtrx.LinkIstraUtils;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.rest.model.PowerLevels;

public class MemberHeader {

    // Member States
    public static final int STATE_JOIN = 0;
    public static final int STATE_LEFT = 1;
    public static final int STATE_INVITE = 2;
    public static final int STATE_BAN = 3;

    public static final int STATE_NA = 4;

    private String roomId = null;
    public final String id;
    public final String name;
    public final String urlAvatar;
    public final boolean isInternalUser;

    public final boolean isMyself;
    /**
     * One of the STATE_ constants; public and mutable, unlike the identity fields.
     */
    public int state = 0;

    /**
     * urlAvatar is read from the member entry of the Matrix room in the SDK data handler, so that
     * room and member must already be loaded when the header is built. isInternalUser is derived
     * from the user id alone.
     */
    public MemberHeader( String userId, String name, String avatarUrl, boolean isMyself, int state, String roomId) {
        this.id = userId;
        this.roomId = roomId;

        this.name = name;
        this.urlAvatar = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getMember(userId).avatarUrl;
        this.isMyself = isMyself;
        this.state = state;
        this.isInternalUser = LinkIstraUtils.isInternalIstraMember(userId);

    }

    /**
     * Returns false when the app room model does not know the room; otherwise the room model
     * decides.
     */
    public boolean canIMoveOut(){
        MtrxRoom room = MtrxRoom.getRoom(roomId);
        if (room == null) return false;
        return room.canIMoveOutMembers();
    }

    /**
     * The checks run in order: the app room must be known, the current user must have the power
     * flag, and the SDK must hold the Matrix room. Any failed check logs and returns without
     * sending a request.
     */
    public void kick(){
        MtrxRoom  room = MtrxRooms.getRoom(roomId);
        if (room == null) {
            Logger.w("Unexpected. cannot kick. room is unknown. ");
            return;
        }

        if (!room.isMyselfHasPowerUser) {
            Logger.w("Not allowed to kick users !!! ");
            return;
        }

        final Room mxRoom = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if ( mxRoom == null) {
            Logger.w( "Cannot kick a user. Room does not exists within the list. Unexpected!" );
            return;
        }

        // The kick is sent with a fixed reason string. On success the member list is refreshed so
        // this member's new state appears.
        mxRoom.kick(id, "because", new ApiCallback<Void>(){

            @Override
            public void onSuccess(Void info) {
                Logger.d("Member has been kicked off " + id + " " + name);
                getMembers();
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("RCV network error" + e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("RCV matrix error" + e.mErrorBodyAsString);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("RCV unxepcted error" + e);
            }
        });
    }

    /**
     * Unlike kick, only MtrxControl readiness is checked before the request, and the ban is sent
     * without a reason.
     */
    public void ban() {

        if ( ! MtrxControl.isReady() ) {
            Logger.w("MtrxControl not ready. this is unexpected");
            return;
        }
        Room mxRoom = MtrxControl.getInstance().getMXDataHandler().getRoom( roomId );

        mxRoom.ban(id, null, new ApiCallback<Void>(){

            @Override
            public void onSuccess(Void info) {
                Logger.d("Member is banned!");
                getMembers();
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("RCV network error" + e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("RCV matrix error" + e.mErrorBodyAsString);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("RCV unxepcted error" + e);
            }
        });
    }

    public void unban(){

        if ( ! MtrxControl.isReady() ) {
            Logger.w("MtrxControl not ready. this is unexpected");
            return;
        }
        Room mxRoom = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId);

        // Unban and invite run in sequence: the invite is sent only after the unban succeeds. A
        // successful pair therefore leaves the user invited rather than just unbanned, and members
        // are refreshed only after the invite.
        mxRoom.unban(id, new ApiCallback<Void>(){

            @Override
            public void onSuccess(Void info) {
                Logger.d("Member is unban! Now send invite.");

                MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).invite(MtrxControl.getInstance().getMXSession(), id, new MtrxApiCallback<Void>("callback MemberHeader-Invite") {
                    @Override
                    public void onSuccess(Void info) {
                        Logger.d("Member is invited!");
                        getMembers();
                    }
                });
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("RCV network error" + e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("RCV matrix error" + e.mErrorBodyAsString);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("RCV unxepcted error" + e);
            }
        });
    }

    /**
     * Returns 0 when MtrxControl is not ready or the room state has no power levels; otherwise
     * returns the SDK's level for this member's id.
     */
    public int getMemberPowerLevel() {
        if ( ! MtrxControl.isReady() ) {
            Logger.w("MtrxControl not ready. this is unexpected");
            return 0;
        }

        Room mxRoom = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId);
        PowerLevels powerLevels = mxRoom.getState().getPowerLevels();

        int userPowerLevel = (powerLevels != null) ? powerLevels.getUserPowerLevel(id) : 0;
        return userPowerLevel;
    }

    /**
     * Applies newPowerLevel to the userId argument, which need not be this header's id. Success
     * refreshes the members of this header's room.
     */
    public void updateMemberPowerLevels(String userId, final int newPowerLevel){
        Room mxRoom = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId);
        mxRoom.updateUserPowerLevels(userId, newPowerLevel,  new ApiCallback<Void>(){

            @Override
            public void onSuccess(Void info) {
                Logger.d("Member power is set to " + newPowerLevel);
                getMembers();
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("RCV network error" + e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("RCV matrix error" + e.mErrorBodyAsString);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("RCV unxepcted error" + e);
            }
        });
    }

    /**
     * Shared success step of every action: it forces the app room model to reload its members, or
     * logs and does nothing when the room is not in its list.
     */
    private void getMembers(){
        MtrxRoom room = MtrxRoom.getRoom(roomId);
        if ( room == null ) {
            Logger.w( "Action on member. Room does not exists within the list. This is unexpected" );
            return;
        }
        room.getMembers( true );
    }

    @Override
    public String toString(){
        StringBuilder sb =  new StringBuilder(super.toString());
        sb.append("name [").append("XXX");
        sb.append("] id [" + id).append("] state [" + state).append("]");
        return sb.toString();
    }

}
