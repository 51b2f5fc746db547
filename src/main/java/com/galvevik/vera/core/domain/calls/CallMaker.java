/*
 * CallMaker is a singleton that decides how each outgoing call is delivered: a native telephony
 * intent, a softphone call through SoftphoneWrapper, a REST /placeCall request, or an OpenNumber
 * lookup. UserProfile events posted on EventBus fill its routing flags, and makeCall reads those
 * flags together with the live network state from ConnectivityManager and TelephonyManager.
 * Integer softphone-state events release or drop the one call parked in callToStart while
 * registration is pending. The instance must be obtained through getInstance, which registers it
 * on the bus. Until a profile arrives, the field defaults apply: GSM is allowed and the softphone
 * is not.
 */
package com.galvevik.vera.core.domain.calls;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.NativeGSMCallListener;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.OpenNumber;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.calls.E164;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

import java.io.InvalidClassException;
import java.io.Reader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Manage all network events (call) and decide what is the appropriate way to deliver that call (what stack ?).
 * Manage as well all the call requests (incoming and outgoing) initiated by a user.
 */
public class CallMaker {

    /**
     * Created eagerly but only subscribed in getInstance. Its subscriptions are not sticky, so any
     * profile or state event posted before the first getInstance call never reaches it.
     */
    private static CallMaker instance = new CallMaker();

    /**
     * These profile-driven flags keep the defaults shown here until onMessageEvent(UserProfile)
     * overwrites them.
     */
    private boolean isCamel = false;                // Can be automatically initialized by UserProfile
    private boolean isConvergent = false;           // Can be automatically initialized by UserProfile
    private String enterpriseVMNumber = null;       // Can be automatically initialized by UserProfile
    private boolean isSoftphoneSecureAllowed = false; // Can be automatically initialized by UserProfile
    private boolean isSoftphoneAllowed = false;     // Can be automatically initialized by UserProfile
    /**
     * Read only by isSoftphoneOverRoaming, and only when isCamel is true.
     */
    private boolean profileSoftphoneOverRoaming = false;
    private boolean isGSMAllowed = true;            // Can be automatically initialized by UserProfile
    /**
     * Holds at most one call. makeSoftphoneCall parks it here, and the Integer state handler
     * either dials it or clears it. A newer parked call replaces an older one.
     */
    private CallLocal callToStart = null;           // Call waiting for the softphone to be registered
    /**
     * While this stays null, makeRestCall refuses to post.
     */
    private String placeCallUri = null;             // Can be automatically initialized by UserProfile.
    /**
     * Set from ApplicationCapabilities and forced to false whenever isVoipV2Supported is true, so
     * the legacy routing branch is the only one that reads it meaningfully.
     */
    private boolean isSoftphoneOverGSMAPISupported = false;
    private boolean isVoipV2Supported = false;
    /**
     * True when the enterprise dial prefix is non-empty. Under VoIP v2, this asks for E.164
     * resolution of the number before a softphone or native call.
     */
    private boolean hasDialPrefix = false;

    private boolean isTest = false;
    private boolean fakeIsRoaming = false;

    private CallMaker() {
    }

