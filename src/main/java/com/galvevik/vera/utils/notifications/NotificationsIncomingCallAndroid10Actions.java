package com.galvevik.vera.utils.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the answer, decline and full-screen broadcasts built in
 * NotificationsIncomingCallAndroid10Service.
 */
public class NotificationsIncomingCallAndroid10Actions extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.in("RCV intent ");

        // Broadcasts without extras are ignored.
        if (intent == null || intent.getExtras() == null)
            return;

        String callId = intent.getStringExtra("callId");
        String callAction = intent.getStringExtra("callAction");
        String message = intent.getStringExtra("message");

        openGroupCallControlActivity(context, callAction, callId, message);
    }

    private void openGroupCallControlActivity(Context context, String callAction, String callId, String message) {
        Logger.in("Brodcast receive " + callAction + " " + callId);

        if (callAction == null) {
            return;
        }

        Call call = null;
        if (callId != null) {
            call = CallState.initialize().getCall(callId);
        }

        // For a missing or unknown call, the call control screen still opens and the incoming
        // notification is left in place.
        if (call == null) {

            NavigateTo.groupCallControlActivityAsNewTask(context, null);
            return;
        }

        // Cleared for every action on a known call. An unrecognised action only removes the
        // notification.
        NotificationShower.removeNotification(context, NotificationsIncomingCallAndroid10Service.ID_NOTIFICATION_VOIP);

        switch (callAction) {
            case NotificationsIncomingCallAndroid10Service.ACTION_DECLINE_CALL:
                EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("ccnni10", false));
                PhoneControls.getInstance().disconnect(call);
                break;
            case NotificationsIncomingCallAndroid10Service.ACTION_ANSWER_CALL:
                EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("ccnni10", false));
                // The screen is opened before the call is answered.
                NavigateTo.groupCallControlActivityAsNewTask(context, null);
                PhoneControls.getInstance().answerCall(call);
                break;
            case NotificationsIncomingCallAndroid10Service.ACTION_SHOW_CALL:
                NavigateTo.groupCallControlActivityAsNewTask(context, null);
                CallControlUIHelper.initialize();
                CallControlUIHelper.EventCallControlUI evt = new CallControlUIHelper.EventCallControlUI("sw10ToLocal", true);
                evt.bodyMessage = message == null ? "" : message;
                EventBus.getDefault().post(evt);
                break;

        }

    }
}
