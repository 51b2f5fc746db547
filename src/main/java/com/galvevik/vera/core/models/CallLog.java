/*
 * One call-history entry, filled by Gson from the server JSON. Fields missing from the JSON keep
 * the defaults set here. As a HistoryItemInterface, it exposes callHistoryId as its identifier,
 * passes the timestamp through, and always reports itself as read.
 */
package com.galvevik.vera.core.models;

public class CallLog implements HistoryItemInterface {

    /**
     * Empty rather than null by default, so getIdentifier has a value even when the JSON leaves
     * this field out.
     */
    public String callHistoryId = "";

    public String restUri;
    /**
     * When this is null and remoteType is "EXTERNAL_NUMBER", CallLogs looks up a local contact and
     * may overwrite remoteLabel and remoteUrlPhoto.
     */
    public String restUriContact;
    public String timestamp;

    public String remoteLabel;
    public String remoteType;
    public String remoteUrlPhoto;

    public String remoteNumber;

    public String calledLabel = "";
    public String calledNumber = "";

    public boolean isIncoming = false;
    public boolean isMissed = false;
    public boolean isRejected = false;
    public boolean isWritten = false;

    public String userEntName;
    public String userNumber;

    public int ringDurationSecond = 0;
    public int talkDurationSecond = 0;

    /**
     * The number CallLogs uses as the key for the local contact lookup.
     */
    public String remoteNumberE164 = null;

    public String disconnectCause = null;
    public String fwdAppliedType = null;
    public String redirectedToLabel = null;

    @Override
    public String getIdentifier() {
        return callHistoryId;
    }

    @Override
    public boolean getRead() {
        // Call entries have no unread state, so this is fixed to true.
        return true;
    }

    @Override
    public String getTimeStamp() {
        return timestamp;
    }


    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("[restUri " + restUri + "]");
        out.append("[isIncoming " + isIncoming + "]");
        out.append("[isMissed " + isMissed + "]");
        out.append("[remoteLabel " + remoteLabel + "]");
        out.append("[remoteNumber " + remoteNumber + "]");
        out.append("[disconnectCause " + disconnectCause + "]");
        out.append("[fwdAppliedType " + fwdAppliedType + "]");
        out.append("[redirectedToLabel " + redirectedToLabel + "]");
        return out.toString();
    }

}
