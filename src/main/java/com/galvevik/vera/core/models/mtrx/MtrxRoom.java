/*
 * MtrxRoom turns a Matrix SDK room summary into an app-level room view. The constructor reads the
 * latest room state and sorts the room into one kind by the prefix of its first alias. It then
 * works out the name, avatar, favorite tag and own-power flag, and throws when the user should not
 * see the room. Members load on demand: getMembers posts a GoFetch on EventBus, the same instance
 * handles it on a background thread, fills membersMap and membersList, and posts the MembersList.
 * Room actions call the SDK or the REST client, then refresh the room list, re-fetch members or
 * post this room on EventBus.
 */
package com.galvevik.vera.core.models.mtrx;

import android.content.ContextWrapper;
import android.os.Handler;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.mtrx.MtrxApiCallback;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.mtrx.LinkIstraUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.matrix.androidsdk.core.ContentManager;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomAccountData;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.PowerLevels;
import org.matrix.androidsdk.rest.model.RoomMember;

/**
 * Instances sort by the timestamp of their latest known event, oldest first. Most fields are
 * snapshots taken at construction; only the methods noted below refresh them.
 */
public class MtrxRoom implements Comparable<MtrxRoom> {
    /**
     * The constructor compares these '#' prefixes against the first alias cut at its first
     * underscore.
     */
    public static final String ALIAS_DIRECT_CHAT = "#privatedirect_";
    public static final String ALIAS_DIRECT_EXTENDED_CHAT = "#privateextended_";

    /**
     * The same prefixes without the leading '#'.
     */
    static final String ALIAS_DIRECT_CHAT_CREATION = "privatedirect_";
    static final String ALIAS_DIRECT_EXTENDED_CHAT_CREATION = "privateextended_";


    /**
     * Power-level thresholds; canIdelete and canIMoveOutMembers compare the user's level against
     * POWERLEVEL_ADMIN with >=.
     */
    public static final int POWERLEVEL_USER = 0;
    public static final int POWERLEVEL_MODERATOR = 50;
    public static final int POWERLEVEL_ADMIN = 100;


    public static final int NOTIFICATION_ALL_MESSAGES = 0;
    public static final int NOTIFICATION_MENTIONS_ONLY = 1;
    public static final int NOTIFICATION_MUTE = 2;


    /**
     * EventBus payload that asks for a member fetch. Every registered MtrxRoom receives each post,
     * so requester names the one instance that must act on it.
     */
    private static final class GoFetch {
        final static int FETCH_MEMBERS = 10;
        final int type;
        final MtrxRoom requester;

        /**
         * Leaves requester null, so onMessageEvent ignores events built this way, because null
         * never equals the handling room.
         */
        GoFetch(int type) {
            this(type, null);
        }

        GoFetch(int type, MtrxRoom requester) {
            this.type = type;
            this.requester = requester;
        }
    }

    /**
     * This flag is static, so it is shared by every MtrxRoom. A GoFetch post is handled only by
     * the room that made it, which runs a fetch only if it sets the flag. Requests arriving
     * while a fetch is in progress are dropped, not queued.
     */
    private static AtomicBoolean synchronizerMembers = new AtomicBoolean(false);


