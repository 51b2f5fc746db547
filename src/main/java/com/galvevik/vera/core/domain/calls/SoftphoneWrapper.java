package com.galvevik.vera.core.domain.calls;

import android.os.Handler;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.softphone.amsip.ISoftphoneEvent;
import com.galvevik.vera.softphone.amsip.Softphone;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * All state is static and shared: one Softphone for the process. A null softphone means it was
 * never started, failed to init, or was stopped. Call-control methods such as answerCall
 * dereference it without a check, so they require startPhone to have returned true.
 */
public class SoftphoneWrapper {
    /**************************************************************************
     * Softphone integration and intialization has to be done here
     * used as wrapper for EVERY softphone comm
     * We recycle the same instance so keep it unique and clean
     *
     **************************************************************************/
    /*__________________________  Implementation of SOFTPHONE Event listener _________________________*/
    // reference to call data to update on softphone call
    private static CallLocal tmpCall;
    private static Softphone softphone;
    private static final String appName = "vera";
    private static String appVersion;
    /**
     * Maps the numeric typeEvent from the softphone to CallLocal state changes. Every handled
     * update is pushed through PhoneControls.handleCallLocal, keyed by the call ID as a string.
     */
    private static final ISoftphoneEvent softphoneCallBack = new ISoftphoneEvent() {
        @Override
        public void doOnSoftphoneEvent(final Softphone.SoftphoneEvent event) {

            PhoneControls phoneControls = PhoneControls.getInstance();
            // Null when no local call has this ID yet, e.g. for events 6 and 8, which create the
            // call instead of updating it.
            CallLocal call = PhoneControls.getInstance().getCallLocal(event.callID + "");

            Logger.d("RCV STATUS [" + event);

            switch (event.typeEvent) {
                case 1:
                    // The event type itself is posted as an Integer, so subscribers match on the
                    // value (1, 2 or 3).
                    EventBus.getDefault().post(1);
                    break;
                case 4: {
                    // Stop the music
                    MusicManager.muteMusic(true);
                    break;
                }
                case 12:

                    if (call != null) {
                        call.setCallState(4);
                        call.setActionsList(SoftphoneWrapper.purgeActionsList(event));
                        call.setSecuredCall(event.isInE2EEMode);
                        phoneControls.handleCallLocal(call.getCallId(), call);
                    }
                    break;
                case 6:
                    // creating outgoing Call UI
                    // Add all the data not available at the time the call was launched
                    final CallLocal outgoingCall = CallLocal.createOutgoingCall(SoftphoneWrapper.tmpCall.dialedNumber, SoftphoneWrapper.tmpCall.typeDestination, SoftphoneWrapper.tmpCall.getContact(), SoftphoneWrapper.tmpCall.doSecureCall);
                    outgoingCall.setCallId(event.callID + "");
                    outgoingCall.setSecuredCall(event.isInE2EEMode);
                    if (!TextUtils.isEmpty(event.istraLinkCallID)) {
                        // Softphone may have a IstraLink ref ID for call
                        outgoingCall.setIstraLinkCallID(event.istraLinkCallID);
                    }
                    phoneControls.handleCallLocal(event.callID + "", outgoingCall);

                    break;
                case 7:
                    if (call != null) {
                        call.setCallState(1);
                        call.setActionsList(SoftphoneWrapper.purgeActionsList(event));
                        call.setSecuredCall(event.isInE2EEMode);

                        // start clock
                        call.startTalkingTime();

                        // Softphone may have a IstraLink ref ID for call
                        if (!TextUtils.isEmpty(event.istraLinkCallID) && TextUtils.isEmpty(call.getIstraLinkCallID())) {
                            // Check that there is an IstraLink ID and we don't have it already
                            call.setIstraLinkCallID(event.istraLinkCallID);
                        }

                        phoneControls.handleCallLocal(call.getCallId(), call);

                    }
                    break;
                case 8:
                    //create incoming CallLocal and update the UI
                    final CallLocal incomingCall = CallLocal.createIncomingCall(event.callID + "", null, event.remoteNumber, event.remoteDisplay);
                    incomingCall.setActionsList(SoftphoneWrapper.purgeActionsList(event));
                    incomingCall.setCallState(2);
                    incomingCall.setSecuredCall(event.isInE2EEMode);
                    // Softphone may have a IstraLink ref ID for call
                    if (!TextUtils.isEmpty(event.istraLinkCallID)) {
                        incomingCall.setIstraLinkCallID(event.istraLinkCallID);
                    }
                    phoneControls.handleCallLocal(event.callID + "", incomingCall);
                    break;
                case 9:
                    // Update the existing call with the softphone call ID
                    if (call != null) {
                        // The local call is re-keyed with the softphone ID, and handleCallLocal
                        // below uses that new ID.
                        call.setCallId(event.callID + "");
                        call.setActionsList(SoftphoneWrapper.purgeActionsList(event));
                        call.setCallState(2);
                        call.setSecuredCall(event.isInE2EEMode);
                        if (!TextUtils.isEmpty(event.istraLinkCallID)) {
                            call.setIstraLinkCallID(event.istraLinkCallID);
                        }

                        phoneControls.handleCallLocal(event.callID + "", call);
                    }
                    break;
                case 10:
                    // Update capabilities available
                    if (call != null) {
                        call.setActionsList(SoftphoneWrapper.purgeActionsList(event));
                        call.setSecuredCall(event.isInE2EEMode);
                        phoneControls.handleCallLocal(call.getCallId(), call);
                    }
                    break;
                case 3:
                    Logger.w("Softphone ERROR STATUS : " + (event.isInE2EEMode ? "SoftphoneE2EE" : "SoftphoneSTD") + ' ' + event.softphoneConnectionError + '[' + event.sipCode + ' ' + event.sipReason + ']');
                    // Event management
                    EventBus.getDefault().post(3);
                    resetSoftphoneOnError();
                    break;
                case 5:
                case 13:
                    // Events 5 and 13 may both arrive for one call; state 3 marks it already
                    // ended, so it is updated and published only once. Resources are reset either
                    // way.
                    if (call != null && call.getCallState() != 3) {
                        call.setCallState(3, event.sipCode);
                        call.setActionsList(purgeActionsList(event));
                        phoneControls.handleCallLocal(call.getCallId(), call);
                    }
                    // release softphone resources
                    resetSoftphone(true);
                    break;
                case 2: {
                    EventBus.getDefault().post(2);
                    // restore music
                    MusicManager.muteMusic(false);
                    break;
                }
                case 301:
                    EventBus.getDefault().post(new SoftphoneStateEvent(true));
                    break;
                case 302:
                    EventBus.getDefault().post(new SoftphoneStateEvent(false));
                    break;
                default:
                    // Unknown state
                    Logger.d("ERROR - Unknown Event: " + event.typeEvent);
            }
        }
    };

