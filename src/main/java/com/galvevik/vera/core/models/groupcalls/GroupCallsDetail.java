/*
 * Builds a detail model of one group-call thread from a fullItemModel and lets the caller mark
 * that thread processed on the server. The constructor copies the thread fields and merges the
 * model's own call fields and its occurrence array into one ocurrences array. setThreadProcessed
 * sends a PUT to the thread's restUri and updates the local flag on success. It then forces
 * GroupCallsLogs to refetch the summary and reports the outcome as an EventThreadProcessedStatus
 * on the EventBus.
 */
package com.galvevik.vera.core.models.groupcalls;

import com.galvevik.vera.App;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

public class GroupCallsDetail {

    public String groupLabel = null;
    public String groupAddressNumber = null;
    public String groupAddressId = null;
    public String remoteLabel = null;
    public String remoteNumber = null;
    public String remoteNumberE164 = null;
    public String remoteUrlPhoto = null;
    public String remoteType = null;
    public String restUriContact = null;
    public String restUri = null;

    public GroupCalls.Occurence[] ocurrences = new GroupCalls.Occurence[0];

    public int nbCalls = 0;

    private String threadID = null;
    private boolean threadProcessedFromCallHistory = true;
    private boolean threadCallOngoing = false;


    /**
     * Package-private: instances come from GroupCallsLogs.getDetailCallsHistory. The array is
     * sized by nbCalls. Slot 0 holds the call described by the model's inherited Occurence fields,
     * and slots 1 onward hold model.ocurrences in order. With nbCalls 3 and two extra occurrences
     * the result is [model's call, occ0, occ1].
     */
    GroupCallsDetail(GroupCalls.fullItemModel model) {
        groupLabel = model.groupLabel;
        groupAddressNumber = model.groupAddressNumber;
        groupAddressId = model.groupAddressId;
        remoteLabel = model.remoteLabel;
        remoteNumber = model.remoteNumber;
        remoteNumberE164 = model.remoteNumberE164;
        remoteUrlPhoto = model.remoteUrlPhoto;
        remoteType = model.remoteType;
        restUriContact = model.restUriContact;
        nbCalls = model.nbCalls;
        threadProcessedFromCallHistory = model.threadProcessedFromCallHistory;
        threadCallOngoing = model.threadCallOngoing;
        restUri = model.restUri;
        threadID = model.threadID;

        ocurrences = new GroupCalls.Occurence[nbCalls];

        GroupCalls.Occurence oc = new GroupCalls.Occurence();
        oc.isIncoming = model.isIncoming;
        oc.isMissed = model.isMissed;
        oc.isRejected = model.isRejected;
        oc.talkDurationSecond = model.talkDurationSecond;
        oc.timestamp = model.timestamp;
        oc.agentAddressNumber = model.agentAddressNumber;
        oc.agentLabel = model.agentLabel;

        ocurrences[0] = oc;

        if (nbCalls > 1) {
            if (model.ocurrences.length > 0) {
                for (int i = 0; i < model.ocurrences.length; i++ ){
                    ocurrences[i + 1] = model.ocurrences[i];
                }
            }
        }
    }

    /**
     * Same precedence as GroupCalls.Summary.getThreadStatus, read from the flags copied in the
     * constructor.
     */
    public short getThreadStatus(){
        if (threadCallOngoing) return GroupCalls.THREAD_STATUS_INPROGRESS;
        return (threadProcessedFromCallHistory)? GroupCalls.THREAD_STATUS_PROCEED: GroupCalls.THREAD_STATUS_NONPROCEED;
    }

    /**
     * Skips the request when the flag already matches, so a repeated call sends nothing and posts
     * no event.
     */
    public void setThreadProcessed(final boolean isProcessed){
        if (isProcessed == threadProcessedFromCallHistory){
            Logger.d("Already processed.");
            return;
        }

        String richBodyReq = "{\"threadProcessedFromCallHistory\": " + isProcessed + "}";
        RestClient.getInstance().executePut(App.getAppContext(), "/restletrouter/" + restUri, null, richBodyReq , new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Thread process Success");
                // The flag changes only after the server accepts, so a failed request leaves
                // getThreadStatus unchanged. The forced fetchSummary then posts refreshed summary
                // items to subscribers.
                threadProcessedFromCallHistory = isProcessed;
                GroupCallsLogs.fetchSummary(App.getAppContext(), true);
                EventBus.getDefault().post(new EventThreadProcessedStatus(true));
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Thread process Error");
                EventBus.getDefault().post(new EventThreadProcessedStatus(false));
            }
        });

    }


    public static class EventThreadProcessedStatus {
        public final boolean isSuccess;
        EventThreadProcessedStatus(boolean status){
            this.isSuccess = status;
        }
    }
}