    public final String roomId;
    public String urlAvatar = null;
    /**
     * Set once in the constructor by a single switch on the alias prefix, so at most one of these
     * five flags is true.
     */
    public final boolean isDirectChat;
    public final boolean isDirectExtendedChat;
    public final boolean isPublic;
    public final boolean isAnnouncement;
    public final boolean isPublicGroup;
    /**
     * Read from the summary's room tags at construction; setFavorite and isFavorite() do not
     * update this field.
     */
    public boolean isFavorite;
    public String topic = "";
    /**
     * Copied from the summary counters at construction; nothing in this class refreshes them.
     */
    public int unreadMessages = 0;
    public int highlightsCount = 0;
    public String visibility = "";
    public String name = "";
    public boolean isEncrytped = false;
    /**
     * True when the user's power level is above 80, so 100 qualifies and 50 does not;
     * getMembersSynchronous recomputes it.
     */
    public boolean isMyselfHasPowerUser = false;
    /**
     * Replaced as a whole rather than changed in place. An empty list means "not loaded yet" and
     * makes the member accessors rebuild it.
     */
    volatile MembersList membersList = new MembersList(0);
    /**
     * Holds the same members as membersList, keyed by user id; getMembersSynchronous swaps it in
     * before the list.
     */
    private volatile Map<String, MemberHeader> membersMap = new HashMap<>(0);
    private MtrxMessage lastEvent = null;
    /**
     * Stays -1 unless no MtrxMessage could be built from the latest event. It then holds that
     * event's server timestamp, so compareTo can still place the room.
     */
    private long lastNotHandledEventTimestamp = -1;


