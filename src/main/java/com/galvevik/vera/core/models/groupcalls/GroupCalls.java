/*
 * Defines the data shapes for group-call history. Occurence holds the fields of one call. Summary
 * extends it with group, remote-party and thread fields, so one object carries a thread and one of
 * its calls. fullItemModel adds an array of further calls. Gson fills Summary and fullItemModel
 * from the same server response, and the status constants below encode a thread's state.
 */
package com.galvevik.vera.core.models.groupcalls;

public class GroupCalls {
    static class fullItemModel extends Summary {
        Occurence[] ocurrences = new Occurence[0];
    }

    public static class Occurence {
        public boolean isIncoming = false;
        public boolean isMissed = false;
        public boolean isRejected = false;
        public int talkDurationSecond = 0;
        public String remoteType =  null;
        public String timestamp = "";
        public String agentAddressNumber = null;
        public String agentLabel = null;
    }

    public static class Summary  extends  Occurence{
        public String groupLabel = null;
        public String groupAddressNumber = null;
        public String groupAddressId = null;
        public String remoteLabel = null;
        public String remoteNumber = null;
        public String remoteNumberE164 = null;
        public String remoteUrlPhoto = null;
        public String restUriContact = null;
        public String restUri = null;
        public int nbCalls = 0;

        boolean threadProcessedFromCallHistory = true;
        boolean threadCallOngoing = false;
        String threadID = null;

        /**
         * A call in progress takes precedence over the processed flag. Ongoing with processed
         * false still gives THREAD_STATUS_INPROGRESS (3); otherwise processed gives 1 and
         * unprocessed gives 2.
         */
        public short getThreadStatus(){
            if (threadCallOngoing) return THREAD_STATUS_INPROGRESS;
            return (threadProcessedFromCallHistory)? THREAD_STATUS_PROCEED: THREAD_STATUS_NONPROCEED;
        }
    }

    public static final short THREAD_STATUS_PROCEED = 1;
    public static final short THREAD_STATUS_NONPROCEED = 2;
    public static final short THREAD_STATUS_INPROGRESS = 3;

    public static class EventFailed{}
}
