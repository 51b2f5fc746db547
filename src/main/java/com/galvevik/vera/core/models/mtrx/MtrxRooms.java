/*
 * Keeps an in-memory cache of the user's Matrix rooms, built from the session's room summaries,
 * and creates rooms through the Matrix session, reporting every outcome to listeners as EventBus
 * events rather than return values. Fetch requests are posted as GoFetch events and handled on an
 * async bus thread by the singleton instance, which builds a sorted RoomsList and a roomId map,
 * swaps both in and posts a copy of the list. The direct and extended chat paths first look for a
 * matching room in the cache and post its id at once; otherwise they build CreateRoomParams and
 * call createRoom. On success they force a refresh and poll the map until the new room appears
 * before posting NewRoomCreated. Server failures post a NewRoomCreated with a null id, which marks
 * hasError, and the sticky READY state event triggers the first fetch.
 */
package com.galvevik.vera.core.models.mtrx;

import android.content.Context;
import android.os.Handler;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.CreateRoomParams;
import org.matrix.androidsdk.rest.model.User;

public class MtrxRooms {

    //todo: @concerne! no ref to an activity must exist otherwise a memleak could occur
    private static final MtrxRooms instance = new MtrxRooms();

    /**
     * roomsList and roomsMap are both replaced by new, fully built objects on each rooms fetch.
     * Both hold the same MtrxRoom objects, and the map is keyed by roomId.
     */
    private static volatile RoomsList roomsList = new RoomsList();
    private static volatile Map<String, MtrxRoom> roomsMap = new HashMap<>();

    /**
     * Guards the FETCH_ROOMS handler so only one rebuild runs at a time; a request that arrives
     * while a rebuild is running is dropped, not queued, and the running rebuild's result is what
     * gets posted.
     */
    private static AtomicBoolean synchronizerFetchRooms = new AtomicBoolean(false);

    /**
     * Registering the singleton is what lets GoFetch and MtrxState events reach the onMessageEvent
     * handlers; the instance is built when the class is first loaded, and the isRegistered check
     * avoids the exception EventBus throws on a second registration.
     */
    private MtrxRooms() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    // todo:refactor mtrxRoom ?
    public static MtrxRoom getRoom(String roomId) {
        // Reads whichever map snapshot is current, so it returns null before the first fetch
        // completes and for rooms created after the last rebuild.
        return roomsMap.get(roomId);
    }

    /**
     * Return the Id of a One-to-one conversation with destMatrixId.
     *
     * @param destMatrixId
     * @return roomId or null if it does not exist
     */
    private static String getOneToOneRoomId(String destMatrixId) {

        if (roomsList.isEmpty()) {
            Logger.w("RoomList empty. Is this normal ? ");
            return null;
        }
        // Returns the first match in list order, which follows the last sort, so with several
        // direct chats with the same user the one chosen depends on the sort setting.
        for (MtrxRoom room : roomsList) {
            if (!room.isDirectChat) {
                continue;
            }

            // A null member means destMatrixId is not in this room, so the room cannot be the
            // one-to-one chat with that user.
            MemberHeader member = room.getMember(destMatrixId);
            if(member == null){
                continue;
            }
            // skip members in state 3 or 1
            if(member.state == 3 || member.state == 1){
                continue;
            }

            return room.roomId;
        }
        return null;
    }

    /**
     * Return the Id of an extended direct chat whose members are exactly the given users.
     *
     * todo : beware. if users have empty room, should we take this room?
     *
     * @param invitedUserIds
     * @return roomId or null if it does not exist
     */
    private static String getDirectExtendedRoomId(List<String> invitedUserIds) {
        // The copy keeps the caller's list in its original order; only the copy is sorted.
        List<String> invitedsorted = new ArrayList<>();
        invitedsorted.addAll(invitedUserIds);
        Collections.sort(invitedsorted);
        for (MtrxRoom room : roomsList) {

            if (!room.isDirectExtendedChat) {
                continue;
            }

            List<String> members = new ArrayList<>(room.getMembersIds());
            Collections.sort(members);
            // Comparing two sorted lists means the same ids with the same counts, in any original
            // order; for example invited [b, a] matches a room whose member ids are [a, b], but
            // [a] does not match [a, b].
            if (invitedsorted.equals(members)) {
                return room.roomId;
            }
        }
        return null;
    }