    /**
     * EventBus refuses to register the same subscriber twice, so the check makes repeated
     * getInstance calls harmless.
     */
    public static CallMaker getInstance() {
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Only intended for unit testing; always throws.
     */
    public static void setInstance(CallMaker sut) throws InvalidClassException {
        // Always throws, so the singleton cannot be replaced at runtime.
        throw new InvalidClassException("CallMaker.setInstance is only intended for unit testing!");
    }

    /**
     * Also always throws; its parameter is never read.
     */
    public void setFakeIsRoaming(boolean isTest) throws InvalidClassException {
        throw new InvalidClassException("CallMaker.setInstance is only intended for unit testing!");
    }

    /**
     * Runs on a background thread. It is synchronized on the same instance as makeCall, so a
     * profile update cannot change the flags while a call is being routed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onMessageEvent(UserProfile userProfile) {
        if (userProfile == null) {
            Logger.w("RCV userprofile = null. Discard.");
            return;
        }

        isCamel = userProfile.isCamel;
        isConvergent = userProfile.isConvergent;
        // CAMEL profiles take the extension's roaming choice. Every other profile stores true, but
        // isSoftphoneOverRoaming ignores this field for them.
        profileSoftphoneOverRoaming = userProfile.isCamel ? userProfile.extension.useSoftphoneOnRoamingMobile : true;

        isSoftphoneSecureAllowed = userProfile.isSoftphoneSecureAllowed;
        isSoftphoneAllowed = userProfile.isSoftphoneAllowed;
        isGSMAllowed = userProfile.isGSMAllowed;
        // userProfile.ent is dereferenced here and again for the dial prefix, so the profile must
        // carry it.
        enterpriseVMNumber = userProfile.ent.enterpriseVM;
        placeCallUri = userProfile.placeCallUri;

        // Both a null prefix and an empty prefix give false.
        hasDialPrefix = !TextUtils.isEmpty(userProfile.ent.dialPrefix);

        // Capabilities need a context. Without one, the two capability flags keep whatever values
        // they had before.
        if (App.getAppContext() != null) {
            ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(App.getAppContext());
            instance.isVoipV2Supported = applicationCapabilities.isSoftphoneSettingsV2Supported();
            instance.isSoftphoneOverGSMAPISupported = instance.isVoipV2Supported ? false : applicationCapabilities.isSoftphoneOverGSMNewAPISupported();
        } else {
            Logger.w("Unexpected. RCV UserProfile but no context available.");
        }
    }

    /**
     * Softphone state: 1 registered, 2 unregistered, 3 error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Integer state) {
        // state is unboxed for each comparison. A registered event dials the parked call once and
        // clears it, so a second registered event does nothing.
        if (state == 1 && callToStart != null) {
            SoftphoneWrapper.makeCall(callToStart);
            callToStart = null;
        }

        // On unregistration, the parked call is dropped without any message to the user.
        if (state == 2)
            callToStart = null;

        // A softphone error warns the user only when a call was actually waiting; otherwise it is
        // ignored.
        if (state == 3 && callToStart != null) {
            callToStart = null;
            ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneError, "", ErrorManager.ErrorLevel.WARNING);
        }

    }

    /**
     * Prepares the softphone so an announced incoming call can reach it. It starts and registers
     * the softphone but never places a call.
     */
    public void receiveNotificationIncomingCall(boolean voipSecureEnable) {
        Logger.d("CallMaker receiveNotificationIncomingCall()");
        // Very first test. Can we launch softphone registration ?
        if (!canMakeSoftphoneCall()) {
            Logger.w("Incoming Softphone call ignored. Network/settings does not permit it.");
            return;
        }

        // Registration is checked per mode, so a registration in the other secure or plain mode
        // does not count here.
        if (SoftphoneWrapper.isRegistered(voipSecureEnable)) {
            Logger.d("CallMaker softphone already registered");
            return;
        }

        // An uninitialized phone is started first, and registration begins only if startPhone
        // reports success.
        if (!SoftphoneWrapper.isSoftphoneInitialized()) {
            if (SoftphoneWrapper.startPhone())
                SoftphoneWrapper.startRegister(voipSecureEnable);
        } else
            SoftphoneWrapper.startRegister(voipSecureEnable);
    }

    /**
     * The checks run in order: the profile must allow the softphone, no native call may be in
     * progress, and the network must be Wifi or LTE.
     */
    private boolean canMakeSoftphoneCall() {
        if (!isSoftphoneAllowed) {
            Logger.i("Softphone not allowed. cannot make any softphone calls");
            return false;
        }

        // Call protection
        if (NativeGSMCallListener.hasCallOngoing())
            return false;

        return isWifi() || is4G();
    }

    /**
     * Under VoIP v2, the profile flag plus Wifi or LTE decides. Otherwise the user's per-network
     * settings decide; for example, with the Wifi preference off and the 4G preference on, a phone
     * on Wifi gets false.
     */
    public boolean canSecureCall() {
        // Call protection
        if (NativeGSMCallListener.hasCallOngoing())
            return false;

        if (isVoipV2Supported) {
            boolean canSecureCall = isSoftphoneSecureAllowed && (isWifi() || is4G());
            return canSecureCall;
        } else {
            Context context = App.getAppContext();

            if (Settings.isPreferredSecureCallsOnWifi(context) && isWifi()) {
                Logger.d("SecureCall Allowed -> wifi");
                return true;
            } else if (Settings.isPreferredSecureCallsOn4G(context) && is4G()) {
                Logger.d("SecureCall Allowed -> 4G");
                return true;
            } else {
                Logger.w("Secure call not allowed not Wifi neither 4G connection, or setting prevent to use.");
                return false;
            }
        }

    }

    /**
     * @return true is the phone roam.
     */
    private boolean isRoaming() {
        // Any failure, including a missing context or service, is logged and treated as not
        // roaming. The routing then behaves as on the home network.
        try {
            TelephonyManager telManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            Logger.d("Is Roaming ? " + telManager.isNetworkRoaming());
            return telManager.isNetworkRoaming();
        } catch (Throwable e) {
            Logger.e("Roaming issue", e);
            return false;
        }
    }

    /**
     * @return true is the phone is on wifi network. False if wifi is turned OFF.
     */
    private boolean isWifi() {
        // Only the active network's type is compared, not its connection state. No active network
        // gives false.
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            Logger.i("No active network.");
            return false;
        }

        boolean isConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        Logger.i("Wifi ? " + isConnected);
        return isConnected;
    }