    /**
     * This method reset the softPhone when is an error or is an event failed
     */
    private static void resetSoftphoneOnError() {
        // Posted to the main looper with a 30 ms delay, so the cleanup runs on the main thread
        // after this callback has returned.
        new Handler(App.getAppContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                PhoneControls.getInstance().resetCallLocal();
                // Logout only when there is something to release: a standard-mode registration or
                // live calls.
                if(softphone != null && (softphone.isRegistered(false) || softphone.getCallsCount() > 0)) {
                    Logger.d("Softphone reset ON Error. Softphone is Registered. or have calls");
                    softphoneLogout();
                } else
                {
                    // Nothing to release
                    Logger.d("Softphone reset ON Error. Softphone is not registered and no calls. Do nothing");
                }
            }
        }, 30);
    }

    /**
     * This method reset the softphone
     *
     * @param checkRetryOnLastCall specify if need or not retry the reset of softphone
     */
    private static void resetSoftphone(boolean checkRetryOnLastCall) {
        // Nothing to log out; only the local call data is cleared.
        if (softphone == null) {
            PhoneControls.getInstance().resetCallLocal();
            return;
        }
        int amountCalls = softphone.getCallsCount();
        Logger.d("Softphone calls amount: " + amountCalls);
        // Last call gone: clear local calls and unregister. With calls remaining and retry
        // allowed, one more check runs after 30 ms with retry off, so it never loops; if calls
        // still remain then, nothing happens.
        if (amountCalls < 1) {
            Logger.d("No call anymore Disconnect softphone");

            PhoneControls.getInstance().resetCallLocal();
            softphoneLogout();
        } else if (checkRetryOnLastCall) {
            new Handler(App.getAppContext().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SoftphoneWrapper.resetSoftphone(false);
                }
            }, 30);
        }
    }

    /**
     * general Sofphone Intialization
     *
     * @param softphoneCredentials Softphone settings
     * @return true if the softphone was initialized
     */
    private static boolean initSoftPhone(Credentials.SoftphoneCredentials softphoneCredentials) {

        Logger.in();
        softphone = Softphone.getInstance(softphoneCallBack, true);
        Softphone.SoftphoneSettings sp = softphone.createSettings();
        sp.community = softphoneCredentials.community;
        sp.registrarServer = softphoneCredentials.serverAddress;
        sp.proxyAddress = softphoneCredentials.proxyAddress;
        sp.login = softphoneCredentials.registerId;
        sp.password = softphoneCredentials.devicePassword;
        sp.SIPTLS = softphoneCredentials.tlsActivated;
        sp.SRTP = softphoneCredentials.srtpActivated;
        // E2EE params
        sp.proxyAddress_E2EE = softphoneCredentials.E2EE_proxyAddress;
        sp.login_E2EE = softphoneCredentials.E2EE_registerId;
        sp.password_E2EE = softphoneCredentials.E2EE_devicePassword;
        sp.SIPTLS_E2EE = softphoneCredentials.E2EE_tlsActivated;
        sp.SRTP_E2EEE = softphoneCredentials.E2EE_srtpActivated;
        // Features
        sp.listCodecs = softphoneCredentials.serverCodecsEnabled;

        try {
            softphone.init(appName, appVersion, App.getAppContext(), sp);
            Logger.i("SPS: Softphone initialized");
            return true;
        } catch (RuntimeException e) {
            softphone = null;
            Logger.w("SPS: Unexpected error init softphone.", e);
            return false;
        }
    }

    /**
     * This method is used to start the softphone
     */
    public synchronized static boolean startPhone() {

        Credentials.SoftphoneCredentials softphoneCredentials = new Credentials().getSoftphoneCredentials(App.getAppContext());

        // Must be set before initSoftPhone, which passes it to init.
        appVersion = DeviceProperties.getApplicationVersion(App.getAppContext());

        if (softphoneCredentials == null) {
            // Basic condition needed to start the softphone
            Logger.w("No softphone credentials. Unexpected. Softphone not initialized");
            // Cleared so a softphone from an earlier start is no longer used.
            softphone = null;
            return false;
        }

        return initSoftPhone(softphoneCredentials);
    }

    public static boolean isSoftphoneInitialized() {
        return softphone != null;
    }

    /*______________ Softphone basic management of the lifecycle of the Call _________________*/

    /**
     * Is Softphone registered ?
     */
    public static boolean isRegistered(boolean isInE2EEMode) {
        return softphone != null && softphone.isRegistered(isInE2EEMode);
    }

    /**
     * Kick start registration using the Softphone
     *
     * @return true if the Softphone sent the register
     */
    public static boolean startRegister(boolean isInE2EEMode) {
        if (softphone == null) {
            Logger.w("SPS: Softphone not created.Cannot start register");
            return false;
        }
        Logger.in("softphone start register secure ? " + isInE2EEMode);
        return softphone.startRegister(isInE2EEMode);
    }

    /**
     * Is there any call going on ?
     */
    public static boolean hasCalls() {
        return softphone != null && softphone.getCallsCount() > 0;
    }

    /**
     * Stop Softphone
     */
    public synchronized static void stopPhone() {
        // Logout must come before destroy, while the instance still exists; the field is cleared
        // last so later calls see it as not initialized.
        softphoneLogout();
        Logger.d("Destroy softphone");
        Softphone.destroy();
        softphone = null;
    }

    private static void softphoneLogout() {
        Logger.d("SPS: softphoneLogout()");
        Logger.d("Stop all calls and unregister softphone");
        if (softphone != null) {
            softphone.stopAllConnection();
        }
    }

    /**
     * make an outgoing Call from Softphone
     *
     * @param call the callLocal to be called
     * @return true if the call was placed
     */
    public static boolean makeCall(CallLocal call) {
        Logger.in("SPS: makeCall() secure required ? " + call.doSecureCall);

        if (softphone == null) {
            Logger.w("Softphone not ready cannot make a call");
            return false;
        }

        // keep the call during get Softphone Response
        SoftphoneWrapper.tmpCall = call;

        softphone.callPlace(call.dialedNumber, call.doSecureCall);
        return true;
    }

    public static void answerCall(String callId) {
        Logger.d("SPS: answerCall()");
        // callId must be a decimal integer string, or parseInt throws NumberFormatException.
        softphone.callAnswer(Integer.parseInt(callId));
    }

    public static void holdCall(String callId) {
        softphone.callHold(Integer.parseInt(callId));
    }

    public static void unholdCall(String callId) {
        softphone.callUnhold(Integer.parseInt(callId));
    }

    public static void sendDTMF(String callId, String digit) {
        softphone.callSendDTMF(Integer.parseInt(callId), digit);
    }

    public static void redirectCall(String callId, String number) {
        softphone.callRedirect(Integer.parseInt(callId), number);
    }

    public static void transferCall(String currentCallID, String otherCallID) {
        softphone.callTransfer(Integer.parseInt(currentCallID), Integer.parseInt(otherCallID));
    }

    public static void disconnect(String callId) {
        Logger.d("Disconnect " + callId);
        softphone.callDrop(Integer.parseInt(callId));
    }

    public static void mute() {
        // Both the library's own instance and this field must exist; either can be gone after
        // destroy or a failed init.
        if (Softphone.hasInstance() && softphone != null) {
            softphone.setSoftphoneMute(true);
        } else {
            Logger.w("Softphone has no instance. This is unexpected");
        }
    }

    public static void unMute() {
        if (Softphone.hasInstance() && softphone != null) {
            softphone.setSoftphoneMute(false);
        } else {
            Logger.w("Softphone has no instance. This is unexpected");
        }
    }

    /**
     * Is softphone mic activity muted activated ?
     *
     * @return true if the softphone mic activity is in MUTE mode
     */
    public static boolean isMuted() {
        return Softphone.hasInstance() && softphone != null && softphone.getSoftphoneMute();
    }

    /**
     * Stop softphone ringer
     */
    public static void stopRinger() {
        if (Softphone.hasInstance() && softphone != null)
            softphone.ringerMute();
    }

    /**
     * Switch between ears receiver to loudspeaker sound playing
     */
    public static void switchLoudspeaker() {
        if (Softphone.hasInstance() && softphone != null) {
            softphone.switchLoudspeaker();
        } else {
            Logger.w("Softphone has no instance. This is unexpected");
        }
    }

    /**
     * Purge actions if Call secure on Calls ONLY
     *
     * @param event Softphone event
     * @return eventually purged actions, null if none
     */
    private static List<Integer> purgeActionsList(Softphone.SoftphoneEvent event) {
        // Standard calls and a null list are returned as is, the same list object as in the event.
        if (!event.isInE2EEMode || event.actionsAvailable == null) {
            // as this is a standard call actions are availble
            return event.actionsAvailable;
        }

        List<Integer> actions = new ArrayList<>(0);
        // Purge from actionsList if call is E2EE actions Hold / Unhold
        for (int action : event.actionsAvailable) {
            // For E2EE calls, 404 and 405 are dropped into a new list, e.g. [1, 404, 7, 405]
            // becomes [1, 7]; the event's list is not changed.
            if ((action != 404) && (action != 405)) {
                actions.add(action);
            } else {
                Logger.i("ST4 call Discard hold / hold action");
            }
        }
        Logger.d("Before " + event.actionsAvailable + " After " + actions);
        return actions;
    }

    /**
     * Although an instance method, it stops the single static softphone shared by every caller.
     */
    public void destroy() {
        stopPhone();
    }
}
