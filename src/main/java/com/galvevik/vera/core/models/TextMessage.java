/*
 * Holds one chat-thread summary parsed by Gson from history JSON like the sample below, with one
 * Remote per participant. Through HistoryItemInterface it exposes the thread ID as the identifier
 * and the creation timestamp string unchanged. It also derives a read flag from the message status
 * and the unread counter.
 */
package com.galvevik.vera.core.models;

/*JSON : {
   "threadID": "8030d665decc47d3ab11600dc9ea0b8d",
   "smsChatType": "individual",
   "eventType": "history",
   "creationTimeStamp": "20180903T080749.000Z",
   "remotes": [ {
     "remoteID": "c9b2dff4aba940f0b8e63e464bdf9f31",
     "remoteContactID": "9ad1a586b3464ba6a067f38e8026340a",
     "remoteUrlPhoto": null,
     "remoteInternalAddressID": "ml7nou14p1"
   } ],
   "messageCount": 2,
   "histType": "SMS",
   "internalAddressID": "ml7nou14p1"
 }, */

public class TextMessage implements HistoryItemInterface {
    public String threadID = "";
    public String smsCLI;
    public String smsChatType;
    public String eventType;
    public String creationTimeStamp;
    public Remote[] remotes;
    public int messageCount;
    public int unreadMessageCount;
    public String histType;
    public String internalAddressID;
    public String restUri;
    public String enterpriseName;
    public String messageContent;
    public boolean deleteOnRead;
    public boolean isMessageContextHexatext;
    public boolean notifySenderOnRead;
    /**
     * Starts as "" so that the contains call in getRead works when the JSON omits this key.
     */
    public String messageStatus = "";


    /**
     * One participant of the thread, matching one entry of the remotes array.
     */
    public class Remote {
        public String remoteID;
        public String remoteContactID;
        public String remoteLabel;
        public String restUriContact;
        public String remoteSipUri;
        public String remoteUrlPhoto;
        public String smsNumber;
        public String remoteInternalAddressID;
        public String label;
    }

    @Override
    public String getIdentifier() {
        return threadID;
    }

    @Override
    public String getTimeStamp() {
        return creationTimeStamp;
    }

    /**
     * Any status containing "sended" counts as read whatever the counter says. Otherwise the
     * thread is read only when unreadMessageCount is 0, so a status of "" with 2 unread gives
     * false.
     */
    @Override
    public boolean getRead() {
        if (messageStatus.contains("sended"))
            return true;
        return unreadMessageCount == 0;
    }
}
