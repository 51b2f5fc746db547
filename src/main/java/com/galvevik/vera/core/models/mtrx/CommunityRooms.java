/*
 * Talks to the server's community-room REST endpoints and bridges the results into the Matrix SDK.
 * create posts a new room. fetch loads the room list into a static instance and posts it as a
 * sticky EventBus event. inviteMe asks the server to invite the current user, then joins the
 * matching Matrix room. inviteMe finds that room in the instance left by fetch, so a fetch has to
 * complete before an invitation can become a join. Outcomes reach callers through EventBus events
 * and ErrorManager popups, not return values.
 */
package com.galvevik.vera.core.models.mtrx;

import android.os.Handler;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;

public class CommunityRooms {

    public static final String ROOM_PUBLIC_ALIAS = "#compublic_";
    public static final String ROOM_ANNOUNCEMENT_ALIAS = "#comannouncement_";
    public static final String ROOM_GROUPACD_ALIAS = "#comgroupacd_";
    public static final String ROOM_GROUPPAGING_ALIAS = "#comgroupaging_";
    public static final String ROOM_GROUPEXTENSION_ALIAS = "#comgroupextension_";

    /**
     * Gson serializes this both ways: create sends it as the request body, and fetch reads the
     * results array into it. communityChatRoomID is the server's id, and inviteMe uses
     * matrixRoomID as the matching Matrix room.
     */
    public static class CommunityRoom{
        public String roomName = null;
        public String description = null;
        public String alias = null;
        public String type = null;
        public String avatarURL = null;
        public String creationTime = null;
        public String matrixRoomID = null;
        public String communityChatRoomID = null;
        public String matrixRoomAlias = null;
        public String restUri = null;
        public boolean isEncrypted = false;

        @Override
        public String toString(){
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append("roomName: ").append(roomName).append("description").append(description);
            return sb.toString();
        }
    }

    /**
     * Posted by inviteMe. On success roomId holds the Matrix room id; on failure it holds the
     * community room id that was passed in, so subscribers must check isOK before deciding how to
     * use it.
     */
    public static class EventInvitation {
        public final String roomId;
        public final boolean isOK;
        public EventInvitation(String roomId, boolean isOK){
            this.roomId = roomId;
            this.isOK = isOK;
        }
    }

    static final String URL_COMMUNITYROOMS = ConstsRest.V2_BASE_MTRXOVERLAY + "CommunityChatRoom"; // ?search=*mail*
    static final String URL_ANNOUNCEMENTROOMS = ConstsRest.V2_BASE_MTRXOVERLAY + "AnnouncementRoom"; // ?search=*mail*
    /**
     * count and results are the list-response fields that Gson maps in fetch.
     */
    public int count = 0;
    public CommunityRoom[] results;
    /**
     * Last list parsed by fetch; inviteMe reads it to map a community room id to its Matrix room.
     */
    private static CommunityRooms instance = null;

