/*
 * Wraps one Matrix room's timeline for the UI and provides static helpers that send, search,
 * thread and delete messages in any room. Every result reaches the UI as an EventBus post and is
 * never returned: pages of history as MtrxRoomMessagesList, search hits as
 * MtrxRoomMessagesSearchList, per-message send progress as NewMessage and removals as
 * DeletedMessage. Raw SDK events are turned into MtrxMessage objects by formatMessage and
 * formatSystemMessage, which return null for anything they do not handle. Messages sent from this
 * device carry a local transaction id through SENDING, SENT and, when their echo returns on a
 * timeline, ROUNDTRIP_COMPLETE. The static echoTransactions map links the send callbacks to the
 * timeline listener. An instance must be constructed, then asked for pages with fetchMessages, and
 * finally released with destroy.
 */
package com.galvevik.vera.core.models.mtrx;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.core.mtrx.MtrxMediaUploadListener;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.JsonUtils;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomMediaMessage;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.timeline.EventTimeline;
import org.matrix.androidsdk.data.timeline.EventTimelineFactory;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.EventContent;
import org.matrix.androidsdk.rest.model.message.AudioMessage;
import org.matrix.androidsdk.rest.model.message.FileMessage;
import org.matrix.androidsdk.rest.model.message.ImageMessage;
import org.matrix.androidsdk.rest.model.message.Message;
import org.matrix.androidsdk.rest.model.message.VideoMessage;
import org.matrix.androidsdk.rest.model.search.SearchResponse;
import org.matrix.androidsdk.rest.model.search.SearchResult;

/**
 * Instance state covers a single room's timeline and paging. The static methods use only their
 * arguments, the SDK singletons and the shared echoTransactions map.
 */
public class MtrxRoomMessages {

    /**
     * sendImageMessage caps each thumbnail dimension at this value and keeps smaller sizes
     * unchanged.
     */
    private static final int THUMBNAIL_WIDTH = 450 ;//px
    private static final int THUMBNAIL_HEIGHT = 450;//px
    /**
     * Maps the server event id of a message sent from here to its local transaction id. The send
     * success callbacks add entries and the timeline listener removes them when the echo arrives.
     * It is static, so all instances and send paths share it.
     */
    private static final HashMap<String, Long> echoTransactions = new HashMap<>(3);

    private MtrxRoom mtrxRoom = null;
    /**
     * Collects the page being back-paginated. fetchMessages replaces it with a new list on each
     * call, so a list already posted is not changed by later events.
     */
    private MtrxRoomMessagesList<MtrxMessage> messagesList = null;
    /**
     * Accumulates pages while history is loaded back to eventID, with older pages placed in front.
     */
    private MtrxRoomMessagesList<MtrxMessage> saveListOnEventID = new MtrxRoomMessagesList<>();
    /**
     * Null when the room could not be resolved at construction. destroy, hasOlderMessages and
     * fetchMessages all check for that.
     */
    private final EventTimeline timeLine;
    /**
     * Becomes true once a read receipt has been sent, and then stops unforced resetCounter calls.
     */
    private boolean resetCounters = false;
    /**
     * Event id that fetchMessages keeps paging back towards. Null means plain paging, and it is
     * cleared once the event is found.
     */
    private String eventID = null;

    /**
     * Resolves the app-level room first and the SDK room second. If either is missing, timeLine
     * stays null and no listener is attached. When only the SDK room is missing, roomExist still
     * returns true while timeLine is null.
     */
    public MtrxRoomMessages(final String roomId, String eventID){
        messagesList = new MtrxRoomMessagesList<>();
        mtrxRoom = MtrxRooms.getRoom(roomId);
        if (mtrxRoom==null){
            Logger.w(" This room cannot be retrieved. This is unexpected. id "+roomId);
            timeLine = null;
            return;
        }
        mtrxRoom.getMembers(false);

        Room room = null;
        if (MtrxControl.isReady()) {
            room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        }

        if (room==null){
            Logger.w(" This room detail cannot be retrieved. This is unexpected. id "+roomId);
            timeLine = null;
            return;
        }
        this.eventID = eventID;
        // From here on, every event this timeline delivers, whether from back pagination or live,
        // goes through timeLineListener until destroy detaches it.
        timeLine = room.getTimeline();
        timeLine.addEventTimelineListener(timeLineListener);
        timeLine.initHistory();
    }

    /**
     * Always returns a two-element array holding the avatar url and the name, in that order. Both
     * are null when the room or the member is unknown.
     */
    private static String [] getSenderAttributes(String roomId, String userId){
        if (MtrxRooms.getRoom(roomId)==null)
            return new String[] {null, null};
        MemberHeader memberHeader = MtrxRooms.getRoom(roomId).getMember(userId);
        return (memberHeader==null ) ? new String[]{null, null} : new String[]{memberHeader.urlAvatar, memberHeader.name};
    }


