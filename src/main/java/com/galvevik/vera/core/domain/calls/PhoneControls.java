/*
 * Tracks the app's active calls in two concurrent maps, one for server-side GSM call lines and one
 * for softphone calls, and routes user call actions to either the softphone wrapper or REST
 * endpoints. EventControl messages on EventBus drive the lifecycle: LOG_IN starts the realtime
 * listener and the softphone, SYNC, REFRESH_CALL and GSM_INFO fetch call lines over REST, and
 * LOG_OFF tears everything down. Fetched JSON is parsed with Gson and passed to handleCallGSM or
 * handleCallLocal, which update the maps, post sticky events and drive notifications. Where an
 * action needs the server, a local call is swapped for its linked rest call. getInstance must run
 * first, since it registers the singleton with EventBus and installs the native phone state
 * listener.
 */
package com.galvevik.vera.core.domain.calls;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.NativeGSMCallListener;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.calls.CallRest;
import com.galvevik.vera.core.models.calls.ToggleEstablish;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PreCallFloatingShower;
import com.galvevik.vera.utils.SearchLocalContact;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneControls {

	/**
	 * Base for per-call endpoints; the trailing slash lets callers append an id and an action,
	 * e.g. callId "abc" with action "leave" gives V2_BASE_CALL_CONTROL + "CallLine/abc/leave".
	 */
	private static final String URI = ConstsRest.V2_BASE_CALL_CONTROL + "CallLine/";
	/**
	 * Collection endpoint without the trailing slash, used by fetchCalls to list every call line
	 * at once.
	 */
	private static final String ALL_CALLS_URI = ConstsRest.V2_BASE_CALL_CONTROL + "CallLine";
	/**
	 * Query parameters for the list fetch, shared and filled once in the static block.
	 */
	private static final Map<String,String> QUERIES_MAP = new HashMap<>();

	static {
		// The value matches the listener name that startCallListener registers and checks.
		QUERIES_MAP.put("listenerName", "CallLines");
	}

	/**
	 * Created eagerly, but EventBus registration and the phone listener are set up lazily in
	 * getInstance, not by the constructor.
	 */
	private static final PhoneControls instance = new PhoneControls();

	/**
	 * Gson target for the list response; the defaults give count 0 and an empty array, and
	 * fetchCalls still checks items for null.
	 */
	class Calls {
		int count=0;
		CallRest[] items = new CallRest[0];
	}

	/**
	 * EventBus message whose type picks a branch in onMessageEvent(EventControl); callId is needed
	 * by the REFRESH_CALL and GSM_INFO branches.
	 */
	public static class EventControl {
	    public final String type; // see above for 'CONST' values
        public final String callId;
		/**
		 * Read by the GSM_INFO branch and forwarded to getGSMCallInfo.
		 */
		public boolean callIsIncoming = false; // used with GSM_INFO
        public boolean isAboutCallParties = false;
		public EventControl(String type, String callId) {
			this.type = type;
			this.callId = callId;
		}

		@Override
		public String toString() {
			return super.toString() + "type " + type + " callId " +callId;
		}
	}

	public static final String GSM_INFO = "PCS_GSM_INFO";
    public static final String REFRESH_CALL = "PCS_REFRESH_CALL";
    /**
     * Private, so the START_LISTENER branch can be reached only by events built inside this class.
     */
    private static final String START_LISTENER = "PCSST";
	public static final String LOG_IN = "PCSLogIn";
	public static final String LOG_OFF = "PCSLogOff";
	public static final String SYNC = "PCSSync";
	public static final String NO_CELLULAR_NETWORK = "PCS_NOCELLULAR";

	/**
	 * Guards fetchCalls so one list request is in flight at a time; it is released in onSuccess,
	 * onError and reset.
	 */
	private static AtomicBoolean synchronizerFetchCalls = new AtomicBoolean(false);
	/**
	 * GSM rest calls keyed by call id; handleCallGSM adds calls whose state is not 3 and removes
	 * those in state 3.
	 */
	private static ConcurrentMap<String, CallRest> mapCallRest = new ConcurrentHashMap<>();
    /**
     * Softphone calls keyed by the softphone call id, kept by handleCallLocal the same way.
     */
    private static ConcurrentMap<String, CallLocal> mapCallLocal = new ConcurrentHashMap<>();
	/**
	 * Phone number to Contact pairs learned from contact lookups, used by handleCallLocal to label
	 * a call by its dialedNumber.
	 */
	private static Map<String, Contact> mapDialedFound = Collections.synchronizedMap(new HashMap<String, Contact>());

	private PhoneControls() {
	}

	/**
	 * Safe to call repeatedly: the EventBus check and the null check on gsmListener keep
	 * registration to one time. When called from a thread without a Looper, the listener is added
	 * later on the main thread, so it can still be null right after this returns.
	 */
	public static PhoneControls getInstance() {

		// Consume Own Event
		if (!EventBus.getDefault().isRegistered(instance))
			EventBus.getDefault().register(instance);

		if (instance.gsmListener == null) {

			// No looper on this thread: register the listener from the main thread
            Looper looper = Looper.myLooper();
			// The listener is built inside addPhoneListener, so building it on a Looper thread
			// gives its callbacks a thread to run on.
			if (looper == null) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Logger.d("Add gsm listener - looper");
						instance.addPhoneListener();
					}
				});

			} else {
				Logger.d("Add gsm listener - main thread");
				instance.addPhoneListener();
			}
		}
		return instance;
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onMessageEvent(Contacts.EventContactByNumberFound contactfound) {

		// A crude cap: with six entries, the next event clears the map before adding, leaving one
		// entry.
		if (mapDialedFound.size() > 5)
			mapDialedFound.clear();

		// The user's own contact is not stored, so it never labels an outgoing call.
		if (!UserProfile.isMyself(contactfound.contactFound.contactId)) { // Never call himself.
			mapDialedFound.put(contactfound.phoneNumber, contactfound.contactFound);
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onMessageEvent(EventControl control) {

		Logger.d("RCV EventControl " + control);

		// Runs on an EventBus background thread, so the REST calls started here do not block the
		// UI.
		switch (control.type) {
		case PhoneControls.LOG_IN:

			// Order matters: call state and UI helper are set up before the realtime listener,
			// whose success callback triggers the first fetchCalls.
			CallState.initialize();
			CallControlUIHelper.initialize();
			startCallListener();
			SoftphoneWrapper.startPhone();
			break;
        case PhoneControls.SYNC:
            // If the realtime listener is not ready yet, fetchCalls starts it instead and the
            // fetch happens in its success callback.
            fetchCalls(true);
            break;
		case PhoneControls.LOG_OFF:

			Logger.d("LOG_OFF");
			SoftphoneWrapper.stopPhone();

			// reset unregisters from EventBus, so later EventControl events are not received until
			// getInstance runs again.
			reset();
			break;
		case PhoneControls.START_LISTENER: {
			startCallListener();
		}
		break;
		case PhoneControls.REFRESH_CALL:
            // The named call is refreshed first; the loop then refreshes the other tracked GSM
            // calls and skips that id to avoid a second request, e.g. map {A, B} with callId B
            // refreshes B, then A.
            if (control.callId != null)
                refreshCall(control.callId);

            // Iterating a ConcurrentHashMap key set tolerates the removals that refresh callbacks
            // may make meanwhile.
            for (String callId : mapCallRest.keySet()) {
                if (!callId.equals(control.callId))
                    refreshCall(callId);
            }

		    break;
        case PhoneControls.GSM_INFO:
            // Without an id there is nothing to fetch, so the event is dropped.
            if (control.callId != null) {
                getGSMCallInfo(control.callId, control.callIsIncoming);
            }
            break;
		default:
			Logger.w("Event type not handled " + control.type);
			break;
		}
	}

	// Monitor GSM : Pause other SIP streams
	private PhoneStateListener gsmListener = null;

	/**
	 * Synchronized with the null check so two racing getInstance calls cannot register two
	 * listeners.
	 */
	private synchronized void addPhoneListener() {

		if (gsmListener != null) // already registered
			return;

		gsmListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Logger.d("RCV GSM PHONE IDLE");
					// With no native call left, GSM rest entries still in the map are ended; with
					// no softphone calls either, the whole state is cleared.
					deleteCallsGSMOn404(); // Ghost fixing
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// We make outgoing phone call
					// We answer incoming phone call.
					Logger.d("RCV GSM PHONE OFFHOOK");

					// A native call going off-hook puts every softphone call on hold so the two
					// audio paths do not overlap, and a toast says why.
					if (getMapLocalCallsSize() > 0) { // Hold softphone calls
						holdLocalsCalls();
						String fmt = App.getAppContext().getString(R.string.phonecontrol_info_holdSoftphoneCall);
						// The resource string has a placeholder that receives the application
						// name.
						fmt = String.format(fmt, App.getAppContext().getString(R.string.application_name));
						Toast.makeText(App.getAppContext(), fmt, Toast.LENGTH_LONG).show();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Logger.d("RCV GSM PHONE RINGING" + incomingNumber);
					break;
				default:
					Logger.d("RCV GSM PHONE STATE CHANGE " + state + " " + incomingNumber);
				}
			}
		};

		NativeGSMCallListener.addPhoneStateListener(gsmListener);
	}

	/**
	 * Teardown order: stop receiving events, drop the native listener, clear both call maps,
	 * release the fetch guard so the next login can fetch, then destroy CallState. mapDialedFound
	 * is left as is.
	 */
	private void reset() {

		if (EventBus.getDefault().isRegistered(instance))
			EventBus.getDefault().unregister(instance);

		if (gsmListener != null) {
			NativeGSMCallListener.destroy(gsmListener);
		}

		gsmListener = null;

		mapCallRest.clear();
		mapCallLocal.clear();
		synchronizerFetchCalls.set(false);

		CallState.destroy();
	}

	// -------------------------------------
	// Manage Realtime
	// -------------------------------------

	private void startCallListener() {
		// Returns at once if the CallLines listener is ready; otherwise, registering it leads to a
		// fetch either way, with realtime on success or plain REST on failure.
		Logger.d("PCS: startCallListener()");
		final RealtimeListeners realtimeListeners = ((App) App.getAppContext()).getRealtimeListeners();
		if (realtimeListeners.isListenerReady("CallLines"))
			return;
		realtimeListeners.addListener("CallLines", new RealtimeListeners.RTCallback() {
			@Override
			public void realtimeSuccess(String listenerName) {
				fetchCalls(true /* started realtime or just get rest calls */);
			}

			@Override
			public void realtimeFailed(String listenerName, String json) {
				Logger.e("Cannot install the realtime / Cannot Get Any Calls " + json + " CallLines");
				fetchCalls(false /* getCallRest */);
			}
		});
	}

	// --------------------------------------------------------------------
	//  Fetch Calls - Handle Ghost calls.
	// --------------------------------------------------------------------
    private void fetchCalls(boolean requiredRealTime /* else only rest calls */) {

        // With realtime required but not ready, the listener is started and this call ends; the
        // fetch then comes from realtimeSuccess.
        if (requiredRealTime /* check realtime*/ && !((App) App.getAppContext()).getRealtimeListeners().isListenerReady("CallLines")) {
            startCallListener();
            return;
        }

		Logger.in();

		// compareAndSet lets one caller through; a fetch requested while another is pending is
		// dropped, not queued.
		if (!synchronizerFetchCalls.compareAndSet(false, true)) {
			Logger.i("Fetch calls already pending");
			return;
		}

		RestClient.getInstance().executeGet(App.getAppContext(), ALL_CALLS_URI, QUERIES_MAP,
				new RestCallback(false /* processOnUiThread */) {

					@Override
					public void onSuccess(Reader input) {

						// Released before parsing so a parse failure below cannot leave later
						// syncs blocked.
						synchronizerFetchCalls.set(false);

						String jsonCalls = Strings.getStringFromReader(input);

						Logger.d("callLocals " + getMapLocalCallsSize() + " callRest " + getMapGsmCallsSize());
						Logger.d("get all call lines JSON" + jsonCalls);

						try {
							Gson gson = new Gson();
							Calls calls = gson.fromJson(jsonCalls, Calls.class);

							// An empty list means the server has no call lines, so every stored
							// GSM call is ended and the notification hidden.
							if (calls.count == 0 || calls.items == null) {
								Logger.i("No calls to synchronize. clear the local ? Ghosts calls.");
								deleteCallsOn404();
								return;
							}

							List<String> listCallIdFetched = new ArrayList<>();
							// Items without loadCallType are recorded by lineId and skipped; of
							// the rest, only GSM calls are recorded and pushed to handleCallGSM.
							for (CallRest rest : calls.items) {

								if (rest.loadCallType == null) {
									Logger.i("No CallType. discard. lineId " + rest.lineId);
									listCallIdFetched.add(rest.lineId);
									continue;
								}

								if (rest.isGSMCall()) {

									// The id is read after sanitizeToCall, so the map key is the
									// sanitized call id.
									rest.sanitizeToCall();
									Logger.d("CallID freshly created Rest call" + rest.getCallId());
									listCallIdFetched.add(rest.getCallId());
									handleCallGSM(rest.getCallId(), rest, false); // update just fetched call
								}

							}

							// Delete ghosts
							if (hasGsmCalls()) {

								// Iterates a snapshot because deleteCallOn404 removes entries
								// through handleCallGSM. Example: stored {A, B}, fetched [A], so B
								// is set to state 3 and removed.
								for (CallRest rest : mapCallRest.values().toArray(new CallRest[0])) {
									if (!listCallIdFetched.contains(rest.getCallId()))
										deleteCallOn404(rest);
								}
							}

							// When both maps end up empty, deleteCallsOn404 hides the notification
							// and resets CallState.
							if (!hasGsmCalls() && !hasLocalCalls())
                                deleteCallsOn404();

						} catch (Exception e) {
							Logger.e("Unexpected exception", e);
						}
					}

					@Override
					public void onError(Exception error) {

						Logger.i("On exception " + error);
						synchronizerFetchCalls.set(false);

						// Reason code 0 and 404 both lead to clearing the stored GSM calls.
						if (error instanceof GenericException && ((GenericException) error).getReasonCode() == 0) {
							deleteCallsOn404();
						}

						if (error instanceof GenericException && ((GenericException) error).getReasonCode() == 404) {
							Logger.i("No Calls to synchronize. Should we clear the local ? callLocals " + getMapLocalCallsSize() + " callRest "
									+ getMapGsmCallsSize());
							deleteCallsOn404();
						}
					}
				});
	}

	/**
	 * Shows an info popup; with callback true, confirming it opens the native dialer 200 ms later.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	 * context, not an Activity.
	 */
	private void handleGSMError(int ressourceMessageId, boolean callback) {

		// Call control on GSM is not supported. With callback, open the native phone.
		ErrorManager.showPopup(App.getAppContext(), ressourceMessageId, "", ErrorManager.ErrorLevel.INFO, callback ? new ErrorManager.Message.CallBack() {
			@Override
			public void callBack() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							Intent intent = new Intent(Intent.ACTION_CALL_BUTTON);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							App.getAppContext().startActivity(intent);
						} catch (Exception e) {
							Logger.e("Cannot start native call ", e);
						}
					}
				}, 200);
			}
		} : null);
	}

	// --------------------------------------------------------------------
	// -- GSM / Local Calls
	// --------------------------------------------------------------------

	private synchronized int getMapGsmCallsSize() {
		// Sizes and emptiness of the two maps, read by the notification and cleanup logic to
		// decide whether any call remains.
		return mapCallRest.size();
	}

	public synchronized int getMapLocalCallsSize() {
		return mapCallLocal.size();
	}

	public synchronized boolean hasGsmCalls() {
		return mapCallRest.size() > 0;
	}

	public synchronized boolean hasLocalCalls() {
		return mapCallLocal.size() > 0;
	}

	/**
	 * True when at least one softphone call reports isSecuredCall.
	 */
	public boolean hasSecuredCalls() {

		if (getMapLocalCallsSize() < 1)
			return false;

		for (Call call : mapCallLocal.values()) {
			if (call.isSecuredCall())
				return true;
		}

		return false;
	}

	// --------------------------------------------------------------------
	// -- User Action.
	// --------------------------------------------------------------------

	public void answerCall(Call aCall) {

		Logger.d("PCS: answerCall()");

		// Only incoming calls can be answered, and GSM calls are refused with a popup; softphone
		// calls are answered through SoftphoneWrapper.
		if (!aCall.isIncoming) {
			Logger.w("Required to answer call, to an outgoing call. This is unexpected");
			return;
		}

		if (aCall.isGSMCall()) {
			Logger.i("Ask answer On GSM call. This is not allowed!");
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_answerbyGSM, "", ErrorManager.ErrorLevel.INFO);
			return;
		}

		FirebaseHandler.logAnalytics(App.getAppContext(), "softphone_inbound_calls_answered");

		SoftphoneWrapper.answerCall(aCall.getCallId());
	}

	/**
	 * Puts every softphone call on hold; called when a native call goes off-hook.
	 */
	private void holdLocalsCalls() {

		if (!hasLocalCalls())
			return;

		for (CallLocal aLocal : mapCallLocal.values()) {
			SoftphoneWrapper.holdCall(aLocal.getCallId());
		}
	}

	public void holdCall(Call aCall) {

		// Hold and unhold on GSM calls are refused with a popup that offers to open the native
		// dialer.
		if (aCall.isGSMCall()) {
			Logger.d("Ask hold On GSM call. This is not supported by server.");
			// Not supported by server.
			handleGSMError(R.string.error_phonecontrol_holdbyGSM, true /* with bypass popup */);
			return;
		}

		SoftphoneWrapper.holdCall(aCall.getCallId());
	}

	public void unholdCall(Call aCall) {
		if (aCall.isGSMCall()) {
			Logger.d("Ask unhold On GSM call. This is not supported by server.");
			// Not supported by server.
			handleGSMError(R.string.error_phonecontrol_unholdbyGSM, true /* with bypass popup */);
			return;
		}

		SoftphoneWrapper.unholdCall(aCall.getCallId());
	}

	public void sendDTMF(Call aCall, String aDtmf) {

		// DTMF goes through the softphone, so a null or GSM call is rejected.
		if (aCall == null || aCall.isGSMCall()) { // Never called for GSM
			Logger.w("Send DTMF should use the native application phone. This should never happens.");
			return;
		}

		Logger.d("Send dtmf callId/Dtmf" + aCall.getCallId() + "/" + aDtmf);
		SoftphoneWrapper.sendDTMF(aCall.getCallId(), aDtmf);
	}

	// --------------------------------------------------------------------
	// -- Advanced Call Features
	// --------------------------------------------------------------------

	public void redirect(Call aCall, String aUri) {

		// GSM calls are redirected by a REST POST with a JSON body, e.g. aUri "+33123" gives
		// {"destination":"+33123"}; softphone calls are redirected locally.
		if (aCall.isGSMCall()) {
			String data = "{\"destination\":\"" + aUri + "\"}";
			executeRestCallParams(aCall.getCallId(), "redirect", data);
			return;
		}

		SoftphoneWrapper.redirectCall(aCall.getCallId(), aUri);
	}

	public void addParty(Call aCall, String aUri) {

		// A softphone call is swapped for its linked rest call, so adding a party always goes
		// through REST.
		if (!aCall.isGSMCall())
			aCall = ((CallLocal) aCall).getCallRest();

		// Requires a linked rest call that lists action 414; otherwise a generic popup is shown.
		if (aCall == null || !aCall.isCallSupportAction(414)) {
			Logger.w("Cannot proceed. No call rest available or no actions.");
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}

		String data = "{\"destination\":\"" + aUri + "\"}";
		executeRestCallParams(aCall.getCallId(), "addParty", data);
	}

	public void disconnectParty(final String partyUri) {

		if (partyUri == null) {
			Logger.w("Party url to disconnect is invalid");
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}

		// The party URI is placed under /restletrouter/ and sent as a GET; failures show a generic
		// popup.
		String uri = "/restletrouter/" + partyUri + "/disconnect";
		RestClient.getInstance().executeGet(App.getAppContext(), uri, null, new RestCallback() {
			@Override
			public void onSuccess(Reader input) {
				Logger.d("Party has been disconnected.");
			}

			@Override
			public void onError(Exception error) {
				Logger.i("Error on party disconnect " + partyUri + " Exception " + error);
				ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
			}
		});

	}

	public void disconnect(Call aCall) {

		Logger.in("disconnect " + aCall.getCallId() + "isGSM ? " + aCall.isGSMCall());

		// For GSM calls, "disconnect" is used when the call lists it and "leave" otherwise. The
		// call is then forced to state 3 with no actions and handled at once, so it leaves the map
		// without waiting for the server.
		if (aCall.isGSMCall()) {

			CallRest aCallRest = (CallRest) aCall;

			String action = "leave";
			for (String aStr : aCallRest.actions) {
				if ("disconnect".equals(aStr)) {
					action = "disconnect";
					break;
				}
			}

			executeSimpleRestCall(aCall.getCallId(), action);

			aCall.setCallState(3); // Force call state that we (possibly) know.
			aCall.setActionsList(Collections.<Integer>emptyList());
			handleCallGSM(aCall.getCallId(), aCallRest, false);
			return;
		}

		// SIP calls in progress go through the softphone, otherwise clear the call here.
		if (SoftphoneWrapper.hasCalls()) {
			SoftphoneWrapper.disconnect(aCall.getCallId());

		} else {
			if (aCall instanceof CallRest) {
				deleteCallOn404((CallRest) aCall); // Clear ghosts callrest
			} else {
				// A CallLocal is ended with state 3 and code 200; handleCallLocal removes it, and
				// 200 matches no popup case.
				aCall.setCallState(3, 200); // Send Fake event
				handleCallLocal(aCall.getCallId(), (CallLocal) aCall);
			}
		}
	}

	public void toggleTermninal(Call aCall) {

		if (aCall == null) {
			Logger.w("Impossible to toggle this call");
			return;
		}

		Logger.in("toogleTerminal. " + aCall.getCallId());

		// Toggling is a server action, so a softphone call is replaced by its linked rest call.
		Call aCallRest = aCall.isGSMCall() ? aCall : ((CallLocal) aCall).getCallRest();

		if (aCallRest == null) {
			Logger.w("Impossible to toggle this call. No Istra callID " + aCall.toString());
			return;
		}

		ConnectivityReceiver.DataNetworkState networkState = ConnectivityReceiver.getDataNetworkState();

		// A GSM call needs 4G or Wi-Fi data and a softphone call needs cellular coverage before
		// toggling.
		if (aCall.isGSMCall() && !networkState.is4G && !networkState.isWifi) {
			Logger.w("Cannot apply toggleTerminal to softphone ->  no dataNetwork");
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_toggle_noNetwork, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}

		if (!aCall.isGSMCall() && !networkState.isCellular) {
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_toggle_noNetwork, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}

		String action = null;

		// Action 413 is preferred over 412; with neither, a generic popup is shown.
		if (aCallRest.isCallSupportAction(413))
			action = "toggleEstablished";
		else if (aCallRest.isCallSupportAction(412))
			action = "toggleTerminalMobile";

		if (action == null) {
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}

		// For toggleEstablished, executeSimpleRestCall passes the response body to
		// ToggleEstablish.toogle.
		executeSimpleRestCall(aCallRest.getCallId(), action);
	}

	public void transfer(Call aCall, Call aTransferedTocall) {

		// A GSM call is transferred by REST to a line URI: a GSM target gives its own rest URI, a
		// softphone target gives URI plus its linked id. A softphone call is transferred by the
		// softphone using both call ids.
		if (aCall.isGSMCall()) {
			Logger.d("Transfer 2 calls called on call : " + aCall.getCallId());
			String uriToTransfertto;
			if (aTransferedTocall.isGSMCall()) {

				uriToTransfertto = ((CallRest) aTransferedTocall).getRestUri();
			} else {

				if (aTransferedTocall.getIstraLinkCallID() == null) {
					Logger.w("Impossible to transfer this call No Istra callId" + aTransferedTocall.toString());
					return;
				}
				// Example: linked id "xyz" gives V2_BASE_CALL_CONTROL + "CallLine/xyz" in the
				// "line" field.
				uriToTransfertto = URI + aTransferedTocall.getIstraLinkCallID();
			}

			String data = "{\"line\":\"" + uriToTransfertto + "\"}";
			executeRestCallParams(aCall.getCallId(), "transfer", data);

		} else {

			Logger.d("Transfer 2 calls called -> Softphone");

			try { // Errors from the softphone stack must not crash the app.

				SoftphoneWrapper.transferCall(aCall.getCallId(), aTransferedTocall.getCallId());
			} catch (Exception e) {
				Logger.e("Unexpected error on transfer. " + e.getMessage());
				ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
			}
		}
	}

	public void merge(Call aCall, Call aCallToMerge) {

		if (aCall == null || aCallToMerge == null) {
			Logger.w("Impossible to merge. one call is null");
			return;
		}

		Logger.d("Merge called " + aCall.toString() + " " + aCallToMerge.toString());

		// Merging is done on the server, so a softphone call is replaced by its linked rest call,
		// which must list action 409.
		Call aCallRest = aCall.isGSMCall() ? aCall : ((CallLocal) aCall).getCallRest();

		if (aCallRest == null) {
			Logger.w("Impossible to merge this call No Istra callID " + aCall.toString());
			return;
		}

		if (!aCallRest.isCallSupportAction(409)) {
			Logger.w("Impossible to merge this call Not supported " + aCallRest.toString());
			return;
		}

		String data;
		String uriMerged = null;

		// The second call is turned into a line URI the same way transfer does; with no URI, the
		// merge is dropped after a log.
		if (aCallToMerge.isGSMCall())
			uriMerged = ((CallRest) aCallToMerge).getRestUri();
		else if (aCallToMerge.getIstraLinkCallID() != null)
			uriMerged = URI + aCallToMerge.getIstraLinkCallID();

		if (uriMerged == null) {
			Logger.w("Impossible to merge this call No Istra callId" + aCallToMerge.toString());
			return;
		}

		data = "{\"line\":\"" + uriMerged + "\"}";
		executeRestCallParams(aCallRest.getCallId(), "merge", data);
	}

	// --------------------------------------------------------------------
	// -- In Call User Action.
	// --------------------------------------------------------------------

	public void switchLoudspeaker() {
		Logger.w("Switch loudspeaker");
		SoftphoneWrapper.switchLoudspeaker();
	}

	public void startRecording(Call aCall) {
		record(aCall, true);
	}

	public void stopRecording(Call aCall) {
		record(aCall, false);
	}

	/**
	 * Start and stop go through the linked rest call and need actions 410 and 411; a missing
	 * action shows a record error popup.
	 */
	private void record(Call aCall, boolean yes) {

		if (aCall == null) {
			Logger.w("Impossible to record/stop record this call. this call is null.");
			return;
		}

		// Convert the LocalCall to a rest call.
		Call aCallRest = aCall.isGSMCall() ? aCall : ((CallLocal) aCall).getCallRest();

		if (aCallRest == null) {
			Logger.w("Impossible to record this call No Istra callID " + aCall.toString());
			return;
		}

		if (yes && !aCallRest.isCallSupportAction(410)) {
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericRecordError, "", ErrorManager.ErrorLevel.INFO);
			return;
		}

		if (!yes && !aCallRest.isCallSupportAction(411)) {
			ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericRecordError, "", ErrorManager.ErrorLevel.INFO);
			return;
		}

		executeSimpleRestCall(aCallRest.getCallId(), yes ? "startRecord" : "stopRecord");
	}

	public void mute() {
		Logger.in();
		SoftphoneWrapper.mute();
	}

	public void unMute() {
		Logger.in();
		SoftphoneWrapper.unMute();
	}

	public boolean isMuted() {
		boolean muted = SoftphoneWrapper.isMuted();
		Logger.d(" muted " + muted);
		return muted;
	}

	public void stopRinger() {
		Logger.in();
		SoftphoneWrapper.stopRinger();
	}

	// --------------------------------------------------------------------
	// -- SERVER SIDE CALL control methods
	// --------------------------------------------------------------------

	private void executeSimpleRestCall(final String callId, final String action) {

		Logger.i("PCS: executeSimpleRestCall() callId: " + callId + " action: " + action);
		String uri = URI + callId + "/" + action;
		RestClient.getInstance().executeGet(App.getAppContext(), uri, null, new RestCallback() {
			@Override
			public void onSuccess(Reader response) {

				// Handle specific toggle
				if ("toggleEstablished".equals(action)) {
					String json = null;
					try {
						json = Strings.getStringFromReader(response);
						Logger.d("JSON OK");
						ToggleEstablish.toogle(callId, json);
					} catch (Exception e) {
						Logger.w("Cannot toggle call. Unexpected response." + e.getMessage() + json);
					}
				}
			}

			@Override
			public void onError(Exception error) {

				switch (action) {
				case "leave":
				case "disconnect": // Handle specific exception when end conversation.
					Logger.i("Error on Disconnect " + callId + " Exception " + error);
					break;

				default:
					Logger.w("PCS Error  callid " + callId + " action " + action + " " + error);
					ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
				}

			}
		});
	}

	/**
	 * Sends a POST with a JSON body to URI/callId/param; both outcomes are logged, and no popup is
	 * shown here.
	 */
	private void executeRestCallParams(final String callId, final String param, final String data) {

		String uri = URI + callId + "/" + param;
		RestClient.getInstance().executePost(App.getAppContext(), uri, null, data, new RestCallback() {

			@Override
			public void onSuccess(Reader response) {
			}

			@Override
			public void onError(Exception error) {
				Logger.d("PCS: executeRestCallParams() onError() Error" + error);
			}
		});
	}

	private void logJsonError(String callId, String json, Exception e) {

		Logger.w("Unexpected error. Get an invalid callLine response. callId " + callId + " json " + json + "has an exception? " + (e != null));

		if (e != null)
			Logger.e("Unexpected error. Get an invalid callLine response trigging an exception", e);
	}

	/**
	 * Accepts ids stored as GSM calls or linked to a softphone call, and drops others without a
	 * request.
	 */
	private void refreshCall(final String callId) {

        // Discard calls that are neither stored as GSM calls nor linked to a local call.
        if (!mapCallRest.containsKey(callId) && getCallLocalByRestCallId(callId) == null) {
            Logger.w("RCV refresh callId not handled. Discard. " +  callId);
            return;
        }

		final String uri = URI + callId;
		RestClient.getInstance().executeGet(App.getAppContext(), uri, null, new RestCallback() {

			@Override
			public void onSuccess(Reader response) {

				String json = Strings.getStringFromReader(response);

				Logger.d("Call" + json);

				if (json == null || json.length() == 0) {
					logJsonError(callId, "RefreshCall success ressponse but json empty. ", null);
					return;
				}

				try {
					Gson gson = new Gson();
					CallRest call = gson.fromJson(json, CallRest.class);
					call.sanitizeToCall();

					// Looked up with the sanitized id from the response; a linked softphone call
					// takes the merged rest data, otherwise the result goes to handleCallGSM.
					CallLocal aCallLocal = getCallLocalByRestCallId(call.getCallId());
					if (aCallLocal != null) {
						aCallLocal.mergeCallRest(call);
						handleCallLocal(aCallLocal.getCallId(), aCallLocal);
						return;
					}

					handleCallGSM(callId, call, false);
				} catch (Exception e) {
					logJsonError(callId, json, e);
				}
			}

			@Override
			public void onError(Exception exception) {
				Logger.w("Error" + exception);

				// 404: the call no longer exists on the server, clean it
				if (exception instanceof GenericException && ((GenericException)exception).getReasonCode() == 404) {
					CallRest aGsmCall = mapCallRest.get(callId);
					deleteCallOn404(aGsmCall);
				}
			}
		});
	}


	/**
	 * Unlike refreshCall, it fetches any id and passes the result to handleCallGSM with the
	 * incoming flag; errors are only logged.
	 */
	private void getGSMCallInfo(final String callId, final boolean paraIsIncomingCall) {

		final String uri = URI + callId;
		RestClient.getInstance().executeGet(App.getAppContext(), uri, null, new RestCallback() {

			@Override
			public void onSuccess(Reader response) {

				String json = Strings.getStringFromReader(response);
				Logger.d("Call JSON " + callId + " " + json);

				if (json == null || json.length() == 0) {
					logJsonError(callId, "getGSMCallInfo Success response received but empty json", null);
					return;
				}

				try {
					Gson gson = new Gson();
					CallRest call = gson.fromJson(json, CallRest.class);
					call.sanitizeToCall();
					handleCallGSM(callId, call, paraIsIncomingCall);
				} catch (Exception e) {
					logJsonError(callId, json, e);
				}
			}

			@Override
			public void onError(Exception exception) {
				Logger.w("Error" + exception);
			}
		});
	}

	/**
	 * State 3 removes the call and hides the notification once both maps are empty; other states
	 * store it. The sticky post lets late subscribers read the latest state.
	 */
	public void handleCallGSM(String aCallId, CallRest aCall, boolean displayNotification) {

		final int state = aCall.getCallState();

		if (aCall.getCallState() != 3)
			mapCallRest.put(aCallId, aCall);
		else {
			mapCallRest.remove(aCallId);
			if (getMapLocalCallsSize() == 0 && getMapGsmCallsSize() == 0) {
				showLocalNotification(false, "");
			}
		}

		// Forward to other information
		EventBus.getDefault().postSticky(aCall);

		// Outgoing calls, and incoming calls outside states 2, 5 and 6, get a contact label lookup
		// and the ongoing notification, except in state 3.
		if (!aCall.isIncoming || (state != 2 && state != 5 && state != 6)) {

			if (aCall.getCallState() != 3) {

				if (!hasMOreInformation(aCall)) {
					Contact aContact = SearchLocalContact.getAsContact(App.getAppContext(), aCall.displayedExternalNumber);
					if (aContact != null) {
						aCall.displayedLabel = aContact.displayName;
						aCall.displayedPhoto = aContact.publicInfo.urlPhoto;
					}
				}

				showLocalNotification(true, aCall);
			}
			return;
		}

		// An incoming call in state 2, 5 or 6 shows the floating pre-call view if the setting is
		// on and the call has useful details; otherwise it shows the incoming notification.
		if (Settings.isPreCallService(App.getAppContext()) && hasMOreInformation(aCall)) {
			FirebaseHandler.logAnalytics(App.getAppContext(), "gsm_pre_call_service");
			final CallRest theCall = aCall;
            // on uiThread
			Ui.runOnUiThread(App.getAppContext(), new Runnable() {
				@Override
				public void run() {
					PreCallFloatingShower.executeShow(theCall);
				}
			});

		} else
			showIncomingNotification(aCall);
	}

	/**
	 * Updates the map like handleCallGSM, fills the label when needed, posts the call sticky, then
	 * drives the UI and notifications from the state.
	 */
	public void handleCallLocal(String aCallId, CallLocal aCall) {

		final int state = aCall.getCallState();
		Logger.in("callId: " + aCallId + " state " + state + " isSecured" + aCall.isSecuredCall() + " istraCallId " + aCall.getIstraLinkCallID());

		if (aCall.getCallState() != 3)
			mapCallLocal.put(aCallId, aCall);
		else
			mapCallLocal.remove(aCallId);

		// Search contact ?
		if (!hasMOreInformation(aCall)) {

			// search in the recent dialed
			Contact contact = aCall.dialedNumber != null ? mapDialedFound.get(aCall.dialedNumber) : null;
			if (contact != null) {
				aCall.displayedLabel = contact.displayName;
				aCall.displayedPhoto = contact.publicInfo != null ? contact.publicInfo.urlPhoto : null;

			} else {
				Contact aContact = SearchLocalContact
						.getAsContact(App.getAppContext(), TextUtils.isEmpty(aCall.displayedExternalNumber) ? aCall.displayedNumber : aCall.displayedExternalNumber);

				if (aContact != null) {
					aCall.displayedLabel = aContact.displayName;
					aCall.displayedPhoto = aContact.publicInfo.urlPhoto;
				}
			}

		} else
			Logger.d("Call detected OK. no search " + aCall.displayedExternalNumber);

		EventBus.getDefault().postSticky(aCall);

		// States 2 and 5 bring up the call control UI each time such an update arrives.
		if (state == 2 || state == 5)
			startCallControlActivity(aCall);

		if (state != 3) {
			showLocalNotification(true, aCall);
		} else {
			Logger.d("Disable local notification call ?   calls local/rest: " + getMapLocalCallsSize() + "/" + getMapGsmCallsSize());
			// All calls has been ended.
			if (getMapLocalCallsSize() == 0 && getMapGsmCallsSize() == 0) {
				showLocalNotification(false, "");
			}

			// Simple Call tracker.
			final int sipCode = aCall.getSipCode();
			// On an ended call, the SIP response code picks the message shown to the user.
			switch (sipCode) {

			case 486:
				ErrorManager.showPopup(App.getAppContext(), R.string.text_disconnect_486, "", ErrorManager.ErrorLevel.INFO);
				break;

			case 603:
				ErrorManager.showPopup(App.getAppContext(), R.string.text_disconnect_603, "", ErrorManager.ErrorLevel.INFO);
				break;

			case 415:
				// A secured call ending with 415 offers a redial 500 ms after confirmation, built
				// with createOutgoingCall and the value 511; an unsecured 415 falls through to the
				// 404/480 popup.
				if (aCall.isSecuredCall()) {

					final String destination = aCall.dialedNumber;
					final Contact contactToCall = aCall.getContact();

					// Re-Call With codec bypassed
					ErrorManager.showPopup(App.getAppContext(), R.string.text_disconnect_415, "", ErrorManager.ErrorLevel.INFO, new ErrorManager.Message.CallBack() {
						@Override
						public void callBack() {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									int bypassCodec = 511;
									CallLocal aCallLocal = CallLocal.createOutgoingCall(destination, bypassCodec, contactToCall, false);
									CallMaker.getInstance().makeCall(aCallLocal);
								}
							}, 500);
						}
					});
					break;
				}

			case 404:
			case 480:
				ErrorManager.showPopup(App.getAppContext(), R.string.text_disconnect_480, "", ErrorManager.ErrorLevel.INFO);
				break;

			}
		}
	}

	/**
	 * Clears only the softphone map; GSM calls and notifications are left untouched.
	 */
	public void resetCallLocal() {
		Logger.d("PCS: resetCallLocal()");
		mapCallLocal.clear();
	}

	public CallLocal getCallLocal(String jcallId) {

		return mapCallLocal.get(jcallId);
	}

	/**
	 * Linear scan returning the first softphone call whose linked id equals the argument, which
	 * must be non-null because equals is called on it.
	 */
	private CallLocal getCallLocalByRestCallId(String restIstraCallId) {

		CallLocal aCallLocal = null;
		for (CallLocal local : mapCallLocal.values()) {
			if (restIstraCallId.equals(local.getIstraLinkCallID())) {
				aCallLocal = local;
				break;
			}
		}

		Logger.d("Rest CallId " + restIstraCallId + " matches callLocal ? " + aCallLocal);
		return aCallLocal;
	}

	/**
	 * With no softphone calls, the whole state is cleared; otherwise only GSM entries are ended so
	 * softphone calls stay tracked.
	 */
	private void deleteCallsGSMOn404() {

		if (!hasLocalCalls())
			deleteCallsOn404();
		else { // Clear GSM calls
			CallRest[] gsmsCallsArray = mapCallRest.values().toArray(new CallRest[0]);
			for (CallRest aCallRest : gsmsCallsArray)
				if (aCallRest.isGSMCall())
					deleteCallOn404(aCallRest);
		}
	}

	/**
	 * Hides the notification first; with no GSM calls, CallState is reset, otherwise each stored
	 * GSM call is ended through deleteCallOn404.
	 */
	private void deleteCallsOn404() {

		// Reset notificatin.s.
		showLocalNotification(false, "");

		// Start clear.
		if (getMapGsmCallsSize() == 0)
			CallState.initialize().reset();
		else {

			if (getMapGsmCallsSize() > 0) {

				CallRest[] gsmsCallsArray = mapCallRest.values().toArray(new CallRest[0]);
				for (CallRest aCallRest : gsmsCallsArray)
					deleteCallOn404(aCallRest);
			}
		}
	}

	/**
	 * Null is ignored; the call gets state 3 and an empty action list so subscribers to the sticky
	 * event see no actions left.
	 */
	private synchronized void deleteCallOn404(CallRest aGsmCall) {

		if (aGsmCall != null) {

			aGsmCall.setCallState(3);
			aGsmCall.setActionsList(Collections.EMPTY_LIST);
			handleCallGSM(aGsmCall.getCallId(), aGsmCall, false);
		}
	}

	private void startCallControlActivity(Call aCall) {

		Logger.d("Start call control activity  -- Disabled. ");

		// On Android newer than O (API 26) with the app in the background, an event with the label
		// and call id is posted instead of starting the activity; otherwise the activity is
		// launched as a new task.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && LifeCycleFactory.isAppBackground()) {
			CallControlUIHelper.initialize();

			String label = Ui.formatDisplayCallRemoteLabel(aCall, App.getAppContext()) + " " + Ui.formatDisplayCallRemoteNumber(aCall);

			CallControlUIHelper.EventCallControlUI event = new CallControlUIHelper.EventCallControlUI("ccnni10", true);
			event.bodyMessage = label;
			event.callId = aCall.getCallId();
			EventBus.getDefault().post(event);
		} else {
			NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), null);
		}
	}

	// --------------------------------------------------------------------
	// -- Call Service / Background Services
	// --------------------------------------------------------------------

	private void showIncomingNotification(CallRest aRest) {

		// Posts the "ccnni" event with the formatted label and number for CallControlUIHelper.
		Logger.in("showIncomingNotification() callid / GSM ? " + aRest.getCallId() + " " + aRest.isGSMCall() + aRest.state);

		CallControlUIHelper.initialize();

		String number = Ui.formatDisplayCallRemoteNumber(aRest);
		String label = Ui.formatDisplayCallRemoteLabel(aRest, App.getAppContext());

		CallControlUIHelper.EventCallControlUI event = new CallControlUIHelper.EventCallControlUI("ccnni", true);
		event.label = label;
		event.number = number;

		EventBus.getDefault().post(event);
	}

	// Background tracker
	private void showLocalNotification(boolean aShouldVisible, Call aCall) {

		// Builds "label number" from the call and passes it to the string overload.
		String label = Ui.formatDisplayCallRemoteLabel(aCall, App.getAppContext());
		String number = Ui.formatDisplayCallRemoteNumber(aCall);
		String str = label + " " + number;

		showLocalNotification(aShouldVisible, str);
	}

	// Background tracker
	private void showLocalNotification(boolean aShouldVisible, String message) {

		Logger.d("show local notification " + aShouldVisible);
		CallControlUIHelper.initialize();

		// Posts the "ccln" event; when hiding, it first posts "ccnni10" with false so that event
		// is withdrawn too.
		CallControlUIHelper.EventCallControlUI event = new CallControlUIHelper.EventCallControlUI("ccln", aShouldVisible);

		if (!aShouldVisible)
			EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("ccnni10", false));

		event.bodyMessage = message;
		EventBus.getDefault().post(event);
	}

	private boolean hasMOreInformation(Call aCall) {

		if (aCall == null)
			return false;

		// True when displayedVia is set, or displayedLabel is set and is not a phone number.
		// Example: empty via with label "+33 1 23 45 67 89" gives false, label "Reception" gives
		// true.
		boolean hasInformation = !(TextUtils.isEmpty(aCall.displayedVia) && (TextUtils.isEmpty(aCall.displayedLabel) || Patterns.PHONE.matcher(aCall.displayedLabel).matches()));
		return hasInformation;
	}
}
