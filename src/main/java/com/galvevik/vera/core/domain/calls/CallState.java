package com.galvevik.vera.core.domain.calls;

import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The CallState registers all live calls made or received.
 *
 * It can contains up to 2 calls objets, linked to 2 specific slots.
 *  When embedded in an EventBus message, make sure you always use "postSticky" or "registerSticky".
 *
 * <p/>
 * Do not proceed to any action here. The UI is notified by any changes in this state and update itself in consequence.
 *
 * The call state is always sent in sticky mode so the UI can update itself if something happened on background while the UI was not focused.
 */
public class CallState {

    /**
     * Final and created eagerly, so every poster and subscriber shares this one state.
     */
    private final static CallState instance = new CallState();

    private Call call1 = null;
    private Call call2 = null;


    private CallState() {
    }

    /**
     * Registers the CallState on the EventBus.
     */
    public static CallState initialize() {
        // The subscription is sticky, so on registration the last sticky Call is delivered again
        // and re-applied.
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Unregisters the instance from the EventBus and resets it.
     */
    public static void destroy() {
        // reset() runs after unregistering and still posts an empty sticky snapshot for the UI.
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
            instance.reset();
        }
    }

    /**
     * Call state 3 means the call is over and is removed from its slot.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Call call) {
        // Precondition: call.getCallId() is non-null whenever a slot is occupied, because equals
        // is called on it.
        Logger.d("RCV call " + call);

        // When empty, an ended call (state 3) is ignored and no snapshot is posted.
        if (this.call1 == null && this.call2 == null) {
            if (call.getCallState() != 3) {
                this.call1 = call;
                EventBus.getDefault().postSticky(instance);
            }
            return;
        }

        // Calls are matched by call id. A new id that matches neither slot is added as a new call.
        boolean isExistingCall = false;

        // Only 2 calls can be managed at the same time.
        if (this.call1 != null && call.getCallId().equals(this.call1.getCallId())) {
            isExistingCall = true;
            this.call1 = call;  // UPDATE
        } else if (this.call2 != null && call.getCallId().equals(this.call2.getCallId())) {
            isExistingCall = true;
            this.call2 = call; // UPDATE
        }

        // Ended calls are removed after the update, so a final state update clears its slot.
        if (this.call1 != null && this.call1.getCallState() == 3)
            this.call1 = null;  // DELETE

        if (this.call2 != null && this.call2.getCallState() == 3)
            this.call2 = null; // DELETE


        // Invariant: call2 is only set when call1 is set. The remaining call moves to slot 1.
        if (this.call1 == null && this.call2 != null) {
            this.call1 = this.call2;
            this.call2 = null;
        }

        // With both slots occupied, a new live call overwrites call2 and the previous second call
        // is dropped.
        if (!isExistingCall && call.getCallState() != 3)
            this.call2 = call; // NEW

        // The whole state is posted sticky, so UI screens registering later get the latest
        // snapshot.
        EventBus.getDefault().postSticky(instance);
    }

    /**
     * Revert call 1 and call 2.
     */
    private synchronized void revert() {
        Call temp = this.call1;

        this.call1 = this.call2;
        this.call2 = temp;
    }

    // -----------
    // Getter/setter
    // ------------

    public List<Call> getCalls() {
        // Returns a new list each time, with call1 first. Empty slots are skipped.
        List<Call> res = new ArrayList<>();

        if (call1 != null)
            res.add(call1);

        if (call2 != null)
            res.add(call2);

        return res;
    }

    /**
     * Reset the call state
     */
    public void reset() {
        call1 = null;
        call2 = null;

        EventBus.getDefault().postSticky(instance);
    }

    /**
     * @return a the corresponding call registered into the state, or null if not found.
     */
    public Call getCall(String callId) {
        if (callId == null) {
            return null;
        }

        List<Call> calls = getCalls();

        for (Call call : calls) {
            // A call also matches by its IstraLink call id, so either id finds it.
            if (call != null && (callId.equals(call.getCallId()) || callId.equals(call.getIstraLinkCallID()))) {
                return call;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "CallState : size " + getCalls().size() + " Call1: " + call1 + " Call2: " + call2;
    }
}