    /**
     * Turns a message event into an MtrxMessage. It returns null for content that cannot be
     * parsed, a missing msgtype or an msgtype it does not handle, so every caller must check for
     * null. Content missing a required field such as body can throw, which is why the search paths
     * wrap calls in try/catch.
     */
    static MtrxMessage formatMessage(Event event){
        String msgtype;
        String format;
        JsonObject eventContentObject = event.getContentAsJsonObject();
        if(eventContentObject == null){
            Logger.w("RCV unparsable event."+event);
            return null;
        }

        // Without a msgtype the event cannot be routed to any case below, so it is dropped here.
        msgtype = eventContentObject.get("msgtype")==null ? null : eventContentObject.get("msgtype").getAsString();
        if (msgtype == null){
            Logger.w("Msg type null. "+event.toString());
            return null;
        }


        format = (eventContentObject.get("format")==null)? null :eventContentObject.get("format").getAsString();
        String [] senderAttributes = getSenderAttributes(event.roomId, event.getSender());
        String avatarUrl;
        // The avatar comes from the SDK room member, not from senderAttributes. Any failure, such
        // as a missing room or member, ends in a null avatar instead of an exception.
        try {
            avatarUrl = MtrxControl.getInstance().getMXDataHandler().getRoom(event.roomId).getMember(event.getSender()).avatarUrl;
        }catch (Exception err){
            avatarUrl = null;
            Logger.d("Cannot retrieve url avatar");
        }
        // A displayName field in the content overrides the member name from getSenderAttributes.
        String senterDisplayName = (eventContentObject.get("displayName")==null)? senderAttributes[1] :eventContentObject.get("displayName").getAsString();

        switch (msgtype){
            // Emote, notice and text share one path, and all three need a body field.
            case Message.MSGTYPE_EMOTE :
            case Message.MSGTYPE_NOTICE:
            case Message.MSGTYPE_TEXT :
                /* A reply in a thread carries the thread description as JSON in formatted_body */
                MtrxMessage.RepliedThread repliedThread = null;
                String textContent;
                // Only this format carries a RepliedThread as JSON text in formatted_body, which
                // Gson parses. For any other format, formatted_body is ignored and repliedThread
                // stays null.
                if ("com.galvevik.replyThreadV1.json".equals(format)){
                    Gson gson = new Gson();
                    String jsonThread = eventContentObject.get("formatted_body").getAsString();
                    repliedThread = gson.fromJson(jsonThread, MtrxMessage.RepliedThread.class);
                    textContent = eventContentObject.get("body").getAsString();
                }else  {
                    textContent = eventContentObject.get("body").getAsString();
                }
                return new MtrxMessage(event.eventId, 10,
                        textContent,
                        event.getOriginServerTs(), event.getSender(),
                        senterDisplayName, avatarUrl,  false, repliedThread);


            // The content is converted through the SDK's JsonUtils and wrapped in an ImageDetail.
            case Message.MSGTYPE_IMAGE:
                ImageMessage img = JsonUtils.toImageMessage(eventContentObject);
                MtrxMessage.ImageDetail imgDetail = new MtrxMessage.ImageDetail(img);
                return new MtrxMessage(event.eventId, 11,
                        event.getOriginServerTs(), event.getSender(),
                        senterDisplayName, avatarUrl, imgDetail);

            case Message.MSGTYPE_VIDEO:
                VideoMessage  video = JsonUtils.toVideoMessage(eventContentObject);
                // A video whose info has no size is recorded with size 0.
                MtrxMessage.FileDetail videoDetail = new MtrxMessage.FileDetail(video.getMimeType(),
                        video.body,
                        video.getUrl(),
                        (video.info.size==null) ? 0 : video.info.size,
                        video.file);
                return new MtrxMessage(event.eventId, 17,
                        event.getOriginServerTs(), event.getSender(),
                        senterDisplayName, avatarUrl, videoDetail);

            case Message.MSGTYPE_AUDIO:
                AudioMessage audio = JsonUtils.toAudioMessage(eventContentObject);
                Logger.d("Format message audio - localContent " + audio.isLocalContent());
                String mimeType = audio.getMimeType();
                // The audio and file cases take info.size directly.
                long audioSize = audio.info.size;
                MtrxMessage.AudioDetail audioDetail = new MtrxMessage.AudioDetail(mimeType,
                        audio.body,
                        audio.getUrl(),
                        audioSize,
                        audio.file);

                return new MtrxMessage(event.eventId, 12,
                        event.getOriginServerTs(), event.getSender(),
                        senterDisplayName, avatarUrl, audioDetail);

            case Message.MSGTYPE_FILE:
                FileMessage file = JsonUtils.toFileMessage(eventContentObject);
                Logger.d("Format message file - localContent " + file.isLocalContent());
                String fileMimeType = file.getMimeType();
                long fileSize = file.info.size;
                MtrxMessage.FileDetail fileDetail = new MtrxMessage.FileDetail(fileMimeType,
                        file.body,
                        file.getUrl(),
                        fileSize,
                        file.file);
                return new MtrxMessage(event.eventId, 15,
                        event.getOriginServerTs(), event.getSender(),
                        senterDisplayName, avatarUrl, fileDetail);

            // Unhandled msgtypes are logged and end in the null return below.
            default:
                Logger.d("Unknown type message "+eventContentObject);
                break;

        }
        return null;
    }