    /**
     * Only name, description and the encryption flag are set, and Gson leaves null fields out of
     * the JSON by default. The announcement flag chooses the endpoint; it is not a field in the
     * body.
     */
    public static void create(String name, String description, boolean isAnnnouncement, boolean isEncrypted){
        CommunityRoom room = new CommunityRoom();
        room.roomName = name;
        room.description = description;
        room.isEncrypted = isEncrypted;

        try {
            String jsonRoom = new Gson().toJson(room);
            RestClient.getInstance().executePost(App.getAppContext(), (isAnnnouncement) ? URL_ANNOUNCEMENTROOMS : URL_COMMUNITYROOMS, null, jsonRoom, new RestCallback(true) {
                @Override
                public void onSuccess(Reader body) {
                    // On success the base callback runs first, then
                    // MtrxControl.activeOnNewRoom(true); this path posts no NewRoomCreated.
                    super.onSuccess(body);
                    MtrxControl.activeOnNewRoom( true );
                }

                @Override
                public void onError(Exception e) {
                    boolean isAlreadyExists = false;
                    if (e instanceof GenericException) {
                        GenericException ge = ((GenericException) e);
                        // Only a 412 with this specific server reason code counts as a duplicate
                        // name and gets its own popup. Every other failure gets the generic error
                        // popup.
                        if (ge.getReasonCode() == 412 && ge.getIstraReasonCode().equals("LAL_25_26_CommunityChatRoom_roomName")) {
                            Logger.d("error creating room - this room name already exists. " +e.getMessage());
                            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_creation_room_name_exits, "", ErrorManager.ErrorLevel.WARNING);
                            isAlreadyExists = true;
                        }
                    }

                    if (! isAlreadyExists) ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                    // Every error path posts NewRoomCreated with null, so subscribers learn that
                    // creation failed.
                    EventBus.getDefault().post(new MtrxRooms.NewRoomCreated( null ));
                }
            });
        }catch (Exception e){
            // Catches exceptions thrown synchronously while serializing or starting the request.
            // It reports them the same way as a server error, but without a popup.
            Logger.e("Unexpected exception creating overlay mtrx room ", e);
            EventBus.getDefault().post(new MtrxRooms.NewRoomCreated( null ));
        }
    }

    /**
     * Also starts a non-forced profile fetch. A non-empty filter is sent as search=*filter*, so
     * "mail" becomes "*mail*"; a null or empty filter sends no parameters.
     */
    public static void fetch(String filter){
        UserProfile.fetch(App.getAppContext(), false);
        Map<String, String> params = null;
        if (!TextUtils.isEmpty(filter)){
            params= new HashMap<>(1);
            params.put("search", '*'+filter+'*');
        }
        RestClient.getInstance().executeGet(App.getAppContext(), URL_COMMUNITYROOMS, params, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                super.onSuccess(body);
                try {
                    Logger.d("Success, get rooms!  ");

                    String bodyString = Strings.getStringFromReader(body);
                    // The whole response replaces the static instance, and postSticky keeps it on
                    // the bus so a subscriber that registers later still gets the latest list. A
                    // parse error is only logged and posts nothing.
                    instance = new Gson().fromJson(bodyString, CommunityRooms.class);

                    EventBus.getDefault().postSticky(instance);
                }catch (Exception e){
                    Logger.e("Unexpected error parsing fetch response.", e);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.d("error get rooms"+e.getMessage());
            }
        });
    }

    /**
     * Both checks run before returning, so each missing value is logged. A failure posts
     * EventInvitation with false; success joins the Matrix room and posts it with true and the
     * Matrix room id.
     */
    public static void inviteMe(final String roomId){
        String userId = UserProfile.getCurrent().userId;
        boolean isError =  false;
        if (userId == null){
            Logger.w("UserProfile not ready. Cannot invite me.");
            isError = true;
        }
        if (roomId == null){
            Logger.w("roomId is null. Cannot invite me.");
            isError = true;
        }

        if (isError) {
            EventBus.getDefault().post(new EventInvitation(roomId, false));
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // For roomId "42" the URL is URL_COMMUNITYROOMS + "/42/inviteUser", and the body carries
        // the current user's id.
        String urlInvite = URL_COMMUNITYROOMS.concat("/").concat(roomId).concat("/inviteUser");
        String jsonBody = "{\"userID\" : \"" + userId + "\"}";

        RestClient.getInstance().executePost(App.getAppContext(), urlInvite, null, jsonBody, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                super.onSuccess(body);
                try {
                    Logger.d("Invite success!  - " + Strings.getStringFromReader(body));
                    // The granted invitation is accepted: the room's Matrix room (from the fetched
                    // list) is joined, the rooms refetched, and its Matrix id posted 300 ms later.
                    for (final CommunityRoom room : instance.results) {
                        // Rooms with a different community id are skipped. If none matches,
                        // nothing is joined and no EventInvitation is posted for this success.
                        if (!roomId.equals(room.communityChatRoomID)) continue;
                        MtrxControl.getInstance().getMXDataHandler().getRoom(room.matrixRoomID, true).join(new ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void info) {
                                // After the join, the Matrix room list is refetched. The success
                                // event goes through a Handler 300 ms later and carries the Matrix
                                // room id, not the community id. new Handler() binds to the looper
                                // of the thread running this callback.
                                MtrxRooms.fetch(true);
                                new Handler().postDelayed(() -> EventBus.getDefault().post(new EventInvitation(room.matrixRoomID, true)), 300);
                            }

                            @Override
                            public void onNetworkError(Exception e) {
                                EventBus.getDefault().post(new EventInvitation(roomId, false));
                            }

                            @Override
                            public void onMatrixError(MatrixError e) {
                                EventBus.getDefault().post(new EventInvitation(roomId, false));
                            }

                            @Override
                            public void onUnexpectedError(Exception e) {
                                EventBus.getDefault().post(new EventInvitation(roomId, false));
                            }
                        });
                    }
                }catch (Exception e){
                    Logger.e( "Unexpected error parsing invite.", e);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                EventBus.getDefault().post(new EventInvitation(roomId, false));
                Logger.d("error invite "+e.getMessage());
            }
        });
    }

}