    /**
     * Each call forces a fetch and checks the map 300 ms later; calls with retry 0 to 3 each make
     * one check, and the call with retry 4 posts an error event instead, so a room that never
     * shows up is reported after four checks.
     */
    private static void sendDelayedNewRoomCreated(final NewRoomCreated event, final int retry) { //recursive function
        if (retry > 3) {
            NewRoomCreated event2 = new NewRoomCreated(null); //hasError!
            EventBus.getDefault().post(event2); //todo : streamline thread
            return;
        }
        // Forcing the fetch is needed because the new room only becomes visible to getRoom once a
        // rebuild has swapped in a map that contains it.
        fetch(true);
        try {
            // Handler() binds to the calling thread's Looper and throws if that thread has none;
            // the catch below then logs the exception and no NewRoomCreated is posted for this
            // attempt.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MtrxRoom room = getRoom(event.roomId); //checking if room exists ? TODO : directChat need extra work?
                    if (room == null) {
                        Logger.i("Retry. Room not created yet! retry " + retry);
                        // The retry runs inside the Handler callback on the same Looper thread, so
                        // its own new Handler() has a Looper to bind to.
                        sendDelayedNewRoomCreated(event, retry + 1);
                    } else {
                        EventBus.getDefault().post(event); //todo : streamline thread
                    }
                }

            }, 300);
        } catch (Exception e) {
            Logger.w("Unexpected Exception. " + e.getMessage());
        }
    }


    /**
     * Shared by the extended and named room paths; when MtrxControl is not ready it returns
     * without posting any event, so listeners waiting on NewRoomCreated get nothing.
     */
    private static void executeCreateRoom(final Context context, CreateRoomParams params) {
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return;
        }
        MtrxControl.getInstance().getMXSession().createRoom(params, new ApiCallback<String>() {

            @Override
            public void onSuccess(String roomId) {
                Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
                // The room or its summary may not exist yet right after creation, so history
                // visibility is logged only when known.
                RoomState state = (room == null || room.getRoomSummary() == null) ? null : room.getRoomSummary().getLatestRoomState();
                Logger.d("Room created. room number/id " + roomId + " " + (state == null ? "RoomState does not exists yet" : "history-visibility " + state.history_visibility));
                // Success is not reported directly; the polling waits until the local cache knows
                // the room, so a listener can look it up with getRoom.
                sendDelayedNewRoomCreated(new NewRoomCreated(roomId), 0);
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("Network error : " + e.getMessage());
                EventBus.getDefault().post(new NewRoomCreated(null));
                ErrorManager.showPopup(context,R.string.error_dialog_500,"", ErrorManager.ErrorLevel.WARNING);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("Matrix error " + e.getMessage() + " " + e.mErrorBodyAsString + " " + e.mReason + " " + e.error + " " + e.errcode);
                // The error event is posted before the popup, so listeners learn of the failure
                // even though the popup is shown on the given context.
                EventBus.getDefault().post(new NewRoomCreated(null));
                // M_ROOM_IN_USE
                if ("M_ROOM_IN_USE".equals(e.errcode)) {
                    // Room alias already taken
                    ErrorManager.showPopup(context,R.string.mtrx_error_creation_room_name_exits,"", ErrorManager.ErrorLevel.WARNING);

                } else {
                    ErrorManager.showPopup(context,R.string.error_dialog_500,"", ErrorManager.ErrorLevel.WARNING);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("Unexpected error " + e.toString());
                EventBus.getDefault().post(new NewRoomCreated(null));
                ErrorManager.showPopup(context,R.string.error_dialog_500,"", ErrorManager.ErrorLevel.WARNING);
            }
        });
    }

    /**
     * Create a room for a “direct chat” with a given user ID.
     * If a direct one-to-one conversation already exists with this user then that one will be returned.
     * Otherwise a new room will be created.
     *
     * @param destMatrixID
     */
    public static void createOneToOneRoom(final String destMatrixID) {
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. This is unexpected");
            EventBus.getDefault().post(new NewRoomCreated(null));
            return;
        }
        // Reusing an existing chat skips creation entirely; listeners get the existing id in the
        // same NewRoomCreated event a new room would produce.
        final String existingRoomId = MtrxRooms.getOneToOneRoomId(destMatrixID);
        Logger.d("Create a room with destMatrixID ? " + destMatrixID + " exists ? " + existingRoomId);
        if (existingRoomId != null) {
            EventBus.getDefault().post(new NewRoomCreated(existingRoomId));
            return;
        }

        UserProfile me = UserProfile.getCurrent();
        if(me == null){
            EventBus.getDefault().post(new NewRoomCreated(null));
            ErrorManager.showPopup(App.getAppContext(),R.string.error_dialog_500,"", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        // Encryption is used only when the profile has a Matrix section with
        // isDirectEncryptedAllowed set; a missing externalServices or Matrix entry means
        // unencrypted.
        UserProfile.Matrix m = me.externalServices == null ? null : me.externalServices.Matrix;
        boolean isEncrypted = (m != null && m.isDirectEncryptedAllowed);


        CreateRoomParams params = new CreateRoomParams();
        params.setDirectMessage();
        // The alias suffix is the current time in milliseconds, so two direct chats created in
        // separate milliseconds get distinct aliases.
        params.roomAliasName = "privatedirect_" + System.currentTimeMillis();
        params.visibility = "private";
        // Encrypted chats show history only from joining, while unencrypted chats share history
        // with members.
        if (isEncrypted) {
            params.addCryptoAlgorithm("m.megolm.v1.aes-sha2");
            params.setHistoryVisibility("joined");
        }
        else{
            params.setHistoryVisibility("shared");
        }

        List<String> invitedUsers = new ArrayList<>();
        invitedUsers.add(destMatrixID);
        params.invitedUserIds = invitedUsers; //only one


        // Create a room
        MtrxControl.getInstance().getMXSession().createRoom(params, new ApiCallback<String>() {

            @Override
            public void onSuccess(String roomId) {
                Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
                RoomState state = (room == null || room.getRoomSummary() == null) ? null : room.getRoomSummary().getLatestRoomState();
                Logger.in("Room direct chat created. room number/id " + roomId + " " + (state == null ? "RoomState does not exists yet" : "history-visibility " + state.history_visibility));

                sendDelayedNewRoomCreated(new NewRoomCreated(roomId), 0);
            }

            // Unlike executeCreateRoom, the failure callbacks here only log and post the error
            // event; no popup is shown.
            @Override
            public void onNetworkError(Exception e) {
                Logger.w(e.getMessage());
                EventBus.getDefault().post(new NewRoomCreated(null));
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w(e.mErrorBodyAsString);
                EventBus.getDefault().post(new NewRoomCreated(null));
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w(e.getMessage());
                EventBus.getDefault().post(new NewRoomCreated(null));
            }
        });
    }

    /**
     * Removes the own user id from the caller's list after the lookup and then sends that same
     * list as the invitees.
     */
    public static void createDirectExtentedRoom(List<String> invitedUserIds) {
        Logger.in();
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. This is unexpected");
            EventBus.getDefault().post(new NewRoomCreated(null));
            return;
        }

        // The lookup runs before the own id is removed, so a match requires the passed list and
        // the room's member ids to agree on whether that id is present.
        final String existingRoomId = getDirectExtendedRoomId(invitedUserIds);
        if (existingRoomId != null) {
            Logger.i("An extended room already exists!!");
            EventBus.getDefault().post(new NewRoomCreated(existingRoomId));
            return;
        }


        UserProfile me = UserProfile.getCurrent();
        if(me == null){
            EventBus.getDefault().post(new NewRoomCreated(null)); //notice UI
            ErrorManager.showPopup(App.getAppContext(),R.string.error_dialog_500,"", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        //let's get Display Names.
        //Consider quotes and empty users.
        StringBuilder sb = new StringBuilder();
        // The name joins the first word of each display name with no separator, falling back to
        // the user id when no display name is known; for example "Anna Berg" and "Carl" give
        // "AnnaCarl". The own id is still in the list here, so the own name is included if it was
        // passed.
        for (String matrixUserId : invitedUserIds) {
            User user = MtrxControl.getInstance().getMXDataHandler().getUser(matrixUserId); //should better be encapsulated in a RoomMember Class
            String displayname = matrixUserId;
            if (user != null && user.displayname != null) {
                displayname = user.displayname.trim();
            }

            // A display name that trims to empty adds nothing to the room name.
            if (displayname.length() > 0)
                sb.append(displayname.split(" ")[0]); //get first name only?!
        }

        //remove me
        invitedUserIds.remove((MtrxControl.getInstance().getMyMtrxUserId()));

        // Same encryption rule as the one-to-one chat, but history visibility below is "shared"
        // whether or not the room is encrypted.
        UserProfile.Matrix m = me.externalServices == null ? null : me.externalServices.Matrix;
        boolean isEncrypted = (m != null && m.isDirectEncryptedAllowed);

        CreateRoomParams params = new CreateRoomParams();
        params.name = sb.toString();
        params.roomAliasName = "privateextended_" + System.currentTimeMillis();
        params.visibility = "private";
        if (isEncrypted) {
            params.addCryptoAlgorithm("m.megolm.v1.aes-sha2");
        }
        params.setHistoryVisibility("shared");
        params.invitedUserIds = invitedUserIds;

        // The application context is used for error popups because this method receives no context
        // from its caller.
        executeCreateRoom(App.getAppContext(), params);
    }

    /**
     * Removes the own user id from the caller's list in place before it is used as the invite
     * list.
     */
    public static void createRoom(final Context context, String roomName, String description, List<String> invitedUserIds, boolean isEncrypted) {

        invitedUserIds.remove((MtrxControl.getInstance().getMyMtrxUserId())); //make sure that we don't invite us, its already done
        CreateRoomParams params = new CreateRoomParams();
        params.invitedUserIds = invitedUserIds;
        params.name = roomName;
        // The alias is the name with spaces removed plus a suffix, for example "Team Room" becomes
        // "TeamRoom-asAlias"; two rooms with the same name therefore clash, and the server's
        // M_ROOM_IN_USE gets its own popup in executeCreateRoom.
        params.roomAliasName = roomName.replace(" ", "") + "-asAlias"; //no whitespace in the alias
        if (description != null) {
            params.topic = description; //we send the topic only if it s not null
        }
        params.visibility = "private"; //never public

        if (isEncrypted) {
            params.addCryptoAlgorithm("m.megolm.v1.aes-sha2");
        }

        // Encrypted rooms use "joined" visibility; unencrypted rooms use "invited".
        params.setHistoryVisibility(isEncrypted ? "joined" : "invited");

        executeCreateRoom(context, params);
    }

    /**
     * Creates a room with no invitees; unlike the other overload, the topic is set even when
     * description is null.
     */
    public static void createRoom(final Context context, String roomName, String description, boolean isEncrypted, boolean isHistoryShared) {

        CreateRoomParams params = new CreateRoomParams();

        params.name = roomName;
        params.roomAliasName = roomName.replace(" ", "") + "-asAlias"; //no whitespace in the alias
        params.topic = description;
        params.visibility = "private"; //never public

        if (isEncrypted) {
            params.addCryptoAlgorithm("m.megolm.v1.aes-sha2");
        }

        // Encryption takes precedence: encrypted gives "joined" whatever isHistoryShared says;
        // unencrypted gives "shared" when isHistoryShared is true and "invited" otherwise.
        params.setHistoryVisibility(isEncrypted ? "joined" : isHistoryShared ? "shared" : "invited");

        executeCreateRoom(context, params);
    }

    public static void fetch(boolean force) {
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return;
        }

        // Without force, a rebuild is requested only when the cache is empty; otherwise the cached
        // list is posted at once.
        if (force || roomsList.isEmpty()) {
            Logger.d("Get Mtrx Rooms list");
            EventBus.getDefault().post(new GoFetch(GoFetch.FETCH_ROOMS));
        } else {
            Logger.d("MxtrControl roomsList");
            // This posts the cached list object itself, while the rebuild handler posts a clone.
            EventBus.getDefault().post(roomsList);

        }
    }

    /**
     * Invitations are not cached; every call rescans the room summaries in the async handler.
     */
    public static void fetchInvitations() {
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return;
        }

        Logger.d("Get Mtrx Rooms list");
        EventBus.getDefault().post(new GoFetch(GoFetch.FETCH_INVITATIONS));
    }

    public static boolean hasFavoriteRooms() {
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return false;
        }

        // Asks the session for rooms tagged as favourites rather than reading the local cache, so
        // it works before any fetch.
        int found = MtrxControl.getInstance().getMXSession().roomIdsWithTag("m.favourite").size();
        return found > 0;
    }

    public static void fetchSearch(String search) {
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return;
        }
        // Filters the cached rooms with a case-insensitive substring match on name or topic; for
        // example "ops" matches a room named "DevOps". Results are sorted by the same setting as
        // the main list.
        RoomsList filtered = new RoomsList();
        for (MtrxRoom room : roomsList) {
            if (room.name.toLowerCase().contains(search.toLowerCase()) || room.topic.toLowerCase().contains(search.toLowerCase())) {
                filtered.add(room);
            }
        }
        filtered.sort();
        EventBus.getDefault().post(filtered);
    }

    public static boolean isMyselfMember(String roomId){
        if (!MtrxControl.isReady()) {
            Logger.w("MxtrControl not ready. Unexpected. !!");
            // Returns true when MtrxControl is not ready, so callers treat an unknown state as
            // membership.
            return true; //probably not relevent
        }
        boolean amIMember = false;//by default
        // A room the data handler does not know gives false.
        boolean roomExists = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId,false) != null;
        if(roomExists){
            amIMember = true;
            String myUserId = MtrxControl.getInstance().getMyMtrxUserId();
            // Any membership other than ban, kick or leave, including null, counts as being a
            // member.
            String membership = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId,false).getMember(myUserId).membership;
            if(membership != null){
                switch (membership){
                    case "ban":
                    case "kick":
                    case "leave":
                        amIMember = false;
                        break;
                }
            }
        }
        Logger.in("roomID "+roomId+" iam Member ?  "+amIMember );
        return amIMember;
    }

    //todo: prepare for debounce and background process.
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(final GoFetch goFetch) {

        // Runs on an EventBus background thread because ThreadMode.ASYNC is used, so building
        // rooms never blocks the posting thread.
        if (goFetch.type == GoFetch.FETCH_ROOMS) {

            // compareAndSet lets only the first of several concurrent FETCH_ROOMS events proceed;
            // the others return at once.
            if (!synchronizerFetchRooms.compareAndSet(false, true)) {
                return;
            }

            Collection<RoomSummary> roomsSummaryCol = MtrxControl.getInstance().getRoomsSummaries();
            // A new list and map are built and swapped in, so lists already posted are not cleared
            // under their holders and readers never see a half-built cache.
            RoomsList newList = new RoomsList();
            Map<String, MtrxRoom> newMap = new HashMap<>();
            for (RoomSummary room : roomsSummaryCol) {
                try {
                    // A summary whose MtrxRoom constructor throws is logged and left out, so one
                    // bad room does not stop the rebuild.
                    MtrxRoom r = new MtrxRoom(room);
                    newList.add(r);
                    newMap.put(r.roomId, r);
                } catch (Exception e) {
                    Logger.w("Room not created." + room.getRoomId() + e);
                }
            }

            // Sorting happens before the swap, so readers never see an unsorted list.
            newList.sort();
            // The list is assigned before the map, so for a moment a reader can see the new list
            // together with the old map.
            roomsList = newList;
            roomsMap = newMap;
            // The flag is cleared before posting, so a new FETCH_ROOMS request can start while
            // subscribers handle this result.
            synchronizerFetchRooms.set(false);
            // Subscribers receive a clone, a new ArrayList holding the same MtrxRoom objects, so
            // changing its order or contents does not touch the cache.
            EventBus.getDefault().post(roomsList.clone());

        } else if (goFetch.type == GoFetch.FETCH_INVITATIONS) {
            Collection<RoomSummary> rooms = MtrxControl.getInstance().getRoomsSummaries();
            InvitationList invitations = new InvitationList();
            for (RoomSummary room : rooms) {
                // Only summaries flagged as invited become invitations.
                if (room.isInvited()) {
                    invitations.add(new MtrxInvitation(room));
                }
            }
            EventBus.getDefault().post(invitations);
        }
    }


    /**
     * Sticky delivery means a READY state posted before this instance registered is still
     * delivered at registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MtrxControl.MtrxState mtrxState) {
        Logger.d("RCV mtrxState" + mtrxState.state.name());
        if (mtrxState.state == MtrxControl.State.READY) {
            // fetch(false) builds the cache only when it is empty; on a later READY it just
            // reposts the cached list.
            fetch(false);
        }
    }

    ////////////// ==> CLASSES

    //bus event
    private static final class GoFetch {
        /**
         * Selects the branch in the async handler: FETCH_ROOMS or FETCH_INVITATIONS.
         */
        final int type;
        static final int FETCH_ROOMS = 10;
        static final int FETCH_INVITATIONS = 20;

        GoFetch(int type) {
            this.type = type;
        }
    }

    public static final class NewRoomCreated {
        public final String roomId;
        public final boolean hasError;

        public NewRoomCreated(String roomId) {
            this.roomId = roomId;
            // hasError is derived from the id, so the event is either a room id or an error, never
            // both.
            this.hasError = roomId == null;
        }
    }

    public static class InvitationList extends ArrayList<MtrxInvitation> {
        //consider sort here, from notification etc ?
    }

    public static class RoomsList extends ArrayList<MtrxRoom> {
        public void sort() {
            // Lists with fewer than two rooms are already in order, and returning early also skips
            // reading the preference.
            if (this.size() < 2) {
                return;
            }
            final Context context = App.getAppContext();
            if (!MtrxSettings.isRoomsSortedAlphabetically(context)) {
                // Without the alphabetical setting, rooms follow the reverse of MtrxRoom's natural
                // ordering.
                Collections.sort(this, Collections.<MtrxRoom>reverseOrder());
            } else {
                Collections.sort(this, new Comparator<MtrxRoom>() {
                    @Override
                    public int compare(MtrxRoom r1, MtrxRoom r2) {
                        // Lowercasing both names makes the order ignore case; for example "alpha"
                        // sorts before "Beta".
                        return r1.name.toLowerCase().compareTo(r2.name.toLowerCase());
                    }
                });
            }

        }
    }

    public static class RefreshRoomsList {
    }


    public static class RoomSelected {

        //todo: vera could send the room name beforehand, or room NAME/Title
        public final String roomName;
        public final String roomId;

        public RoomSelected(String roomId, String roomName) {
            this.roomId = roomId;
            this.roomName = roomName;
        }

    }

}