    /**
     * For content uris, the name comes from the provider's DISPLAY_NAME column. If there is none,
     * or the uri has another scheme, the last path segment is used. For example, path
     * /storage/x/report.pdf gives report.pdf, and a path without a slash is returned whole. A null
     * uri gives null.
     */
    private static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }



    /**
     * Loads a thread by paging a temporary timeline around the root event. It keeps the root and
     * every reply whose RepliedThread root id matches, then posts them sorted by timestamp. Each
     * outcome posts a MtrxRoomMessagesList, so a subscriber always gets an answer, possibly empty.
     */
    public static void searchThread(String roomId, String idRootEvent){
        Logger.d("Search thread roomId "+roomId + " idRootEvent "+idRootEvent);
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(idRootEvent)){
            Logger.w("Cannot execute searchTread. invalid paramters");
            // Invalid arguments still post an empty list, so a waiting subscriber is not left
            // hanging.
            EventBus.getDefault().post(new MtrxRoomMessagesList<>());
            return;
        }
        final MtrxRoomMessagesList<MtrxMessage> threadList = new MtrxRoomMessagesList<>();
        // This is a separate past timeline anchored at the root event, apart from any instance's
        // timeLine, so events seen here never reach timeLineListener.
        EventTimeline timeLineTemp = EventTimelineFactory.pastTimeline(MtrxControl.getInstance().getMXDataHandler(), roomId, idRootEvent);
        final EventTimeline.Listener tmpListener = new EventTimeline.Listener() {
            @Override
            public void onEvent(Event event, EventTimeline.Direction direction, RoomState roomState) {
                try {
                    String format;

                    JsonObject eventContentObject = event.getContentAsJsonObject();

                    format = (eventContentObject.get("format") == null) ? null : eventContentObject.get("format").getAsString();


                    // The root event is kept whatever its format.
                    if (idRootEvent.equals(event.eventId)) {
                        MtrxMessage msg = formatMessage(event);
                        if (msg != null)
                            threadList.add(0, msg);
                    }else if ("com.galvevik.replyThreadV1.json".equals(format)) {
                        /* keep only the replies that belong to this thread */
                        MtrxMessage msg = formatMessage(event);
                        if (msg != null && msg.repliedThread != null
                                && msg.repliedThread.root != null
                                && idRootEvent.equals(msg.repliedThread.root.eventId)) {
                            threadList.add(0, msg);
                        }
                    }
                }catch (Exception err){
                    Logger.w("Error onEvent "+err.getMessage());
                }
            }
        };
        timeLineTemp.addEventTimelineListener(tmpListener);

        // Pages around the anchor with a limit of 3000. Each of the four outcomes detaches the
        // listener before posting, and the error paths post whatever was collected so far.
        timeLineTemp.resetPaginationAroundInitialEvent(3000, new ApiCallback<Void>() {
            @Override public void onSuccess(Void aVoid) {
                Logger.d("Reset paginate OK. send list thread"+threadList.size());
                // Events are inserted at index 0 in arrival order, so the list is sorted here. For
                // example, timestamps 300, 100, 200 become 100, 200, 300.
                Collections.sort(threadList, new Comparator<MtrxMessage>() {
                    @Override
                    public int compare(MtrxMessage t0, MtrxMessage t1) {
                        return Long.compare(t0.timestamp, t1.timestamp);
                    }
                });
                timeLineTemp.removeEventTimelineListener(tmpListener);
                EventBus.getDefault().post(threadList);
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("Search thread on error "+e.getMessage());
                timeLineTemp.removeEventTimelineListener(tmpListener);
                EventBus.getDefault().post(threadList);

            }

            @Override
            public void onMatrixError(MatrixError matrixError) {
                Logger.w("Search thread on error "+matrixError.getMessage());
                timeLineTemp.removeEventTimelineListener(tmpListener);
                EventBus.getDefault().post(threadList);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("Search thread on error "+e.getMessage());
                timeLineTemp.removeEventTimelineListener(tmpListener);
                EventBus.getDefault().post(threadList);
            }
        });
    }


    /**
     * Runs a server-side text search limited to the given room. Results that cannot be formatted,
     * or whose formatting throws, are skipped. Any error posts an empty list, so subscribers
     * always receive an MtrxRoomMessagesSearchList.
     */
    public static void searchMessages(String text, String roomId){
        Logger.in("search message text: [" + text + "] roomId [" +roomId+ "]");
        MXSession session = MtrxControl.getInstance().getMXSession();
        List<String> roomIds = new ArrayList<>();
        roomIds.add(roomId);
        session.searchMessagesByText(text, roomIds, null, new ApiCallback<SearchResponse>() {
            @Override
            public void onSuccess(SearchResponse searchResponse) {
                MtrxRoomMessagesSearchList<MtrxMessage> mtrxMessages = new MtrxRoomMessagesSearchList<>();
                for (SearchResult item: searchResponse.searchCategories.roomEvents.results){
                    Event event =  item.result;
                    try {
                        MtrxMessage mtrxMessage = formatMessage(event);
                        if (mtrxMessage!=null){
                            mtrxMessages.add(mtrxMessage);
                        }
                    } catch (Exception err){
                        Logger.d("Unexpected error at format time. "+err.getMessage());
                        continue;
                    }
                }

                // Posts the hits in the reverse of the order the server returned them.
                Collections.reverse(mtrxMessages);
                EventBus.getDefault().post(mtrxMessages);
            }

            @Override
            public void onNetworkError(Exception e) {
                Logger.w("On network error "+e.getMessage());
                EventBus.getDefault().post(new MtrxRoomMessagesSearchList<MtrxMessage>());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("On matrix error "+e.errcode+" "+e.mReason+" "+ e);
                EventBus.getDefault().post(new MtrxRoomMessagesSearchList<MtrxMessage>());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("On unexpected error Search messages " + e.getMessage());
                EventBus.getDefault().post(new MtrxRoomMessagesSearchList<MtrxMessage>());
            }
        });
    }


    /**
     * Sends media in three stages: an upload listener, a send callback, and the event-creation
     * listener passed to room.sendMediaMessage. Together they post SENDING, then SENT or
     * SEND_ERROR, all tagged with the same transaction id. A transactionId_ of -1 asks for a new
     * id. Retries pass the existing one so the UI can keep matching the same entry. Thumbnail
     * sizes of -1 are passed unchanged by sendFileMessage.
     */
    private static void sendMediaMessage(final String roomId,  final RoomMediaMessage mediaMessage, final int thumbnailWidth, final int thumbnailHeight, long transactionId_){
        /* Keeps the formatted message created at event creation time, so error callbacks can report it */
        final MtrxMessage [] saveFormattedMessage = new MtrxMessage[1];
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);

        // Example: a first send at clock 1700 gets id 1700, and the retry passes 1700 back in, so
        // both attempts share it.
        final long transactionId = (transactionId_ > -1) ? transactionId_ : System.currentTimeMillis();

        // On upload failure the event is formatted again. HTTP 413 is reported as file too large,
        // and any other code as unknown.
        mediaMessage.setMediaUploadListener(new MtrxMediaUploadListener("Send MediaMessage Upload file"){
            @Override
            public void onUploadError(String uploadId, int serverReponseCode, String serverErrorMessage) {
                super.onUploadError(uploadId, serverReponseCode, serverErrorMessage);
                MtrxMessage msg = formatMessage(mediaMessage.getEvent());
                if (msg!=null){
                    msg.transactionID = transactionId;
                    Logger.w("Send MediaMessage SEND_ERROR - too large "+mediaMessage.getEvent()+" transactionID "+transactionId);
                    EventBus.getDefault().post(new NewMessage(msg, NewMessage.SEND_ERROR, serverReponseCode==413 ? NewMessage.ERROR_REASON_FILE_TOO_LARGE : NewMessage.ERROR_REASON_UNKNOWN));
                }
            }
        });


        mediaMessage.setEventSendingCallback(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MtrxMessage msg = formatMessage(mediaMessage.getEvent());
                if (msg!=null){
                    msg.transactionID =transactionId;
                    // Records the server event id so the timeline listener can report this message
                    // as ROUNDTRIP_COMPLETE when its echo arrives.
                    MtrxRoomMessages.echoTransactions.put(mediaMessage.getEvent().eventId, transactionId);
                    Logger.d("Send MediaMessage SENT"+mediaMessage.getEvent()+" transactionId "+msg.transactionID);
                    EventBus.getDefault().post(new NewMessage(msg, NewMessage.SENT));
                }else{
                    Logger.w("Send MediaMessage send succes s- but impossible to format message transactionId "+transactionId);
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                MtrxMessage msg  = saveFormattedMessage[0];
                if (msg !=null) {
                    NewMessage message = new NewMessage(msg, NewMessage.SEND_ERROR, NewMessage.ERROR_REASON_NETWORK_ERROR);
                    EventBus.getDefault().post(message);
                }
                Logger.d("Send MediaMessage SEND_ERROR"+msg);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                // On unknown devices it calls MtrxKeys.handleUnknownDevices and resends the same
                // RoomMediaMessage after 200 ms with the same transaction id. Both callbacks are
                // set again on that object before the new send.
                if ("UNKNOWN_DEVICES_CODE".equals(e.errcode)){
                    Logger.i("Sending media message, detect unknow devices, We should get full list of devices then retry. identifier"+transactionId);
                    MtrxKeys.handleUnknownDevices(roomId);
                    Ui.runOnUiThread(App.getAppContext(), new Runnable() {
                        @Override
                        public void run() {
                            sendMediaMessage(roomId, mediaMessage,thumbnailWidth, thumbnailHeight, transactionId);
                        }
                    }, 200);
                }else{
                    Logger.w("Sending MediaMessage SEND_ERROR unexpected error."+e);
                    MtrxMessage msg  = saveFormattedMessage[0];
                    if (msg !=null) {
                        NewMessage message = new NewMessage(msg, NewMessage.SEND_ERROR, NewMessage.ERROR_REASON_UNKNOWN);
                        EventBus.getDefault().post(message);
                    }
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("Sending MediaMessage unexpected error. SEND_ERROR "+e.getMessage() + saveFormattedMessage[0]);
                MtrxMessage msg  = saveFormattedMessage[0];
                if (msg !=null) {
                    NewMessage message = new NewMessage(msg, NewMessage.SEND_ERROR, NewMessage.ERROR_REASON_UNKNOWN);
                    EventBus.getDefault().post(message);
                }
            }
        });


        Logger.d("Call Send MediaMessage BEFORE"+mediaMessage+" transactionID "+transactionId);
        // Both callbacks are set on mediaMessage before this call so they are in place for any
        // outcome.
        room.sendMediaMessage(mediaMessage, thumbnailWidth, thumbnailHeight, new RoomMediaMessage.EventCreationListener() {
            @Override
            public void onEventCreated(RoomMediaMessage roomMediaMessage) {
                // Reads the event from mediaMessage, not from the listener argument, and formats
                // it to post SENDING.
                Event event =  mediaMessage.getEvent();
                MtrxMessage msg = formatMessage(event);
                if (msg!=null){
                    msg.transactionID = transactionId;
                    saveFormattedMessage[0] = msg;
                    Logger.d(" Send MediaMessage event Created- SENDING "+event+" transactionId "+msg.transactionID);
                    EventBus.getDefault().post(new NewMessage(msg, NewMessage.SENDING));
                }else{
                    Logger.w("Send MediaMessage event created - but impossible to format message transactionId "+transactionId+" event "+event);
                }
            }

            @Override
            public void onEventCreationFailed(RoomMediaMessage roomMediaMessage, String reason) {
                Logger.in("send MediaMessage failed  - no event created "+reason + " "+transactionId);
                ErrorManager.showPopup(
                        App.getAppContext(),
                        R.string.mtrx_error_generic,
                        "",
                        ErrorManager.ErrorLevel.ERROR);
            }

            @Override
            public void onEncryptionFailed(RoomMediaMessage roomMediaMessage) {
                Logger.in("send MediaMessage encryption failed. ");
                MtrxMessage msg = saveFormattedMessage[0];
                /* Handled like an unknown matrix error */
                if (msg!=null) {
                    NewMessage message = new NewMessage(msg, NewMessage.SEND_ERROR, NewMessage.ERROR_REASON_UNKNOWN);
                    EventBus.getDefault().post(message);
                }else {
                    PopupLoadInProgress.hide();
                    ErrorManager.showPopup(
                            App.getAppContext(),
                            R.string.mtrx_error_generic,
                            "",
                            ErrorManager.ErrorLevel.ERROR);
                }
            }
        });
    }

    /**
     * Sends any file with no thumbnail size and a new transaction id, naming it through
     * getFileName. A null uri is logged and nothing is sent.
     */
    public static void sendFileMessage(final String roomId, Uri uri, String body){
        if ((uri==null)){
            Logger.w("Cannot send file message uri is null");
            return;
        }
        RoomMediaMessage mediaMessage = new RoomMediaMessage(uri, getFileName(App.getAppContext(), uri));
        FirebaseHandler.logAnalytics(App.getAppContext(), "mtrx_send_message_audio");
        sendMediaMessage(roomId, mediaMessage, -1, -1, -1);
    }

    /**
     * Each thumbnail dimension is capped at 450. For example, a 1200 by 300 image gives a 450 by
     * 300 thumbnail. A null uri or size sends nothing.
     */
    public static void sendImageMessage(final String roomId, final Uri uri, final Rect imageSize){
        if (uri==null || imageSize==null) {
            Logger.w("Cannot send message URI ");
            return;
        }

        RoomMediaMessage mediaMessage = new RoomMediaMessage(uri, uri.getLastPathSegment());
        FirebaseHandler.logAnalytics(App.getAppContext(), "mtrx_send_message_image");
        sendMediaMessage(roomId, mediaMessage, ((imageSize.width() < THUMBNAIL_WIDTH) ?  imageSize.width() :  THUMBNAIL_WIDTH), ((imageSize.height() < THUMBNAIL_HEIGHT) ?  imageSize.height() :  THUMBNAIL_HEIGHT), -1);
    }

    /**
     * Sends a plain text message with a new transaction id.
     */
    public static void sendTextMessage(String roomId, String msg){
        final Message msgSnd = new Message();
        msgSnd.msgtype = Message.MSGTYPE_TEXT;
        msgSnd.body = msg;
        sendEvent(roomId, msgSnd, -1);
    }

    /**
     * Sends a text reply whose formatted_body holds the RepliedThread JSON that formatMessage
     * parses back. The root is inherited when replyTo is itself a reply, so threads stay one level
     * deep. Replying to root A gives root A. Replying to B, which replies to A, gives root A with
     * B as the replied message. replyTo must not be null.
     */
    public static void replyTo(String roomId, MtrxMessage replyTo,  String msg){
        final Message msgSnd = new Message();
        msgSnd.msgtype = Message.MSGTYPE_TEXT;
        msgSnd.body = msg;
        msgSnd.format = "com.galvevik.replyThreadV1.json";
        MtrxMessage.RepliedThread thread = new MtrxMessage.RepliedThread();
        thread.root = new  MtrxMessage.RootMessage();
        thread.root.eventId = (replyTo.repliedThread!=null) ? replyTo.repliedThread.root.eventId : replyTo.id;
        thread.reply = new MtrxMessage.RepliedMessage();
        thread.reply.eventId = replyTo.id;
        thread.reply.content = replyTo.text;
        thread.reply.displayName = replyTo.senderDisplayName;
        thread.reply.memberId = replyTo.senderId;
        thread.reply.timestamp = replyTo.timestamp;
        msgSnd.formatted_body= thread.toJson();
        sendEvent(roomId, msgSnd, -1);
    }

    /**
     * Builds the event locally and formats it at once to post SENDING with the identifier. On
     * success it formats the event again, records the echo mapping and posts SENT. Errors post
     * SEND_ERROR using the first formatted copy. A transactionId of -1 gets a new id from the
     * clock.
     */
    private static void sendEvent( final String roomId, final Message msg,long transactionId){
        final Event event = new Event(msg, MtrxControl.getInstance().getMyMtrxUserId(), roomId);
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(roomId, false);
        final long identifier = (transactionId ==-1) ? System.currentTimeMillis() : transactionId;
        final MtrxMessage formattedMessage = formatMessage(event);
        // If the local copy cannot be formatted, nothing is posted and nothing is sent.
        if (formattedMessage==null){
            Logger.w("Impossible to format this message. Unexpected.");
            return;
        }
        formattedMessage.transactionID = identifier;
        EventBus.getDefault().post(new NewMessage(formattedMessage, NewMessage.SENDING));
        room.sendEvent(event, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                MtrxMessage msgFormatted = formatMessage(event);
                if (msgFormatted==null){
                    Logger.w("Impossible to format this message. Unexpected.");
                    // The send succeeded but cannot be shown, so the first copy is reported with
                    // the invalid-format reason.
                    EventBus.getDefault().post(new NewMessage(formattedMessage, NewMessage.SEND_ERROR, NewMessage.ERROR_REASON_INVALID_FORMAT));
                    return;
                }
                msgFormatted.transactionID = identifier;
                // The mapping lets timeLineListener tell the echo of this send apart from messages
                // received from others.
                MtrxRoomMessages.echoTransactions.put(event.eventId, identifier);
                EventBus.getDefault().post(new NewMessage(msgFormatted, NewMessage.SENT));
            }

            @Override
            public void onNetworkError(Exception e) {
                EventBus.getDefault().post(new NewMessage(formattedMessage, NewMessage.SEND_ERROR, NewMessage.ERROR_REASON_NETWORK_ERROR));
            }



            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("matrix error "+e.mErrorBodyAsString + " "+e.errcode+" "+e.mReason);
                // On unknown devices the same Message is resent after 2000 ms with the same
                // identifier. The retry builds a new Event and posts SENDING again under that
                // identifier.
                if ("UNKNOWN_DEVICES_CODE".equals(e.errcode)){

                    /* Get message and submit again */
                    Logger.i("Unkonwn devices detected. will submit in few seconds again. Get full list of devices ");
                    MtrxKeys.handleUnknownDevices(roomId);

                    /* Queue again the message */
                    Ui.runOnUiThread(App.getAppContext(), new Runnable() {
                        @Override
                        public void run() {
                            sendEvent(roomId, msg, identifier);
                        }
                    }, 2000);
                }else{
                    EventBus.getDefault().post(new NewMessage(formattedMessage, NewMessage.SEND_ERROR, NewMessage.ERROR_REASON_UNKNOWN));
                }
            }
            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("matrix error "+e.getMessage());
                EventBus.getDefault().post(new NewMessage(formattedMessage, NewMessage.SEND_ERROR, NewMessage.ERROR_REASON_UNKNOWN));
            }
        });
    }

    /**
     * Turns a room-member state event into an MtrxMessage. It returns null when prev content shows
     * the same membership, for example join followed by join. join maps to 1, leave to 2, invite
     * to 0 and ban to 3. Any other value is logged and still returns a message with detail 4. The
     * content must contain membership.
     */
    static MtrxMessage formatSystemMessage(Event event){
        JsonObject eventContentObject = event.getContentAsJsonObject();
        String avatarUrl = (eventContentObject.get("avatar_url") != null) ? eventContentObject.get("avatar_url").getAsString() : null;
        String displayName = (eventContentObject.get("displayname") != null) ? eventContentObject.get("displayname").getAsString() : null;
        String membership = eventContentObject.get("membership").getAsString();
        MtrxMessage.SystemDetail systemDetail;


        EventContent prevContent = event.getPrevContent();
        if (prevContent!=null && prevContent.membership!=null && prevContent.membership.equals(membership)){
            /* just skip this action - has not been changed */
            return null;
        }


        switch (membership){
            case "join" :
                systemDetail = new MtrxMessage.SystemDetail(1);
                break;

            case "leave" :
                systemDetail = new MtrxMessage.SystemDetail(2);
                break;

            case "invite":
                systemDetail = new MtrxMessage.SystemDetail(0);
                break;

            case "ban" :
                systemDetail = new MtrxMessage.SystemDetail(3);
                break;

            default:
                Logger.w("Discard system message. type unknow :"+membership);
                systemDetail = new MtrxMessage.SystemDetail(4);
                break;

        }

        return new MtrxMessage(event.eventId,
                13,
                event.getOriginServerTs(),
                event.getSender(), displayName,avatarUrl,
                systemDetail);
    }

    /**
     * Asks the server to redact the event, and only logs the result. The timeline listener posts
     * DeletedMessage when a redaction event comes through the timeline. Nothing happens when
     * MtrxControl is not ready or the room is unknown.
     */
    public static void deleteMessage(String eventId, String roomId){
        if (!MtrxControl.isReady()){
            Logger.w("MxtrControl not ready. Unexpected. !!");
            return;
        }

        MXSession session = MtrxControl.getInstance().getMXSession();
        Room room = session.getDataHandler().getRoom(roomId);
        if (room!=null){
            room.redact(eventId, new ApiCallback<Event>() {
                @Override
                public void onSuccess(Event event) {
                    Logger.d("Message event deleted !");
                }

                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("Network error : "+e.getMessage());
                }

                @Override
                public void onMatrixError(MatrixError matrixError) {
                    Logger.w("Matrix error " + matrixError.getMessage()+" "+matrixError.mErrorBodyAsString+" "+matrixError.mReason+" "+matrixError.error+" "+matrixError.errcode);
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w("Unexpected error "+e.toString());
                }
            });
        }
    }

    /**
     * Reflects only whether the app-level room was found, not whether a timeline exists.
     */
    public boolean roomExist(){
        return (mtrxRoom!=null);
    }


    /**
     * Sends a read receipt for the room. Unless forced, it is sent only once.
     */
    private void resetCounter(boolean force){
        // resetCounters is set only after the SDK room is found, so a call that finds no room
        // leaves the next unforced call free to try again.
        if (!force && resetCounters)
            return;
        if (!MtrxControl.isReady()){
            Logger.w("MtrxControl is not ready!!! ");
            return;
        }
        Room room = MtrxControl.getInstance().getMXDataHandler().getRoom(this.mtrxRoom.roomId);
        if (room!=null) {
            resetCounters = true;
            Logger.i("Send Read Receipt");
            room.sendReadReceipt();
        }
    }

    /**
     * Detaches the listener so this instance stops getting timeline events. It does nothing when
     * construction left timeLine null.
     */
    public void destroy(Context context){
        if (timeLine==null || timeLineListener==null)
            return;

        timeLine.removeEventTimelineListener(timeLineListener);
        if (!MtrxControl.isReady())
            Logger.w("MtxrControl not ready. Unexpected.");

    }



    /**
     * False when construction failed, which makes callers treat the room as having no history.
     */
    public boolean hasOlderMessages() {
        return timeLine != null && timeLine.canBackPaginate();
    }

    /**
     * Sorts each timeline event by type. Usable messages go into the current page when paging
     * backwards, and are posted as NewMessage when they arrive live.
     */
    private EventTimeline.Listener timeLineListener =  new EventTimeline.Listener() {
        @Override
        public void onEvent(Event event, EventTimeline.Direction direction, RoomState roomState) {
            MtrxMessage message = null;
            if (event.eventId == null) {
                Logger.w("RCV event without id. This is unexpected!");
                return;
            }

            /* Check if this event is the echo of a message sent by the user.
             * If so, assign the relative transactionID to this one.
             */
            long transactionID = echoTransactions.containsKey(event.eventId) ? echoTransactions.remove(event.eventId) : -1;

            switch (event.getType()){
                case Event.EVENT_TYPE_MESSAGE:
                    // Local copies still sending, unsent or undelivered are skipped. The send
                    // methods report those states themselves through NewMessage.
                    switch (event.mSentState){
                        case SENDING:
                        case UNSENT:
                        case UNDELIVERED:
                            Logger.i("RCV Type message discard it.  "+event.toString());
                            break;

                        default:
                            message = formatMessage(event);
                            break;
                    }
                    break;
                // An encrypted event that reaches here gets a placeholder with no text and no
                // sender, unless it has been redacted.
                case Event.EVENT_TYPE_ENCRYPTED:
                    if (event.getRedactedEventId()==null)
                        message = new MtrxMessage(event.eventId,
                                14,
                                null,
                                event.getOriginServerTs(),
                                null,null,
                                null, false, null);
                    break;
                case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
                    // Members are refreshed on every member event, even when system messages are
                    // hidden and nothing is shown.
                    if (!MtrxSettings.isSystemMessagesHidden(App.getAppContext()))
                        message = formatSystemMessage(event);

                    mtrxRoom.getMembers(true);
                    break;


                case Event.EVENT_TYPE_STATE_POWER_LEVELS:
                    mtrxRoom.getMembers(true);
                    break;

                case Event.EVENT_TYPE_REDACTION:
                    // Redactions never become list entries. They only tell subscribers which event
                    // id to remove.
                    EventBus.getDefault().post(new DeletedMessage(event.redacts));
                    break;

                default:
                    Logger.d("Event discarded. "+event.getType());
                    break;
            }

            if (message == null) {
                return;
            }


            /* Older messages (back pagination) are added to the beginning of the message list,
             * newer ones are posted as new messages.
             */
            if (direction == EventTimeline.Direction.BACKWARDS) {
                // Each backward event is prepended, so a page delivered as E3, E2, E1 ends up as
                // E1, E2, E3.
                messagesList.add(0, message);
            }else {
                /* Set the transaction ID if any.
                 * Minus 1 is a new message coming from another participant, which has no transaction ID */
                message.transactionID=transactionID;
                Logger.d("Post new message"+message.id);
                // A transaction id of -1 means RECEIVED from someone else, and any other value
                // means ROUNDTRIP_COMPLETE. Each live message also forces a read receipt.
                EventBus.getDefault().post(new NewMessage(message,(transactionID <=-1 ? NewMessage.RECEIVED :NewMessage.ROUNDTRIP_COMPLETE)));
                resetCounter(true);
            }
        }
    };



    /**
     * Looks for eventID in the page just fetched and adds the page to the front of the
     * accumulator. If the id is missing, it schedules another fetchMessages after 50 ms, which
     * repeats until the id is found or paging stops. If the id is found, it posts the whole
     * accumulated list. The no-argument Handler needs a Looper on this thread, and if creating it
     * throws, the loop stops after logging.
     */
    private void saveResultsOnFetchEventID(){
        int idxEventID = -1;

        for (int t=0; t<messagesList.size(); t++){
            MtrxMessage msg = messagesList.get(t);
            if (msg.id.equals(eventID)){
                idxEventID = t;
                break;
            }
        }
        // Each new page is older than the pages before it. Pages fetched as P1 and then P2 end up
        // as P2 followed by P1.
        saveListOnEventID.addAll(0, messagesList);
        if (idxEventID ==-1) {
            Logger.in("success paginate. Message id not found yet. save list current bunch size " + messagesList.size() + " saveList size " + saveListOnEventID.size());
            resetCounter(false);
            try{
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchMessages();
                    }
                }, 50);
            }catch (Exception err){
                Logger.w("Unexpected. "+err.getMessage());
            }
        }else{
            // Clearing the target makes later fetchMessages calls post plain pages.
            eventID = null;
            Logger.in("post fetch paginate with message ID  saveList size " + saveListOnEventID.size());
            EventBus.getDefault().post(saveListOnEventID);
            resetCounter(false);
        }
    }

    /**
     * Asks for up to 60 older events, which timeLineListener adds to the new messagesList while
     * paging. onSuccess then posts that page or hands it to the eventID search. Errors are only
     * logged and nothing is posted. When no older messages exist an empty list is posted, but a
     * null timeline posts nothing.
     */
    public void fetchMessages(){
        Logger.d("Fetch messages for room - EventID "+eventID);
        /* Each fetched page is collected in a new list */
        messagesList = new MtrxRoomMessagesList<>();
        if (timeLine==null)
            return;

        if (!timeLine.canBackPaginate()){
            Logger.d("no older messages. Push an empty list");
            EventBus.getDefault().post(messagesList);
            return;
        }

        this.timeLine.backPaginate(60, new ApiCallback<Integer>() {
            @Override
            public void onNetworkError(Exception e) {
                 Logger.in(e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError matrixError) {
                 Logger.in(matrixError.mErrorBodyAsString);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.in(e.getMessage());
            }

            @Override
            public void onSuccess(Integer integer) {

                // A pending eventID sends the page to the accumulating search. Otherwise the
                // accumulator is cleared and the single page is posted.
                if (eventID !=null) {
                    saveResultsOnFetchEventID();
                }else {
                    saveListOnEventID.clear();
                    Logger.in("post fetch  paginate regular."+messagesList.size());
                    EventBus.getDefault().post(messagesList);
                    resetCounter(false);
                }

            }
        });
    }


    /**
     * These are distinct classes, so EventBus subscribers can register for timeline pages
     * separately from search results. The type parameter named MtrxMessage is a generic parameter,
     * not the MtrxMessage class.
     */
    public static class MtrxRoomMessagesList<MtrxMessage> extends ArrayList<MtrxMessage> {
    }

    public static class MtrxRoomMessagesSearchList<MtrxMessage> extends ArrayList<MtrxMessage> {
    }

    /**
     * Carries one message's send or receive state to the UI. errorReason is 0 unless state is
     * SEND_ERROR.
     */
    public static class NewMessage{
        public final MtrxMessage msg;
        public final short state ;
        public final short errorReason;
        public final static short SENDING = 0;              /* message is being sent */
        public final static short RECEIVED = 1;             /* message is received, other sent it to me */
        public final static short SENT = 2;                 /* message has been sent */
        public final static short SEND_ERROR = 3;           /* message has not been sent */
        public final static short ROUNDTRIP_COMPLETE = 4;   /* message sent by ME has arrived back here */

        public final static short ERROR_REASON_NETWORK_ERROR = 100;     /* network error */
        public final static short ERROR_REASON_FILE_TOO_LARGE = 101;    /* upload refused with HTTP 413 */
        public final static short ERROR_REASON_UNKNOWN = 102;           /* unknown error */
        /**
         * Used when a sent event cannot be formatted again after the server accepts it.
         */
        public final static short ERROR_REASON_INVALID_FORMAT = 103;

        /**
         * Used for states that carry no error, and sets errorReason to 0.
         */
        NewMessage(MtrxMessage msg, short state){
            this.msg = msg;
            this.state = state;
            this.errorReason = 0;
        }

        NewMessage(MtrxMessage msg, short state, short errorReason){
            this.msg = msg;
            this.state = state;
            this.errorReason = errorReason;
        }
    }


    /**
     * Holds the id of the redacted event that subscribers should remove.
     */
    public static class DeletedMessage{
        public final String redacts;
        DeletedMessage (String redacts){
            this.redacts = redacts;
        }
    }
}
