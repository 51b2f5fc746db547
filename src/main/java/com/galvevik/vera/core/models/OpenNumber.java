/*
 * Asks the server's openNumber service which number to dial for a request: voicemail, call this
 * number, call as group, or Zoom dial-in. It then places the call with the returned numberToCall.
 * Each public entry point serializes a small template with Gson and goes through the shared fetch.
 * The voicemail and plain-number requests end in the native-call callback. The group and Zoom
 * requests end in the makeCall callback. Invalid input, an empty answer or a request error all
 * show the same generic warning popup.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.groupcalls.GroupCalls;
import com.galvevik.vera.core.models.groupcalls.GroupCallsDetail;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

public class OpenNumber {

	/**
	 * Only field read from the service response.
	 */
	public String numberToCall = null;

	private final static String SERVICE_VMCONTACT = "Voicemail";
	private final static String SERVICE_CALL_THIS_NUMBER = "CallThisNumber";
	private final static String SERVICE_CALL_AS_GROUP = "CallAsGroup";
	private final static String SERVICE_ZOOM_DIAL_IN_NUMBER = "ZoomDialInNumber";

	/**
	 * Serialized as the request body; Gson by default omits the null callingGroupAddress when no
	 * group is given.
	 */
	static class TemplateOpenNumber {
		public final String service;
		public final String destination;
		public final String callingGroupAddress;

		TemplateOpenNumber(String service, String destination) {
			this.service = service;
			this.destination = destination;
			this.callingGroupAddress = null;
		}
		TemplateOpenNumber(String service, String destination, String callingGroupAddress) {
			this.service = service;
			this.destination = destination;
			this.callingGroupAddress = callingGroupAddress;
		}
	}
	
	/**
	 * Body for the Zoom dial-in request; it carries dial-in number and conference id in place of
	 * destination.
	 */
	static class TemplateZoomDialInNumber {
		public final String service;
		public final String dialInNumber;
		public final String conferenceId;
		
		TemplateZoomDialInNumber(String service, String dialInNumber, String conferenceId) {
			this.service = service;
			this.dialInNumber = dialInNumber;
			this.conferenceId = conferenceId;
		}
	}
	
	public static void fetchVoicemailService(Context context, String voicemailNumer) {
		
		String json = new Gson().toJson(new TemplateOpenNumber(OpenNumber.SERVICE_VMCONTACT, voicemailNumer));
		OpenNumber.fetch(context, json, callbackNativeCall);		
	}
	
	public static void fetchPhoneNumber(Context context, String number) {
		
		String json = new Gson().toJson(new TemplateOpenNumber(OpenNumber.SERVICE_CALL_THIS_NUMBER, number));
		OpenNumber.fetch(context, json, callbackNativeCall);		
	}
	
	public static void fetchCallAsGroup(Context context, GroupCalls.Summary summary) {
		// Prefers the E.164 form of the remote number and falls back to the raw number when it is
		// empty.
		String remoteNumber = TextUtils.isEmpty(summary.remoteNumberE164) ? summary.remoteNumber : summary.remoteNumberE164;
		fetchCallAsGroup(context, summary.groupAddressNumber, remoteNumber);	
	}
	
	public static void fetchCallAsGroup(Context context, GroupCallsDetail detail) {
		String remoteNumber = TextUtils.isEmpty(detail.remoteNumberE164) ? detail.remoteNumber : detail.remoteNumberE164;
		fetchCallAsGroup(context, detail.groupAddressNumber, remoteNumber);
	}
	
	private static void fetchCallAsGroup(Context context, String groupAddress, String remoteNumber) {
		// Checked before any request; a missing number or group address shows a popup and sends
		// nothing.
		if (TextUtils.isEmpty(remoteNumber) || TextUtils.isEmpty(groupAddress)) {
			
			Logger.w("WT? destination or group address is empty! " + remoteNumber + " " + groupAddress);
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}
		
		// The whole string must match Android's phone-number pattern, not just part of it.
		if (!Patterns.PHONE.matcher(remoteNumber).matches()) {
			
			Logger.w("Cannot execute this call. The destination is not a valid phone number " + remoteNumber);
			
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			return;
		}
		
		// Group calls resolve through callbackNaturalCall, unlike the plain-number requests.
		String json = new Gson().toJson(new TemplateOpenNumber(OpenNumber.SERVICE_CALL_AS_GROUP,
				remoteNumber, groupAddress));
		OpenNumber.fetch(context, json, callbackNaturalCall);		
	}
	
	
	public static void fetchZoomDialInService(Context context, String dialin, String confId) {
		// No validation is done here; the dial-in number and conference id are sent as given.
		String json = new Gson().toJson(new TemplateZoomDialInNumber(OpenNumber.SERVICE_ZOOM_DIAL_IN_NUMBER, dialin, confId));
		OpenNumber.fetch(context, json, callbackNaturalCall);	
	}

    

	private static void fetch(final Context context, String jsonBody, final RestCallback callback) {

		String url = ConstsRest.V2_BASE_SERVICE + "openNumber";

		// The request is made with the application context. A null context is only logged; no
		// popup can be shown without one.
		final Context app = (context == null) ? null : context.getApplicationContext();
		
		if (app == null) {
			Logger.w("Unexpected error. Context is null. this should never happen. Cannot popup any message.");
			return;
		}
		
		RestClient.getInstance().executePost(app, url, null, jsonBody, callback);
	}
	
	
	/**
	 * Static callbacks shared by every request; they keep no per-request state, so the result
	 * depends only on the response body.
	 */
	private static RestCallback callbackNativeCall = new RestCallback(true) {
   		
		@Override
		public void onSuccess(Reader br) {
   			
			// Gson returns null for an empty body, which the null check below turns into the error
			// popup.
			OpenNumber on = new Gson().fromJson(br, OpenNumber.class);
		
			final String number = (on != null) ? on.numberToCall : null;
			if (!TextUtils.isEmpty(number)) {
   				
				CallLocal call = CallLocal.createOutgoingCall(number, 511, null, false);
   				// This is the only line that differs from callbackNaturalCall: the call goes
   				// through makeNativeCall.
   				CallMaker.getInstance().makeNativeCall(call);
   			}
   			else {
   				
   				ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
   			}
		}
		
		@Override
		public void onError(Exception exception) {
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			Logger.w("OpenNumber failed" + exception.getMessage());
		
		}
	};
	
	private static RestCallback callbackNaturalCall = new RestCallback(true) {
   		
		@Override
		public void onSuccess(Reader br) {
   			
			OpenNumber on = new Gson().fromJson(br, OpenNumber.class);
		
			final String number = (on != null) ? on.numberToCall : null;
			if (!TextUtils.isEmpty(number)) {
   				
				CallLocal call = CallLocal.createOutgoingCall(number, 511, null, false);
   				// Same flow as the native callback, but the call is placed with makeCall.
   				CallMaker.getInstance().makeCall(call);
   			}
   			else {
   				
   				ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
   			}
		}
		
		@Override
		public void onError(Exception exception) {
			ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
			Logger.w("OpenNumber failed" + exception.getMessage());
		}
	};
}