    /**
     * Throws in three cases: own membership is ban, kick or leave; a direct chat shows the user as
     * out; or power levels are missing. getRoom turns any of these into null.
     */
    MtrxRoom(RoomSummary room) throws Exception {
        boolean haveToDiscard = false;
        RoomState roomState = room.getLatestRoomState();
        roomId = room.getRoomId();
        // The SDK display name, computed with the app context, used as a fallback when room state
        // carries no name.
        final String roomNameFromSession = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false).getRoomDisplayName(new ContextWrapper(App.getAppContext()));
        this.topic = roomState.topic != null ? roomState.topic : "";
        this.visibility = roomState.visibility;
        highlightsCount = room.mHighlightsCount;
        unreadMessages = room.mNotificationCount;
        if (unreadMessages + highlightsCount > 0) {
            Logger.d("Room Creation " + roomId + " " + roomNameFromSession + "unread/highlights" + unreadMessages + "/" + highlightsCount);
            Logger.d("from roomState" + roomId + " " + roomNameFromSession + "unread/highlights" + roomState.getNotificationCount() + "/" + roomState.getHighlightCount());
        }
        isEncrytped = roomState.isEncrypted();
        final String myUserId = MtrxControl.getInstance().getMyMtrxUserId();
        // A null membership becomes "", so it falls to the default branch and the room is kept.
        final String membership = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false).getMember(myUserId).membership;
        switch (membership != null ? membership : "") {
            case "ban":
            case "kick":
            case "leave":
                haveToDiscard = true;
                break;
            default:
                haveToDiscard = false;
        }

        if (haveToDiscard) {
            throw (new Exception("Not a room member: " + roomId + "  " + roomNameFromSession + " membership " + membership));
        }
        // Called only to fill lastEvent or lastNotHandledEventTimestamp for later sorting; the
        // return value is dropped.
        getLatestEvent();


        String actualId = null;

        boolean isDirectChat = false, isDirectExtendedChat = false, isPublicRoom = false, isAnnouncement = false, isPublicGroup = false;

        // The first published alias wins over the canonical alias; with neither, the room stays
        // untyped.
        if (roomState.getAliases() != null && roomState.getAliases().size() > 0) {
            actualId = roomState.getAliases().get(0);
        } else {
            actualId = roomState.getCanonicalAlias();
        }

        if (actualId != null) {
            // Keeps the text up to the first underscore and adds "_". For example,
            // "#privatedirect_x:host" gives "#privatedirect_". An alias with no underscore gets
            // "_" appended to the whole alias, and no case matches it.
            String roomPrefixToCheck = actualId.split("_")[0] + "_";
            switch (roomPrefixToCheck) {
                case MtrxRoom.ALIAS_DIRECT_CHAT:
                    // Here the check looks only at the user's own loaded membership, not the other
                    // party's.
                    if (isDirectChatPartyOut(true)) {
                        Logger.w("Discard room direct chat - myself has been kicked / banned. ");
                        throw new Exception("Direct chat discarded. myself has been kicked  or banned. roomId " + roomId);
                    }
                    isDirectChat = true;
                    break;

                case "#comannouncement_":
                    isAnnouncement = true;
                    break;

                case "#comgroupacd_":
                case "#comgroupaging_":
                case "#comgroupextension_":
                    isPublicGroup = true;
                    break;

                case MtrxRoom.ALIAS_DIRECT_EXTENDED_CHAT:
                    isDirectExtendedChat = true;
                    break;

                case "#compublic_":
                    isPublicRoom = true;
                    break;
                default:
                    break;
            }
        }
        this.isDirectChat = isDirectChat;
        this.isDirectExtendedChat = isDirectExtendedChat;
        this.isPublic = isPublicRoom;
        this.isAnnouncement = isAnnouncement;
        this.isPublicGroup = isPublicGroup;

        // A direct chat shows the other member's avatar; other rooms use the room avatar or a
        // generated identicon.
        if (isDirectChat) {
            this.urlAvatar = initAvatarDirectChat();
        } else {
            this.urlAvatar = initAvatarRooms(roomState, roomId);
        }


        String nameResult = null;

        // For a direct chat the name is the other member's display name, which can be null and
        // then falls back to roomId below.
        if (isDirectChat) {
            nameResult = initNameDirectChat();
        } else if (roomState.name == null) {
            nameResult = roomNameFromSession;
        } else {
            nameResult = roomState.name;
        }


        if (nameResult == null) {
            Logger.w("NO name for this room !!! Unexpected " + roomId);
            nameResult = roomId;
        }
        this.name = nameResult;

        Set<String> tagIds = room.getRoomTags();
        this.isFavorite = tagIds != null && tagIds.contains("m.favourite");

        // This check comes last, so the earlier fields are already set when it throws.
        if (null == roomState.getPowerLevels()) {
            throw (new Exception("Not yet a member of this room" + roomId + " " + roomNameFromSession + "membership " + membership));
        }
        isMyselfHasPowerUser = (roomState.getPowerLevels().getUserPowerLevel(MtrxControl.getInstance().getMyMtrxUserId()) > 80);
    }


    /**
     * Returns null when the client is not ready, no summary exists for the id, or the constructor
     * throws.
     */
    public static MtrxRoom getRoom(String roomId) {
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready!!! ");
            return null;
        }

        RoomSummary room = MtrxControl.getInstance().getMXDataHandler().getStore().getSummary(roomId);
        if (room != null) {
            try {
                return new MtrxRoom(room);
            } catch (Exception e) {
                Logger.w("Cannot create message ");
            }
        }
        return null;

    }


    /**
     * Turns an SDK event into lastEvent: messages and member-state events are formatted. A
     * non-redacted encrypted event gets a content-less placeholder after asking again for its room
     * key. Other types, and redacted encrypted events, leave lastEvent as it was.
     */
    private void updateLatestEvent(Event event) {
        if (event == null) {
            return;
        }

        //Check if the event is already the last known.
        if (lastEvent != null && event.eventId.equals(lastEvent.id)) return;


        switch (event.getType()) {
            case (Event.EVENT_TYPE_MESSAGE):
                lastEvent = MtrxRoomMessages.formatMessage(event);
                break;
            case (Event.EVENT_TYPE_STATE_ROOM_MEMBER):
                lastEvent = MtrxRoomMessages.formatSystemMessage(event);
                break;
            case (Event.EVENT_TYPE_MESSAGE_ENCRYPTED):
                MtrxControl.getInstance().getMXSession().getCrypto().reRequestRoomKeyForEvent(event);
                if (event.getRedactedEventId() == null) {
                    lastEvent = new MtrxMessage(event.eventId, 14, null, event.getOriginServerTs(), null, null, null, false,null);
                }
                break;

        }
        // The fallback timestamp is kept only while no message exists. For example, a first call
        // with a topic-change event at ts=5000 leaves lastEvent null and stores 5000.
        lastNotHandledEventTimestamp = -1;
        if (lastEvent == null) {
            lastNotHandledEventTimestamp = event.getOriginServerTs();
        }

    }


    /**
     * Refreshes from the summary's latest received event before returning. It returns null when
     * the room is unknown, even if an older lastEvent exists.
     */
    public MtrxMessage getLatestEvent() {
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId);
        Event event = null;
        if (room == null) {
            return null;
        } else {
            event = room.getRoomSummary() == null ? null : room.getRoomSummary().getLatestReceivedEvent();
            updateLatestEvent(event);
        }
        return lastEvent;
    }


    /**
     * True only for ban, kick and leave; join, invite and any other value count as still in.
     */
    private boolean isMemberOut(RoomMember member) {
        boolean result = false;
        switch (member.membership) {
            case RoomMember.MEMBERSHIP_BAN:
            case RoomMember.MEMBERSHIP_KICK:
            case RoomMember.MEMBERSHIP_LEAVE:
                result = true;
                break;
        }
        return result;
    }

    /**
     * False when the room is unknown or fewer than two members are loaded. Otherwise each non-self
     * member overwrites the result, so it reflects the last one seen: in a two-person chat, true
     * only if the other party has joined.
     */
    private boolean isDirectChatPartyIsIn() {
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (null == room) {
            Logger.w("This room does not exists anymore [" + roomId + "][" + name + "]");
            return false;
        }
        boolean inMemberList = false;


        Collection<RoomMember> members = getLoadedMembers();
        if (members.size() == 0 || members.size() == 1) {
            Logger.d("Direct chat contains only one member. Is that normal");
            return false;
        }
        for (RoomMember member : members) {
            if (member.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                continue;
            } else {
                inMemberList = RoomMember.MEMBERSHIP_JOIN.equals(member.membership);
            }
        }
        return inMemberList;

    }

    /**
     * Returns true when the room is unknown. With isIncludingSelf it reports only whether the user
     * is out. Without it, it becomes true once any other member is out and stays true. For
     * example, me joined and the other party left gives true.
     */
    private boolean isDirectChatPartyOut(boolean isIncludingSelf) {
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (null == room) {
            Logger.w("This room does not exists anymore [" + roomId + "][" + name + "]");
            return true;
        }

        boolean leftRoom = false;
        Collection<RoomMember> members = getLoadedMembers();
        for (RoomMember member : members) {
            if (isIncludingSelf && member.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                leftRoom = isMemberOut(member);
            }

            if (!isIncludingSelf && !member.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                if (leftRoom || isMemberOut(member)) {
                    leftRoom = true;
                } else {
                    leftRoom = false;
                }
            }
        }
        return leftRoom;
    }


    /**
     * Takes the first loaded member who is not the user. An mxc: URL is resolved to a download
     * URL; any other value is returned as is. Returns null if no other member is loaded.
     */
    private String initAvatarDirectChat() {
        String url = null;
        for (RoomMember member : getLoadedMembers()) {
            if (member.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                continue;
            } else {
                url = member.avatarUrl;
                if (!TextUtils.isEmpty(url) && url.startsWith("mxc:")) {
                    url = MtrxControl.getInstance().resolveURL(url);
                }
                break;
            }
        }
        return url;

    }

    /**
     * Same member choice as initAvatarDirectChat; returns that member's display name or null.
     */
    private String initNameDirectChat() {
        String result = null;
        for (RoomMember member : getLoadedMembers()) {
            if (member.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId())) {
                continue;
            } else {
                result = member.displayname;
                break;
            }
        }
        return result;

    }

    /**
     * With no room avatar, it falls back to a 64x64 scaled thumbnail of the identicon derived from
     * the room id.
     */
    private String initAvatarRooms(RoomState roomState, String roomId) {
        String result = null;
        if (roomState.getAvatarUrl() != null) {
            result = MtrxControl.getInstance().resolveURL(roomState.getAvatarUrl());
        } else {
            String identicon = null;

            identicon = ContentManager.getIdenticonURL(roomId);
            result = MtrxControl.getInstance().getMXSession().getContentManager().getDownloadableThumbnailUrl(identicon,
                    64, 64, "scale");
        }
        return result;
    }


    /**
     * Does nothing unless isMyselfHasPowerUser is set, the client is ready and the room is known.
     * On success it forces a member reload two seconds later so new invites appear in membersList.
     */
    public void invite(List<String> newUserIds) {
        if (!isMyselfHasPowerUser) {
            Logger.w("This user is not allowed to invite in this room. Discard the invite.");
            return;
        }

        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready .Unexpected error");
            return;
        }

        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (room == null) {
            Logger.w("Cannot get Room. Does not exists ? ");
            return;
        }

        room.invite(MtrxControl.getInstance().getMXSession(), newUserIds,
                new MtrxApiCallback<Void>("callback-Room-Invite") {
                    @Override
                    public void onSuccess(Void info) {
                        Logger.d("Member list has been correctly invited");
                        new Handler().postDelayed(() -> getMembers(true), 2000);
                    }
                });

    }

    /**
     * Only announcement or public rooms with admin power pass canIdelete. Announcements use a
     * separate REST endpoint. The Matrix room is left only after the REST delete succeeds; errors
     * are only logged.
     */
    public void delete() {
        if (!canIdelete()) {
            Logger.w("Not allowed to delete this room!");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING, false);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("matrixRoomID", roomId);
        String url = isAnnouncement ? CommunityRooms.URL_ANNOUNCEMENTROOMS : CommunityRooms.URL_COMMUNITYROOMS;
        RestClient.getInstance().executeDelete(App.getAppContext(), url, params,
                new RestCallback() {
                    @Override
                    public void onSuccess(Reader result) {
                        super.onSuccess(result);
                        Logger.d("Delete room Success Istra side. Leave it now.");
                        leave();
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        Logger.w("Error on delete room. " + e.getMessage());
                    }

                }
        );
    }

    /**
     * A not-ready client is only logged and the method continues. An unknown room, a success or a
     * Matrix error all trigger a forced room-list fetch; network and unexpected errors are only
     * logged.
     */
    public void leave() {
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. This is unexpected");
        }
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId);
        if (room == null) {
            MtrxRooms.fetch(true);
            return;
        }

        room.leave(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                MtrxRooms.fetch(true);
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w(e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("Error leaving the room. Already left?  " + e.mErrorBodyAsString);
                MtrxRooms.fetch(true);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w(e.getMessage());
            }
        });

    }

    /**
     * Reads the live account data and looks only at the first tag key, so a room whose first key
     * is another tag reads false. Exceptions also give false.
     */
    public boolean isFavorite() {
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return false;
        }
        boolean isFavorite = false;
        try {
            Room mxRoom = MtrxControl.getInstance().getMXSession().getDataHandler().getRoom(roomId);
            if (mxRoom != null) {
                RoomAccountData accountData = mxRoom.getAccountData();
                String keyTags = (accountData != null && accountData.hasTags()) ? accountData.getKeys().iterator().next() : null;
                isFavorite = "m.favourite".equals(keyTags);
            }
        } catch (Exception e) {
            Logger.w("Error : " + e.getLocalizedMessage());
        }
        return isFavorite;
    }

    /**
     * Replaces the first existing tag rather than adding one, so clearing a favorite sets
     * m.lowpriority instead of removing the tag. The requested order puts the room at index 0 of
     * that tag.
     */
    public void setFavorite(boolean isFavorite) {
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return;
        }

        try {
            Room mxRoom = MtrxControl.getInstance().getMXSession().getDataHandler().getRoom(roomId);
            if (mxRoom != null) {
                String tagId = isFavorite ? "m.favourite" : "m.lowpriority";
                RoomAccountData accountData = mxRoom.getAccountData();
                String keyTags = (accountData != null && accountData.hasTags()) ? accountData.getKeys().iterator().next() : null;
                mxRoom.replaceTag(keyTags, tagId,
                        MtrxControl.getInstance().getMXSession().tagOrderToBeAtIndex(0, Integer.MAX_VALUE, tagId),
                        new MtrxApiCallback<Void>("Room-CallBack-replaceTag") {
                        });
            }
        } catch (Exception e) {
            Logger.w("Error : " + e.getMessage());
        }
    }

    /**
     * The same checks, in the same order, as canIWriteWithReason, reduced to a boolean.
     */
    public boolean canIwrite() {

        // For writing, only the other party's membership matters; one member out of a direct chat
        // blocks it.
        if (isDirectChat && isDirectChatPartyOut(false)) return false;

        // An encrypted direct chat also needs the other party joined, not just invited.
        if (isDirectChat && isEncrytped && !isDirectChatPartyIsIn()) {
            return false;
        }

        PowerLevels pl = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getState().getPowerLevels();

        return pl != null && pl.maySendMessage(MtrxControl.getInstance().getMyMtrxUserId());
    }

    /**
     * Codes returned by canIWriteWithReason; the first failing check decides which one.
     */
    public static final int WRITE_ALLOWED = 0;

    public static final int WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT = 15;
    public static final int WRITE_NOT_ALLOWED_MEMBER_NOT_YET_JOINED = 17;
    public static final int WRITE_NOT_ALLOWED_NO_POWER_TO = 18;

    public int canIWriteWithReason() {

        if (isDirectChat && isDirectChatPartyOut(false))
            return WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT;

        if (isDirectChat && isEncrytped && !isDirectChatPartyIsIn()) {
            return WRITE_NOT_ALLOWED_MEMBER_NOT_YET_JOINED;
        }

        PowerLevels pl = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getState().getPowerLevels();

        if (pl == null || !pl.maySendMessage(MtrxControl.getInstance().getMyMtrxUserId()))
            return WRITE_NOT_ALLOWED_NO_POWER_TO;

        return WRITE_ALLOWED;
    }

    /**
     * Reads the current room state rather than the snapshot taken at construction; missing power
     * levels count as POWERLEVEL_USER.
     */
    public int getMyPowerLevel() {

        PowerLevels pl = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId).getState().getPowerLevels();
        if (pl != null) {

            return pl.getUserPowerLevel(MtrxControl.getInstance().getMyMtrxUserId());
        }
        return POWERLEVEL_USER;
    }


    /**
     * Other room kinds are never deletable here, whatever the user's power.
     */
    public boolean canIdelete() {
        boolean result = false;
        if (isAnnouncement || isPublic) {
            result = getMyPowerLevel() >= POWERLEVEL_ADMIN;
        }
        return result;
    }

    public boolean canILeave() {
        return !isAnnouncement && !isPublicGroup;
    }

    public boolean canIMoveOutMembers() {
        return !isAnnouncement && getMyPowerLevel() >= POWERLEVEL_ADMIN;
    }


    /**
     * A forced call or an empty cache registers this instance and posts a GoFetch that
     * onMessageEvent handles off the calling thread. Registration must come first or no handler
     * gets the event. Otherwise the cached membersList is posted at once.
     */
    public void getMembers(boolean isForcing) {

        Logger.d("Is this room is direct chat ? " + isDirectChat);

        if (isForcing || membersList.isEmpty()) {

            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            EventBus.getDefault().post(new GoFetch(GoFetch.FETCH_MEMBERS, this));
        } else {
            EventBus.getDefault().post(membersList);
        }

    }

    /**
     * Builds members synchronously on the calling thread when the cache is empty. Returns a fresh
     * list of all mapped ids, including left and banned members, in HashMap order.
     */
    public List<String> getMembersIds() {
        if (membersList.isEmpty()) {
            getMembersSynchronous();
        }
        List<String> membersIds = new ArrayList<>();
        membersIds.addAll(membersMap.keySet());
        return membersIds;
    }

    /**
     * Only state 0 or 2 counts; unknown ids, left, banned and unknown states give false.
     */
    public boolean isInMemberList(String userId) {
        if (membersList.isEmpty()) {
            getMembersSynchronous();
        }
        Logger.d("Is an Active member ? " + userId + "  exists ?  " + membersMap.containsKey(userId));
        // 0 = joined, 2 = invited
        return membersMap.containsKey(userId) && (membersMap.get(userId).state == 0 || membersMap.get(userId).state == 2);
    }

    /**
     * Returns null for an id not in the room or skipped as a server member.
     */
    public MemberHeader getMember(String userId) {
        if (membersList.isEmpty()) {
            getMembersSynchronous();
        }
        return membersMap.get(userId);
    }

    /**
     * The local topic changes and this room is posted only after the server confirms.
     */
    public void setTopic(final String nTopic) {
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl not ready. this is unexpected");
            return;
        }
        Room mxRoom = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (null == mxRoom) {
            Logger.w("This room is not found. Unexpected!");
            return;
        }

        mxRoom.updateTopic(nTopic, new MtrxApiCallback<Void>("Mtrx-Room-CallBack-UpdateTopic") {
            @Override
            public void onSuccess(Void info) {
                topic = nTopic;
                EventBus.getDefault().post(MtrxRoom.this);
            }
        });
    }

    /**
     * Direct chats are refused, since their name comes from the other member.
     */
    public void setName(final String nName) {

        if (this.isDirectChat) {
            Logger.w("Cannot update name room for one to one!");
            return;
        }

        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl not ready. this is unexpected");
            return;
        }
        Room mxRoom = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (null == mxRoom) {
            Logger.w("This room is not found. Unexpected!");
            return;
        }
        mxRoom.updateName(nName, new MtrxApiCallback<Void>("MtrxRoom-Callback-updateName") {
            @Override
            public void onSuccess(Void info) {
                name = nName;
                EventBus.getDefault().post(MtrxRoom.this);
            }
        });
    }

    @Override
    public String toString() {
        return (new StringBuilder(super.toString())).append("Id ").append(roomId).append(" name : ").append(name).append(" isDirectChat :").append(isDirectChat).append(" unreadMessages : ").append(unreadMessages).append(" topic : ").append(topic).append(" avatar: ").append(urlAvatar).toString();

    }


    /**
     * Rebuilds both member caches from the loaded members, skipping those
     * LinkIstraUtils.isServerIstraMember reports for by name. It also recomputes
     * isMyselfHasPowerUser from the user's own entry.
     */
    private void getMembersSynchronous() {

        //get data from Matrix.
        Logger.d("Start get members");

        Collection<RoomMember> members = getLoadedMembers();
        ArrayList<MemberHeader> syncMembersList = new ArrayList<>(members.size());
        for (RoomMember member : members) {
            if (LinkIstraUtils.isServerIstraMember(member.getName())) {
                continue;
            }

            boolean isMySelf = member.getUserId().equals(MtrxControl.getInstance().getMyMtrxUserId());

            // member states: 0 joined, 1 left or kicked, 2 invited, 3 banned, 4 unknown
            int state = 4;
            // A null membership leaves state at 4.
            if (member.membership != null) {
                switch (member.membership) {
                    case (RoomMember.MEMBERSHIP_INVITE):
                        state = 2;
                        break;
                    case (RoomMember.MEMBERSHIP_LEAVE):
                    case (RoomMember.MEMBERSHIP_KICK):
                        state = 1;
                        break;
                    case (RoomMember.MEMBERSHIP_JOIN):
                        state = 0;
                        break;
                    case (RoomMember.MEMBERSHIP_BAN):
                        state = 3;
                        break;

                    default:
                        state = 4;
                        Logger.w("Unknow membership state. " + member.membership);
                }
            }

            MemberHeader memberHeader = new MemberHeader(member.getUserId(), member.getName(), member.getAvatarUrl(), isMySelf, state, roomId);
            if (isMySelf) {
                Logger.d("Myself as menmber. powerLevel " + memberHeader.getMemberPowerLevel());
                isMyselfHasPowerUser = memberHeader.getMemberPowerLevel() > 80 ? true : false;
            }
            syncMembersList.add(memberHeader);
        }
        // If an id appeared twice, the map would keep the later header while the list keeps both.
        Map<String, MemberHeader> syncMembersMap = new HashMap<>(syncMembersList.size());
        for (MemberHeader member : syncMembersList) {
            syncMembersMap.put(member.id, member);
        }
        // The map is assigned before the list, so a reader who sees a non-empty list also sees the
        // matching map.
        membersMap = syncMembersMap;
        membersList = new MembersList(syncMembersList);
    }

    /**
     * Returns null when the room is unknown or has no summary.
     */
    private RoomState getLatestRoomState() {
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        if (room == null) {
            return null;
        }
        RoomSummary summary = room.getRoomSummary();
        return summary == null
                ? null
                : summary.getLatestRoomState();
    }

    /**
     * Returns an empty list instead of null so callers can loop without checking.
     */
    private List<RoomMember> getLoadedMembers() {
        RoomState roomState = getLatestRoomState();
        return roomState == null
                ? Collections.emptyList()
                : roomState.getLoadedMembers();
    }


    /**
     * ASYNC mode runs this on an EventBus background thread. Every registered room gets the event,
     * so anything not requested by this instance is ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(GoFetch event) {
        if (event.type != GoFetch.FETCH_MEMBERS || event.requester != this)
            return;

        // The flag is shared by all rooms, so a fetch for any room makes this request drop. The
        // room unregisters and posts no list, and the caller must ask again.
        if (!synchronizerMembers.compareAndSet(false, true)) {
            Logger.d("Get members list already pending");
            EventBus.getDefault().unregister(this);
            return;
        }

        // The finally block resets the flag and unregisters even when building throws. The list is
        // posted only after a normal return.
        try {
            getMembersSynchronous();
            MtrxKeys.verifyDevices(getMembersIds());
        } finally {
            synchronizerMembers.set(false);
            EventBus.getDefault().unregister(this);
        }
        EventBus.getDefault().post(membersList);

    }


    /**
     * Refreshes the other room's latest event but uses this room's cached lastEvent. Falls back to
     * lastNotHandledEventTimestamp, which is -1 when nothing is known. For example, this room at
     * 1000 and the other at 2000 gives -1, so older rooms sort first.
     */
    @Override
    public int compareTo(MtrxRoom room) {
        MtrxMessage String2lEvent = room.getLatestEvent();
        long timestamp2 = String2lEvent == null ? room.lastNotHandledEventTimestamp : String2lEvent.timestamp;

        MtrxMessage String1lEvent = lastEvent;
        long timestamp1 = (String1lEvent == null) ? this.lastNotHandledEventTimestamp : String1lEvent.timestamp;

        return timestamp1 < timestamp2? -1 : (timestamp1 == timestamp2) ? 0 : 1;
    }

    /**
     * The member list type posted on EventBus. hasExternalMembers is worked out once, when built
     * from another list: true if any member has isInternalUser false. Later additions do not
     * update it, and the capacity constructor leaves it false.
     */
    public static class MembersList extends ArrayList<MemberHeader> {
        private boolean hasExternalMembers = false;

        public MembersList(int capacity) {
            super(capacity);
        }

        public MembersList(ArrayList<MemberHeader> members) {
            super(members);
            for (MemberHeader member : members) {
                if (!member.isInternalUser) {
                    hasExternalMembers = true;
                    break;
                }
            }
        }

        public boolean hasExternalMembers() {
            return hasExternalMembers;
        }


    }

}