    private boolean is4G() {
        Context ctx = App.getAppContext();

        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            Logger.i("No active network. No 4G!");
            return false;
        }

        // All four conditions must hold. For example, mobile data that is connected on a non-LTE
        // radio type gives false.
        boolean isConnected = NetworkInfo.State.CONNECTED == activeNetwork.getState()
                && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
                && telManager.getDataState() == TelephonyManager.DATA_CONNECTED
                && telManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;

        Logger.i("Is active network is 4G ? " + isConnected);
        return isConnected;
    }

    /**
     * Make a Sofphone Call, optionally resolving the number to E.164 first.
     *
     * @param resolveNumber true : if the call must be resolved before to make an effective sip call.
     */
    private void makeSoftphoneCall(final CallLocal call, boolean resolveNumber) {
        // Without resolution, the call is dialed at once with the number as given.
        if (!resolveNumber)
            makeSoftphoneCall(call);
        else {
            // The lookup is asynchronous, so the call is placed from the callback. A resolved
            // number replaces dialedNumber; an unresolved one keeps the original, so the call goes
            // ahead either way.
            E164.fetch(App.getAppContext(), call.dialedNumber, new E164.Callback() {
                @Override
                public void resolved(String normalizedE164) {
                    call.dialedNumber = normalizedE164;
                    makeSoftphoneCall(call);
                }

                @Override
                public void unresolved() {
                    makeSoftphoneCall(call);
                }
            });
        }
    }

    /**
     * Make a Sofphone Call. Handle all required tasks like Registering the Softphone.
     */
    public void makeSoftphoneCall(CallLocal call) {
        // Three outcomes: dial now if already registered, park the call and register if
        // initialized, or show an error if the softphone is not initialized.
        Logger.i("Initiate Sofpthone Call  " + call);
        // When we already have a softphone connection
        if (SoftphoneWrapper.isRegistered(call.doSecureCall)) {
            FirebaseHandler.logAnalytics(App.getAppContext(), call.doSecureCall ? "st4_outbound_calls" : "softphone_outbound_calls");
            SoftphoneWrapper.makeCall(call);
            return;
        }

        // Initialized but not registered: the call waits in callToStart until the Integer state
        // handler sees the registered state.
        if (SoftphoneWrapper.isSoftphoneInitialized()) {
            // Else we start a new connection, and we'll wait for the registered event to occur
            FirebaseHandler.logAnalytics(App.getAppContext(), call.doSecureCall ? "st4_outbound_calls" : "softphone_outbound_calls");
            // Parked before registration starts, so the call is already in place whenever the
            // registered event arrives.
            callToStart = call;
            // If registration cannot even start, the parked call is removed so a later registered
            // event does not dial it unexpectedly.
            if (!SoftphoneWrapper.startRegister(call.doSecureCall)) {
                callToStart = null;

                Logger.w("Outgoing call required - softphone Register error.  ST4 ? " + call.doSecureCall);
                ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneError, "", ErrorManager.ErrorLevel.WARNING);
            }
        } else {
            // Unlike receiveNotificationIncomingCall, this path never calls startPhone, so an
            // uninitialized softphone always ends in the error popup.
            Logger.w("Outgoing call required - softphone not initialized!");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneError, "", ErrorManager.ErrorLevel.WARNING);
        }
    }

    /**
     * @param resolveNumber true : if the call must be resolved before to make an effective sip call.
     */
    private void makeNativeCall(final CallLocal call, boolean resolveNumber) {
        // Same resolution pattern as the softphone overload. The native call is placed from the
        // E.164 callback whether or not the number resolved.
        if (!resolveNumber)
            makeNativeCall(call);
        else {
            E164.fetch(App.getAppContext(), call.dialedNumber, new E164.Callback() {
                @Override
                public void resolved(String normalizedE164) {
                    call.dialedNumber = normalizedE164;
                    makeNativeCall(call);
                }

                @Override
                public void unresolved() {
                    makeNativeCall(call);
                }
            });
        }
    }

    public void makeNativeCall(CallLocal call) {
        // The analytics event is logged before the permission check, so it is counted even when no
        // call starts.
        Logger.i("Initiate native Call  " + call);
        FirebaseHandler.logAnalytics(App.getAppContext(), "gsm_outbound_calls");
        // Without the phone permission, only a warning popup is shown and no intent is sent.
        if (Permission.checkPhonePermission(App.getAppContext())) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // The dialed number goes into a tel: URI as is. For example, 123 becomes tel:123.
                intent.setData(Uri.parse("tel:" + call.dialedNumber));
                // The flag is needed because startActivity is called on the application context
                // rather than an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The intent is bound to the platform call-handling package chosen by API level,
                // so no other dialer app can take it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    intent.setPackage("com.android.server.telecom");
                else
                    intent.setPackage("com.android.phone");

                // When no activity matches the package and action, nothing happens and nothing is
                // logged.
                if (intent.resolveActivity(App.getAppContext().getPackageManager()) != null)
                    App.getAppContext().startActivity(intent);
            } catch (Exception e) {
                Logger.e("Cannot start native call ", e);
            }
        } else {
            ErrorManager.showPopup(App.getAppContext(), R.string.permission_phone_missing, "", ErrorManager.ErrorLevel.WARNING);
        }
    }

    /**
     * Start a rest call (API /placeCall).
     * Make sure the caller has all the required rights to make that call.
     * Only logs when placeCall is missing in UserProfile.
     */
    private void makeRestCall(CallLocal call) {
        // The URI comes only from the profile. Without it, or without a number, nothing is sent.
        if (placeCallUri == null || call.dialedNumber == null) {
            Logger.i("Unexpected error. Cannot make a /placeCall. uri : " + placeCallUri + " call " + call);
            return;
        }

        // Copied into a final local so the asynchronous success callback can log it.
        final String dialedNumber = call.dialedNumber;

        // JSONObject.quote adds the quotes and escaping. For example, 123 becomes { "destination":
        // "123" }.
        String jsonContent = "{ \"destination\": " + JSONObject.quote(call.dialedNumber) + " }";

        // The POST is asynchronous and this method returns at once. Success is only logged, and an
        // error shows a generic popup.
        RestClient.getInstance().executePost(App.getAppContext(), placeCallUri, null, jsonContent, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Logger.d("placeCall OK destination  " + dialedNumber);
            }

            @Override
            public void onError(Exception exception) {
                Logger.w("Unexpected error on Rest placeCall ", exception);
                ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            }
        });
    }

    /**
     * Emergency numbers try cellular native first, then the softphone, then an error. This skips
     * the profile's GSM flag and the phone-control checks that makeCall applies to other numbers.
     */
    private void handleEmergencyCall(CallLocal call) {
        if (ConnectivityReceiver.isCellularNetwork()) {
            Logger.w("Start Native Call for Emergency number " + call.dialedNumber);
            makeNativeCall(call);
        } else if (canMakeSoftphoneCall()) {
            Logger.w("Start SoftPhone Call for Emergency number " + call.dialedNumber);
            makeSoftphoneCall(call);
        } else {
            Logger.d("Call Emergency number failed!");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
        }
    }

    /**
     * Start a Voicemail SoftPhone call, using the configuration profile enterprise VM.
     * Shows a warning if the enterprise VM is not available.
     */
    private void makeVoicemailSoftPhoneCall(CallLocal call) {
        // For example, enterprise voicemail number V and dialed 123 give V;lra=123. When no
        // enterprise number is known, dialedNumber becomes null.
        call.dialedNumber = enterpriseVMNumber != null ? (enterpriseVMNumber + ";lra=" + call.dialedNumber) : null;
        if (call.dialedNumber == null) {
            Logger.w("Enterprise VM is not available. cannot make a voicemail call");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "No enterprise Voicemail", ErrorManager.ErrorLevel.WARNING);
        } else
            CallMaker.this.makeSoftphoneCall(call);
    }

    /**
     * The Main function to trigger a call
     * Apply a set of network rules.
     */
    public synchronized void makeCall(CallLocal call) {
        // A null call or an empty number is rejected before anything else runs.
        if (call == null || TextUtils.isEmpty(call.dialedNumber)) {
            Logger.w("dialedNumber is null. Cannot proceed");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "Invalid number", ErrorManager.ErrorLevel.WARNING);
            return;
        } else {
            Logger.d("make call: " + call.dialedNumber);
        }

        // Handle emergency numbers listed in RestTarget.EMERGENCIES_NUMBERS
        for (String emergency : RestTarget.EMERGENCIES_NUMBERS) {
            // Only the comparison uses the trimmed number; the call keeps its original
            // dialedNumber. Matching is exact string equality.
            if (emergency.equals(call.dialedNumber.trim())) {
                handleEmergencyCall(call);
                return;
            }
        }

        // Resolve displayed number to native contact (to get a possible name right).
        if (call.getContact() == null)
            Contacts.fetchSearchNumber(App.getAppContext(), call.displayedNumber);

        // Phone controls are required for the call-stacking rules below, so without them the call
        // is abandoned.
        PhoneControls pc = PhoneControls.getInstance();

        if (pc == null) {
            Logger.e("PhoneControls is null. This is unexpected.");
            return;
        }

        // Apply a set of strong rules to prevent any strange behavior
        // First rule : do not stack any call. Especially GSM call (outgoing call from the dialer) in combination with Softphone call (from GCM)
        // Check Forbidden calls according to the phone controls
        if (pc != null && pc.hasSecuredCalls()) {
            // While any secured call is in progress, every new call is refused.
            ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_NotST4Callforbidden, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // A secure call is refused while any GSM call, local call, or native call is in progress.
        if (call.doSecureCall && ((pc != null && (pc.hasGsmCalls() || pc.hasLocalCalls())) || NativeGSMCallListener.hasCallOngoing())) {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_ST4Callforbidden, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // 513: voicemail destination
        if (call.typeDestination == 513 && !isVoipV2Supported) {
            // Legacy voicemail path: the same rewrite as makeVoicemailSoftPhoneCall, but the
            // softphone is checked first.
            call.dialedNumber = enterpriseVMNumber != null ? (enterpriseVMNumber + ";lra=" + call.dialedNumber) : null;
            if (call.dialedNumber != null) {
                if (canMakeSoftphoneCall()) {
                    makeSoftphoneCall(call);
                    return;
                } else {
                    // After this popup, the if-chain ends, so no native or callback route is tried
                    // for voicemail.
                    ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneOutgoingCall, "", ErrorManager.ErrorLevel.WARNING);
                }
            } else {
                Logger.w("Enterprise VM not available, cannot make a voicemail call");
                return;
            }
        } else if (call.doSecureCall) {
            // The secure preference for this number is saved before the check, so it is stored
            // even when the call is then refused.
            Settings.setContactSecureCallPreferred(App.getAppContext(), call.dialedNumber, true); // Do secure calls by default for this number

            if (canSecureCall()) {
                makeSoftphoneCall(call);
            } else {
                ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneST4OutgoingCall, "", ErrorManager.ErrorLevel.ERROR);
            }

            return;
        } else {
            // Any non-secure call clears this number's secure preference.
            Settings.setContactSecureCallPreferred(App.getAppContext(), call.dialedNumber, false); // No secure calls by default for this number


            // VoIP v2 order: preferred softphone first, then cellular GSM or OpenNumber, then the
            // softphone as a fallback, and finally an error.
            if (isVoipV2Supported) {
                boolean isVoicemail = call.typeDestination == 513;

                if (canMakeSoftphoneCall()) {
                    // canMakeSoftphoneCall already required isSoftphoneAllowed, so these two
                    // reduce to the raw network checks.
                    boolean isWifiAndAllowed = isSoftphoneAllowed && isWifi();
                    boolean is4GAndAllowed = isSoftphoneAllowed && is4G();

                    // A local call in progress forces the softphone regardless of preferences.
                    // Example: on Wifi with the Wifi preference off and no local call, routing
                    // moves on to the GSM step.
                    if ((Settings.isPreferedSoftphoneOn4G(App.getAppContext()) && is4GAndAllowed) || (Settings.isPreferedSoftphoneOnWifi(App.getAppContext()) && isWifiAndAllowed) || pc.hasLocalCalls()) {
                        if (isVoicemail)
                            makeVoicemailSoftPhoneCall(call);
                        else {
                            makeSoftphoneCall(call, hasDialPrefix);
                        }
                        return;
                    }
                }

                if (isGSMAllowed && ConnectivityReceiver.isCellularNetwork()) {
                    if (isVoicemail) {
                        // On cellular, voicemail goes through an OpenNumber lookup instead of a
                        // direct dial.
                        OpenNumber.fetchVoicemailService(App.getAppContext(), call.dialedNumber);
                        return;
                    }

                    // Neither CAMEL nor convergent: go through an open number
                    if (!isCamel && !isConvergent) {
                        // Profiles that are neither CAMEL nor convergent dial through an
                        // OpenNumber lookup instead of the number itself.
                        OpenNumber.fetchPhoneNumber(App.getAppContext(), call.dialedNumber);
                        return;
                    }

                    // CAMEL or convergent profiles dial directly, resolving the number first when
                    // a dial prefix exists.
                    makeNativeCall(call, hasDialPrefix);
                    return;
                }

                // The last hope, a softphone call under Voip v2.
                if (canMakeSoftphoneCall()) {
                    // This is reached when the softphone was possible but not preferred and GSM
                    // over cellular was not available.
                    if (isVoicemail)
                        makeVoicemailSoftPhoneCall(call);
                    else {
                        makeSoftphoneCall(call, hasDialPrefix);
                    }
                    return;
                }

                // Finally let's throw nice ErrorMsg
                Logger.i("No network permit to launch call. dialed number ");
                String desc = "No Network available";

                // The popup shows only when all three routes have failed.
                ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, desc, ErrorManager.ErrorLevel.WARNING);
            } else {
                // If roaming on wifi and softphone over roaming is allowed, use the softphone
                if (isRoaming() && isWifi() && isSoftphoneOverRoaming()) {
                    // Legacy routing: roaming on Wifi with softphone roaming permitted wins before
                    // any other rule.
                    makeSoftphoneCall(call);
                } else {
                    Logger.d("isSoftphoneOverGSMAPISupported && !isRoaming() && isSoftphoneOverHomeNetwork()" + isSoftphoneOverGSMAPISupported + "/ " + !isRoaming() + " / " + isSoftphoneOverHomeNetwork() + "isWifi() || is4G()" + isWifi() + " / " + is4G());
                    // A softphone on the home network needs the newer API support, no roaming, and
                    // the home-network permission. Failing the network check here shows an error
                    // instead of trying later branches.
                    if (isSoftphoneOverGSMAPISupported && !isRoaming() && isSoftphoneOverHomeNetwork()) {
                        if (isWifi() || is4G()) {
                            makeSoftphoneCall(call);
                        } else {
                            Logger.d("Cannot start a softphone call. no wifi no 4G + data network");
                            ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_softphoneOutgoingCall, "", ErrorManager.ErrorLevel.WARNING);
                        }
                    } else if ((isSoftphoneOverGSMAPISupported && !isCamel) && isCallBackActivated()) {
                        // Callback is only available to non-CAMEL profiles with the newer API
                        // support and the callback setting. It then needs Wifi or cellular to send
                        // the REST request.
                        if (isWifi() || ConnectivityReceiver.isCellularNetwork()) {
                            makeRestCall(call);
                        } else {
                            ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_CallbackOutgoing, "", ErrorManager.ErrorLevel.WARNING);
                            Logger.i("Call by Callback required. But settings or network does not allow it! ");
                        }
                    } else if (isGSMAllowed && ConnectivityReceiver.isCellularNetwork()) {
                        // Without cellular, the softphone is tried next. If both fail, a native
                        // call is still attempted whenever GSM is allowed, and otherwise nothing
                        // happens.
                        makeNativeCall(call);
                    } else if (canMakeSoftphoneCall()) {
                        makeSoftphoneCall(call);
                    } else if (isGSMAllowed) // Last hope: a native call
                        makeNativeCall(call);
                }
            }
        }
    }

    /**
     * @return true if the profile (camel) or the settings allow softphone calls while roaming
     */
    private boolean isSoftphoneOverRoaming() {
        Logger.d("isSoftphoneOverRoaming ? camel ? " + isCamel + " Settings " + Settings.isSoftphoneOverRoaming(App.getAppContext()) + "isSoftphoneAllowed " + isSoftphoneAllowed);
        // CAMEL profiles use the stored profile choice only. Other profiles need the softphone to
        // be allowed and the user's roaming setting to be on.
        return isCamel ? profileSoftphoneOverRoaming : isSoftphoneAllowed && Settings.isSoftphoneOverRoaming(App.getAppContext());
    }

    private boolean isSoftphoneOverHomeNetwork() {
        Logger.d("isSoftphoneOverHomeNetwork ? camel ? " + isCamel + " Settings " + Settings.isSoftphoneOverHomeNetwork(App.getAppContext()));
        // This is always false for CAMEL profiles, whatever the setting.
        return !isCamel && isSoftphoneAllowed && Settings.isSoftphoneOverHomeNetwork(App.getAppContext());
    }

    private boolean isCallBackActivated() {
        // CAMEL profiles never use callback; other profiles follow the user setting.
        return isCamel ? false : Settings.isGSMCallBackActivated(App.getAppContext());
    }
}
