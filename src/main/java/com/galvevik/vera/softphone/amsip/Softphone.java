/*
 * Wraps one SoftphoneEngine in a process-wide singleton that owns up to two SIP terminals, a
 * standard one and an E2EE one, and turns engine callbacks into SoftphoneEvent objects for
 * registered listeners. Engine call and hardware callbacks enter through DoOnCallEvent and
 * DoOnHardwareEvent. They pass through sendEvent or sendEventSystem, which loop over the listener
 * array, and each listener gets its own converted event with numeric event and action codes. A
 * newly added listener is replayed the current terminal, call and speaker state through
 * refreshStatus. Call-control methods forward to the engine by call ID, choosing a terminal by a
 * boolean E2EE flag, and a pending REFER is held in shared fields until its target terminal logs
 * in.
 */
package com.galvevik.vera.softphone.amsip;

import android.content.Context;

import com.beldanix.amsip.AudioInput;
import com.galvevik.vera.softphone.amsip.AmSipCall.AmSipSession;
import com.galvevik.vera.softphone.amsip.AmSipCall.sSessionEvent;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal.sCnxStatus;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal.sNoaNetError;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal.sSystemProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * init registers this object with the engine as both call and system listener, so engine callbacks
 * arrive only after init has run.
 */
public class Softphone implements SoftphoneTerminal.ISoftphoneCallListener,SoftphoneEngine.ISoftphoneSystemListener {
	/**
	 * Singleton built lazily by getInstance and cleared by destroy; the engine is static as well
	 * and lives until destroy.
	 */
	private static Softphone fSelf = null;
	private static SoftphoneEngine fSoftphoneEngine = null;
	/**
	 * Listener slots. Removing a listener leaves a null slot that a later addListener reuses, and
	 * slot 0 holds the listener given to getInstance.
	 */
	private ISoftphoneEvent[] fsoftphoneEventLst=null;
	/**
	 * Engine IDs of the two terminals; 0 means not created yet, and the E2EE ID stays 0 when init
	 * got no E2EE login.
	 */
	private int fTerminalStdID=0;
	private int fTerminalE2EEID=0;
	/**
	 * Pending REFER: the target URI, the target terminal ID and a placeholder call that the new
	 * call will override. They are set together in RequestDoREFER and cleared together in
	 * ExecRefer.
	 */
	private String fReferURI = null;
	private int fReferTermID = 0;
	/**
	 * Lets the Initiated and Create cases tell a REFER call from an ordinary one; reset by
	 * ExecRefer and by Destroy of a call.
	 */
	private boolean fInRefer = false;
	private AmSipCall fReferCall = null;

	/**
	 * The mute flag is a static in AudioInput, so each new instance starts unmuted.
	 */
	private Softphone() {
		AudioInput.muted=false;
	}

	/**
	 * SoftphoneSettings is an inner class, so it can only be built from an instance like this.
	 */
	public SoftphoneSettings createSettings() {
		return new SoftphoneSettings();
	}

	/**
	 * Maps the terminal's connection error to the integer code sent to listeners. A null terminal
	 * gives 0 and any error not listed gives 4, so eError_TimeOut becomes 8 and an unlisted value
	 * becomes 4.
	 */
	private int terminalConnexionErrorToErrorCode(SoftphoneTerminal fTerminal) {
		int errorCode = 0;

		if (fTerminal!=null) {
			switch (fTerminal.getConnexionError()) {
			case eError_No:
				errorCode = 0;
				break;
			case eError_Params:
				errorCode = 1;
				break;
			case eError_ServerNotFound:
				errorCode = 2;
				break;
			case eError_Refused:
				errorCode = 3;
				break;
			case eError_Internal:
				errorCode = 5;
				break;
			case eError_LoginFail:
				errorCode = 6;
				break;
			case eError_End:
				errorCode = 7;
				break;
			case eError_TimeOut:
				errorCode = 8;
				break;
			case eError_BufferFull:
				errorCode = 9;
				break;
			default:
				errorCode = 4;
				break;
			}
		}

		return(errorCode);
	}

	@Override
	public void DoOnHardwareEvent(final sSystemProperties fSystemProperty) {
		sendEventSystem(fSystemProperty, null);
	}

	/**
	 * eNil, which refreshStatus uses, is handled like eSpeakerMode, so a replay reports the
	 * speaker state. Properties other than these and Bluetooth produce no event, and every event
	 * here carries callID 0.
	 */
	private final void onSytemEventConvertAndSend(ISoftphoneEvent fEvent, sSystemProperties fSystemProperty) {
		SoftphoneEvent lEvent;

		switch (fSystemProperty) {
		case eNil:
		case eSpeakerMode:
			lEvent = new SoftphoneEvent();
			lEvent.callID = 0;
			if (fSoftphoneEngine.getSpeakerEnabled()==true)
				lEvent.typeEvent = 306;
			else
				lEvent.typeEvent = 307;
			fEvent.doOnSoftphoneEvent(lEvent);
			break;
		case eBluetoothStream:
			lEvent = new SoftphoneEvent();
			lEvent.callID = 0;
			if (fSoftphoneEngine.getInBluetoothStream()==true)
				lEvent.typeEvent = 308;
			else
				lEvent.typeEvent = 309;
			fEvent.doOnSoftphoneEvent(lEvent);
			break;
		default:
			break;
		}
	}


	@Override
	public void DoOnCallEvent(SoftphoneTerminal fTerminal, AmSipCall fCallSender,AmSipSession amSipSession, sSessionEvent sessionEvent)
	{
		sendEvent(fTerminal, fCallSender, amSipSession, sessionEvent, null);
	}

	/**
	 * Returns null when the engine is absent or the ID is unknown; the call query methods below
	 * then fall back to their defaults.
	 */
	private final AmSipCall getAmSipCall(int callID) {
		AmSipCall rt = null;
		if (fSoftphoneEngine!=null) {
			rt=fSoftphoneEngine.getCallByID(callID);
		}
		return(rt);
	}

	/**
	 * Places the call described by the pending REFER on the target terminal, as E2EE when that
	 * terminal is the E2EE one, with fInRefer true while callPlace runs. The new call is linked to
	 * the placeholder through setOverrideCall, then the placeholder is freed and the pending state
	 * cleared. fReferCall must be set whenever fReferURI is, as RequestDoREFER does.
	 */
	private final void ExecRefer() {
		if (fReferURI != null) {
			fInRefer = true;
			int termID = fReferTermID;
			String lDest = fReferURI;

			int call_Destination_ID = callPlace(lDest, termID==fTerminalE2EEID);
			// 0 means no call was placed; the pending state is still cleared below.
			if (0 != call_Destination_ID) {
				AmSipCall lcallDestination = fSoftphoneEngine.getCallByID(call_Destination_ID);
				if (lcallDestination!=null) lcallDestination.setOverrideCall(fReferCall);
			}
			fReferURI = null;
			fReferCall.Free();
			fReferCall = null;
			fReferTermID = 0;
		}
		fInRefer = false;
	}

	/**
	 * Snapshot of one terminal or call state as sent to listeners; callID 0 marks a terminal-level
	 * event.
	 */
	public class SoftphoneEvent
	{
		public int typeEvent;
		public int callID;
		public int sipCode;
		public String sipReason;
		public String remoteNumber;
		public String remoteDisplay;
		public String istraLinkCallID;
		public boolean isInCommingCall;
		public boolean isSIPTLSandSRTP;
		public boolean isInE2EEMode;
		public boolean isE2EERequested;
		public int softphoneConnectionError;
		public List<Integer> actionsAvailable;

		/**
		 * Defaults mark absent data: sipCode Integer.MIN_VALUE means no SIP code, the strings are
		 * empty rather than null and the action list starts empty.
		 */
		public SoftphoneEvent() {
			actionsAvailable = new ArrayList<Integer>(0);
			sipCode = Integer.MIN_VALUE;
			sipReason= "";
			remoteNumber= "";
			remoteDisplay = "";
			istraLinkCallID = "";
		}

		@Override
		public String toString() {
			StringBuilder lb = new StringBuilder(super.toString())
			.append("typeEvent [: "+typeEvent)
			.append("] callID ["+callID)
			.append("] sipCode ["+sipCode)
			.append("] sipReason ["+sipReason)
			.append("] renoteNumber ["+remoteNumber)
			.append("] remoteDisplay ["+remoteDisplay)
			.append("] isIncomingCall ? ["+isInCommingCall)
			.append("] isSIPTLSandSRTP ?  ["+isSIPTLSandSRTP)
			.append("] isE2EEMode ?  ["+isInE2EEMode)
			.append("] isE2EERequested ?  ["+isE2EERequested)
			.append("] actionsAvailable  ["+actionsAvailable)
			.append("] istraLinkCallID ?  ["+istraLinkCallID)
			.append("]");

			return lb.toString();
		}
	}

	/**
	 * Builds one SoftphoneEvent from an engine session event, runs the side effects some events
	 * carry (REFER handling, mute), and passes the event to fEvent when fEvent is not null. It
	 * returns null when the event maps to no type, so refresh can call it with a null listener
	 * just to build events. fTerminal must not be null, and amSipSession may be null only for
	 * terminal-level events.
	 */
	private final SoftphoneEvent onCallEventConvertAndSend(ISoftphoneEvent fEvent, SoftphoneTerminal fTerminal,  AmSipCall fCallSender,	AmSipSession amSipSession, sSessionEvent sessionEvent)
	{
		SoftphoneEvent lEvent = null;
		int callID = 0;

		if (fCallSender!=null) callID =fCallSender.getCallId();

		// A call event without a session cannot be described, so nothing is sent.
		if (amSipSession==null && callID !=0) {
			//erreur
			return(null);
		}

		lEvent = new SoftphoneEvent();
		lEvent.callID = callID;
		//Gestion du IstraLinkCallID
		lEvent.istraLinkCallID = amSipSession != null ? amSipSession.getCallLineID() : "";
		//gestion des erreurs SIP
		lEvent.sipCode= amSipSession != null ? amSipSession.getLastErrorCode() : fTerminal.getLastErrorCode();
		// A zero code from the session or the terminal becomes the same no-code marker the
		// constructor uses.
		if (lEvent.sipCode == 0) lEvent.sipCode = Integer.MIN_VALUE;
		lEvent.sipReason= amSipSession != null ? amSipSession.getLastErrorStr(false) : fTerminal.getLastErrorStr(false);
		lEvent.remoteNumber= amSipSession != null ? amSipSession.getPeerNumber() : "";
		lEvent.remoteDisplay= amSipSession != null ? amSipSession.getPeerName() : "";
		lEvent.isSIPTLSandSRTP= fCallSender != null ? fCallSender.isSecure() : fTerminal.isSecureTLSSRTP();

		lEvent.isInE2EEMode = fTerminal.getID()==fTerminalE2EEID;
		lEvent.isInCommingCall= (fCallSender != null) ? fCallSender.isInCommingCall() : false;

		// A call counts as E2EE requested when it is on the E2EE terminal or its call ID differs
		// from its internal ID, the same test as callIsE2EEModeRequested.
		if (fCallSender!=null) {
			lEvent.isE2EERequested= fTerminal.getID()==fTerminalE2EEID || fCallSender.getCallId()!=fCallSender.getInternalCallID();
		} else {
			lEvent.isE2EERequested = false;
		}
		//pour finir
		lEvent.softphoneConnectionError = terminalConnexionErrorToErrorCode(fTerminal);

		// Each case picks a typeEvent and the actions the listener may offer. A case that leaves
		// typeEvent at 0 produces no event.
		switch(sessionEvent)
		{

		// Logout is reported only for terminals that can receive calls: 2 for a clean logout, 3
		// when a connection error is set.
		case eSession_LogOut :
			if (fTerminal.canReceiveCall()==true) {
				if (fTerminal.getConnexionError()==sNoaNetError.eError_No) {
					lEvent.typeEvent = 2;
				} else {
					lEvent.typeEvent = 3;
				}
			}
			break;

		case eSession_LoginNot:
			// The event is also reported when the terminal never got a register ID, so a first
			// failed login still yields 3.
			if ((fTerminal.canReceiveCall()==true) || (fTerminal.getRegisterID()==0)) {
				lEvent.typeEvent = 3;
			}
			break;

		case eSession_LogIn :
			if (fTerminal.canReceiveCall()==true) {
				lEvent.typeEvent = 1;
				// If this terminal is the target of a pending REFER, the REFER runs now that the
				// terminal has logged in.
				if (fReferTermID==fTerminal.getID()) {
					ExecRefer();
				}
			}
			break;

		case eSession_Ringing :
			lEvent.typeEvent = 8;
			lEvent.actionsAvailable.add(402);
			lEvent.actionsAvailable.add(406);
			break;

		case eSession_Alerting :
			lEvent.typeEvent = 9;
			break;

		case eSession_Initiated :
			// Outside a REFER a new call yields 6. During a REFER no event is sent, and stopCnx is
			// called on the other terminal if it is registered. A terminal-level Initiated from
			// refreshStatus has no call, so it gives no event.
			if (fCallSender!=null) {
				if (!fInRefer) lEvent.typeEvent = 6;
				if (fInRefer) {
					if (fTerminal.getID() == fTerminalE2EEID) {
						if (fSoftphoneEngine.getTerminalByID(fTerminalStdID) != null) {
							if (fSoftphoneEngine.getTerminalByID(fTerminalStdID).isRegistered()==true)
								fSoftphoneEngine.getTerminalByID(fTerminalStdID).stopCnx(false, false);
						}
					} else {
						if (fTerminal.getID() == fTerminalStdID) {
							if (fSoftphoneEngine.getTerminalByID(fTerminalE2EEID) != null) {
								if (fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).isRegistered()==true)
									fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).stopCnx(false, false);
							}
						}
					}
				}
			}
			break;

		case eSession_Create :
			if (!fInRefer) {
				// A call is announced as 4 only when its call ID equals its internal ID, and never
				// during a REFER.
				if (fCallSender!=null && fCallSender.getInternalCallID() == fCallSender.getCallId()) {
					lEvent.typeEvent = 4;
				}
			}
			break;


		case eSession_Active:
			// The global mute is applied to a call as it becomes active, so a call that goes
			// active while muted stays muted.
			if (getSoftphoneMute()==true && fCallSender!=null) {
				fCallSender.mute(getSoftphoneMute());
			}
			lEvent.actionsAvailable.add(404);
			lEvent.actionsAvailable.add(406);

			// Action 408 is offered unless this terminal has exactly one active call.
			if (fTerminal.getNbActiveCalls()!=1) {
				lEvent.actionsAvailable.add(408);
			}
			lEvent.actionsAvailable.add(407);

			// Coming back from Mute reports 302 instead of a fresh activation 7.
			if (amSipSession.getSessionEventPrev()==sSessionEvent.eSession_Mute) {
				lEvent.typeEvent = 302;
			} else {
				lEvent.typeEvent = 7;
			}
			break;

		case eSession_Held:
			lEvent.typeEvent = 12;
			lEvent.actionsAvailable.add(404);
			lEvent.actionsAvailable.add(406);
			if (fTerminal.getNbActiveCalls()!=1)
				lEvent.actionsAvailable.add(408);
			lEvent.actionsAvailable.add(407);
			break;

		case eSession_Mute:
			lEvent.typeEvent = 301;
			// Action 404 is offered only while the session is not held.
			if (amSipSession.getHeld()==false)
				lEvent.actionsAvailable.add(404);
			lEvent.actionsAvailable.add(406);
			break;

		case eSession_Error:
			lEvent.typeEvent = 13;
			break;

		case eSession_RequestDoREFER:
			// The REFER target terminal is found by the login named in the session. If none
			// matches, nothing happens, and no event is sent because typeEvent stays 0.
			SoftphoneTerminal lTerminal = fSoftphoneEngine.getTerminalByLogin(amSipSession.getReferTerminalDst());
			if (lTerminal!=null) {
				fInRefer = true;
				fReferURI = amSipSession.getReferURI();
				fReferTermID = lTerminal.getID();
				// A previous placeholder is freed before it is replaced.
				if (fReferCall!=null) fReferCall.Free();
				fReferCall = new AmSipCall(fCallSender.getTerminalOwner(), 0, 0, 0, false, false, "", "");
				fReferCall.setOverrideCall(fCallSender);
				// An unregistered target is connected first and the REFER runs from the LogIn
				// case; a registered target runs it at once.
				if (!lTerminal.isRegistered()) {
					lTerminal.startCnx(true);
				} else {
					ExecRefer();
				}

				// Cleared so the same REFER is not handled again.
				amSipSession.clearReferURI();

			}
			break;

		case eSession_Destroy:
			if (fCallSender!=null) {
				// Call ID 0 gives no end event.
				if (fCallSender.getCallId()!=0) {
					lEvent.typeEvent = 5;
					fInRefer = false;
				}
			}
			// The global mute is dropped once no active call is left.
			if  (getSoftphoneMute()==true && !hasActiveCall()) setSoftphoneMute(false);
			break;

		default :
			lEvent = null;
			break;
		}
		// events without a type are neither sent nor returned
		if (lEvent!=null && lEvent.typeEvent==0) lEvent = null;
		// Common actions: terminal events get 401 only when the engine exists and the terminal is
		// not stopped. Call events get 403, plus 405 while held unless the call is being
		// destroyed.
		if (lEvent!=null) {
			if (callID==0) {
				if (fCallSender==null && fSoftphoneEngine!=null && fTerminal.getConnexionStatus()!=sCnxStatus.eStatus_Stop) {
					lEvent.actionsAvailable.add(401);
				}
			} else {
				if (sessionEvent!=sSessionEvent.eSession_Destroy)
					if (amSipSession.getHeld()== true)
						lEvent.actionsAvailable.add(405);
				lEvent.actionsAvailable.add(403);
			}
			if (fEvent!=null) {
				fEvent.doOnSoftphoneEvent(lEvent);
			}
		}
		return(lEvent);
	}


	/**
	 * With a null fEvent the event goes to each non-null listener slot; otherwise it goes only to
	 * fEvent, as refreshStatus does for a new listener. Conversion runs once per slot, so each
	 * listener gets its own event object.
	 */
	private final void sendEvent(SoftphoneTerminal fTerminal, 	AmSipCall fCallSender,	AmSipSession amSipSession, sSessionEvent sessionEvent, ISoftphoneEvent fEvent) {
		if (fEvent==null) {
			if (fsoftphoneEventLst!=null) {
				int i=0;
				while (i < fsoftphoneEventLst.length) {
					ISoftphoneEvent lEvnent=fsoftphoneEventLst[i];
					if (lEvnent != null) {
						lEvnent=fsoftphoneEventLst[i];
						onCallEventConvertAndSend(lEvnent , fTerminal, fCallSender , amSipSession, sessionEvent);
						// If the callback changed slot i, the slot is visited again. A replacement
						// listener then receives the event too, while a removed one leaves null
						// and the loop moves on.
						if (fsoftphoneEventLst[i]!=lEvnent) continue;
					}
					i++;
				}
			}
		} else {
			onCallEventConvertAndSend(fEvent , fTerminal, fCallSender , amSipSession, sessionEvent);
		}
	}

	/**
	 * Same dispatch as sendEvent, for hardware properties.
	 */
	private final void sendEventSystem(final sSystemProperties fSystemProperty, ISoftphoneEvent fEvent) {

		if (fEvent==null) {
			if (fsoftphoneEventLst!=null) {
				int i=0;
				while (i < fsoftphoneEventLst.length) {
					ISoftphoneEvent lEvnent=fsoftphoneEventLst[i];
					if (lEvnent != null) {
						lEvnent=fsoftphoneEventLst[i];
						onSytemEventConvertAndSend(lEvnent, fSystemProperty);
						if (fsoftphoneEventLst[i]!=lEvnent) continue;
					}
					i++;
				}
			}
		} else {
			onSytemEventConvertAndSend(fEvent, fSystemProperty);
		}
	}

	/**
	 * Replays state to fEvent. With lCallID above 0 only that call is replayed. Otherwise each
	 * terminal's connection status is sent as Initiated, LogIn or LogOut, followed by every call.
	 * Each call gets Create, then, for each session, Create, its current session event and its
	 * video event. The speaker state comes last.
	 */
	private void refreshStatus(ISoftphoneEvent fEvent, int lCallID) {
		if (fSoftphoneEngine != null) {
			int i = 0;
			AmSipCall call = null;
			AmSipCall[] lcallLst = null;

			if (lCallID>0) {
				call = fSoftphoneEngine.getCallByID(lCallID);
			} else {
				SoftphoneTerminal[] lTerminalLst = fSoftphoneEngine.geTerminals();
				if (lTerminalLst!=null) {
					for (i = 0; i < lTerminalLst.length; i++) {
						switch (lTerminalLst[i].getConnexionStatus()) {
						case eStatus_Start:
							sendEvent(lTerminalLst[i], null, null, sSessionEvent.eSession_Initiated, fEvent);
							break;
						case eStatus_Run:
							sendEvent(lTerminalLst[i], null, null, sSessionEvent.eSession_LogIn, fEvent);
							break;
						case eStatus_Stop:
							sendEvent(lTerminalLst[i], null, null, sSessionEvent.eSession_LogOut, fEvent);
							break;
						default:
							break;
						}
					}
				}
				i=0;
				lcallLst=fSoftphoneEngine.getCallLst();
				if (lcallLst.length!=0) {
					call=lcallLst[0];
				}
			}
			// When one call was asked for, lcallLst stays null, so the loop ends after that call.
			// Otherwise i walks the call list: three calls give indexes 0, 1, 2 and then null.
			while (call!=null) {			
				//les call sont la donc je les crées
				sendEvent(call.getTerminalOwner(), call, null, sSessionEvent.eSession_Create, fEvent);
				AmSipSession sessionLST[] = call.getSessions();
				for (AmSipSession session : sessionLST)
					if (session!=null) {
						sendEvent(call.getTerminalOwner(), call, session, sSessionEvent.eSession_Create, fEvent);
						sendEvent(call.getTerminalOwner(), call, session, session.getSessionEvent(), fEvent);
						sendEvent(call.getTerminalOwner(), call, session, session.getSessionVideoEvent(), fEvent);
					}
				//what's next
				i++;
				if (lcallLst!=null && i < lcallLst.length) {
					call=lcallLst[i];} else {
						call=null;
					}
			}
			sendEventSystem(sSystemProperties.eNil, fEvent);
		}
	}

	/**
	 * A null call counts as requested, so callIsE2EEModeRequested(int) returns true for an unknown
	 * call ID.
	 */
	private boolean callIsE2EEModeRequested(AmSipCall fCall) {
		boolean rt = true;
		if (fCall!=null) {
			rt = fCall.getTerminalOwner().getID()==fTerminalE2EEID 
					|| fCall.getCallId()!=fCall.getInternalCallID();
		}
		return(rt);
	}

	/**
	 * Connection settings passed to init; init rewrites proxyAddress and proxyAddress_E2EE in
	 * place when they carry a port.
	 */
	public class SoftphoneSettings {
		public String	community;
		public String	registrarServer;
		public String	proxyAddress;
		public String	login;
		public String	password;
		public String	login_E2EE;
		public String	password_E2EE;
		public String	proxyAddress_E2EE;
		public boolean	SIPTLS;
		public boolean	SIPTLS_E2EE;		
		public boolean	SRTP;
		public boolean	SRTP_E2EEE;
		public String 	listCodecs;
	}

	/**
	 * With clearList true, slot 0 is given to fEvent, and the listener there is removed unless it
	 * already is fEvent. fEvent is then added unless it is already present, into a free slot or a
	 * slot appended at the end. Only a newly added listener gets a refreshStatus replay.
	 */
	private void addListener(ISoftphoneEvent fEvent,boolean clearList) {
		boolean add = true;
		int freePosition = -1;
		int i = 0;
		if (clearList==true && fsoftphoneEventLst!=null) {
			if (fsoftphoneEventLst.length > 0 && fsoftphoneEventLst[0]!=null) {
				if (fsoftphoneEventLst[0]==fEvent) {
					add = false;
				} else {
					removeListener(fsoftphoneEventLst[0]);
				}
			}
		}
		if (add==true) {
			if (fsoftphoneEventLst==null) {
				fsoftphoneEventLst = new ISoftphoneEvent[1]; fsoftphoneEventLst[0] = fEvent;
				refreshStatus(fEvent, 0);
			} else {
				// Scans for fEvent and for a free slot, and the last free slot found wins. Slot 0
				// is not taken when clearList is false, which keeps it for the getInstance
				// listener. Example: [A, null, B] plus C gives [A, C, B].
				for (i = 0; i < fsoftphoneEventLst.length;i++) {
					if (fsoftphoneEventLst[i]==fEvent) break;
					if (fsoftphoneEventLst[i]==null) {
						if (i==0 && clearList==false) {continue;}
						freePosition = i;
					}
				}
				// i reaches the end only when fEvent was not found; the break leaves i short of
				// it.
				if (i==fsoftphoneEventLst.length) {
					if (freePosition==-1) {
						// With no free slot the array grows by one, fEvent goes in the new last
						// slot, and the copy runs from the top down.
						ISoftphoneEvent[] lnewEventLst = new ISoftphoneEvent[fsoftphoneEventLst.length+1];
						lnewEventLst[i] = fEvent;
						while (--i!=-1) {lnewEventLst[i] = fsoftphoneEventLst[i];}
						fsoftphoneEventLst=lnewEventLst;
					} else {
						fsoftphoneEventLst[freePosition] = fEvent;
					}
					refreshStatus(fEvent, 0);
				}
			}
		}
	}


	/**
	 * Returns the singleton and makes fEvent its slot 0 listener; clearList true first drops every
	 * registered listener.
	 */
	public static Softphone getInstance(ISoftphoneEvent fEvent, boolean clearList) {
		fSelf = getInstance();
		if (clearList==true) fSelf.fsoftphoneEventLst = new ISoftphoneEvent[0];
		fSelf.addListener(fEvent,true);
		return fSelf;

	}
	private static Softphone getInstance() {
		if (null == fSelf) {
			fSelf = new Softphone();
		}
		return fSelf;
	}

	public static boolean hasInstance() {
		return null!=fSelf;
	}

	public SoftphoneEngine getSoftphoneEngine() {
		return (fSoftphoneEngine);
	}


	/**
	 * Creates the engine once, and later calls only update its context. With settings, the
	 * standard terminal is created on the first call and afterwards only its login and password
	 * change. The E2EE terminal follows the same rule, but only when login_E2EE is not empty.
	 */
	public void init(String fProductName, String fProductVersion, Context fContext, SoftphoneSettings lSettings) {
		if (fSoftphoneEngine==null) {
			fSoftphoneEngine = new SoftphoneEngine(fProductName, fProductVersion, fContext, this, this);	
		}
		fSoftphoneEngine.setContext(fContext);

		if (lSettings!=null) {
			fSoftphoneEngine.setCustomCodecLst(lSettings.listCodecs);
			// a "host:port" proxy is split; the settings keep only the host part
			int lPort = 0;

			// Example: "host:5061" gives port 5061 and proxyAddress "host". A non-numeric port
			// makes Integer.valueOf throw NumberFormatException, and with no colon the port stays
			// 0.
			if (lSettings.proxyAddress!=null && lSettings.proxyAddress.indexOf(':')!=-1) {
				lPort=  Integer.valueOf(lSettings.proxyAddress.substring(lSettings.proxyAddress.indexOf(':')+1));
				lSettings.proxyAddress = lSettings.proxyAddress.substring(0, lSettings.proxyAddress.indexOf(':'));
			}
			int fFlags = 0;
			// SIPTLS sets 256 and SRTP adds 1, so both together give 257.
			if (lSettings.SIPTLS==true) fFlags |= 256;
			if (lSettings.SRTP==true) fFlags |= 1;
			if (fTerminalStdID==0)
				fTerminalStdID = fSoftphoneEngine.createTerminal(lSettings.community, lSettings.registrarServer, lSettings.proxyAddress, lPort, lSettings.login, lSettings.password, 60, fFlags,false);
			else
				fSoftphoneEngine.changeTerminalSettings(fTerminalStdID, lSettings.login, lSettings.password);
			if (lSettings.login_E2EE==null || lSettings.login_E2EE.length()==0) {} else {
				// Reset so the E2EE terminal does not take the standard proxy's port.
				lPort = 0;
				if (lSettings.proxyAddress_E2EE!=null && lSettings.proxyAddress_E2EE.indexOf(':')!=-1) {
					lPort=  Integer.valueOf(lSettings.proxyAddress_E2EE.substring(lSettings.proxyAddress_E2EE.indexOf(':')+1));
					lSettings.proxyAddress_E2EE = lSettings.proxyAddress_E2EE.substring(0, lSettings.proxyAddress_E2EE.indexOf(':'));
				}

				fFlags = 0;
				// The E2EE flags are 273 when SIPTLS_E2EE is set and 0 otherwise.
				if (lSettings.SIPTLS_E2EE==true) fFlags = 273;
				if (fTerminalE2EEID==0)
					fTerminalE2EEID = fSoftphoneEngine.createTerminal(lSettings.community, lSettings.registrarServer, lSettings.proxyAddress_E2EE, lPort, lSettings.login_E2EE, lSettings.password_E2EE, 60, fFlags, false);
				else
					fSoftphoneEngine.changeTerminalSettings(fTerminalE2EEID, lSettings.login_E2EE, lSettings.password_E2EE);

			}

		}
	}

	/**
	 * Stops both terminals' connections and resets mute but keeps the engine and terminals, so
	 * startRegister can reconnect later.
	 */
	public void stopAllConnection(){
		if (fSoftphoneEngine!=null) {
			SoftphoneTerminal terminalE2E = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
			if (terminalE2E != null) {
				terminalE2E.stopCnx(true, false);
			}
			SoftphoneTerminal terminalStd = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
			if (terminalStd != null) {
				terminalStd.stopCnx(true, false);
			}
			setSoftphoneMute(false);
		}
	}

	/**
	 * Stops and frees both terminals, empties the listener slots, destroys the engine and drops
	 * the singleton; the next getInstance builds a fresh instance that needs init again. Without
	 * an engine, only the singleton is dropped.
	 */
	public static void destroy() {
		if (fSelf != null) {
			if (null!=fSoftphoneEngine) {
				SoftphoneTerminal terminalE2E = fSoftphoneEngine.getTerminalByID(fSelf.fTerminalE2EEID);
				if (terminalE2E != null) {
					terminalE2E.stopCnx(true, false);
					terminalE2E.Free();
				}
				SoftphoneTerminal terminalStd = fSoftphoneEngine.getTerminalByID(fSelf.fTerminalStdID);
				if (terminalStd != null) {
					terminalStd.stopCnx(true, false);
					terminalStd.Free();
				}
				fSelf.fTerminalStdID=0;
				fSelf.fTerminalE2EEID=0;
				if (fSelf.fsoftphoneEventLst!=null) {
					int i = 0;
					while (i < fSelf.fsoftphoneEventLst.length) {
						fSelf.fsoftphoneEventLst[i] = null;
						i++;
					}
					fSelf.fsoftphoneEventLst = null;
				}
				if (null!=fSoftphoneEngine) {
					fSoftphoneEngine.destroy();
					fSoftphoneEngine =null;
				}
			}
			fSelf=null;
		}

	}

	/**
	 * True only when the E2EE terminal exists and has connection parameters.
	 */
	public boolean isReadyST4() {
		boolean rt=false;
		if (fSoftphoneEngine!=null && fTerminalE2EEID!=0) {
			SoftphoneTerminal terminal = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
			if (terminal!=null) {
				rt=terminal.getHasCnxParam();
			}
		}
		return(rt);
	}

	/**
	 * Same test on the standard terminal.
	 */
	public boolean isReadyNoST4() {
		boolean rt=false;
		if (fSoftphoneEngine!=null && fTerminalStdID!=0) {
			SoftphoneTerminal terminal = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
			if (terminal!=null) {
				rt=terminal.getHasCnxParam();
			}
		}
		return(rt);
	}

	public void setEnableBluetoothButton(boolean fEnable) {
		if (fSoftphoneEngine!=null) fSoftphoneEngine.setEnableBluetoothButton(fEnable);
	}

	public boolean getEnableBluetoothButton() {
		return(fSoftphoneEngine!=null && fSoftphoneEngine.getEnableBluetoothButton());
	}


	/**
	 * The flag picks the E2EE or the standard terminal. The result is false when the engine or
	 * terminal does not exist, and otherwise the result of startCnx.
	 */
	public boolean startRegister(boolean E2EE) {
		boolean rt = false;
		if (fSoftphoneEngine != null) {
			SoftphoneTerminal fTerminal = fSoftphoneEngine.getTerminalByID(E2EE ? fTerminalE2EEID:fTerminalStdID);
			if (fTerminal!=null) {
				rt = fTerminal.startCnx(true);
			}
		}
		return(rt);
	}

	public void stopRegister(boolean E2EE) {
		if (fSoftphoneEngine!=null) {
			SoftphoneTerminal fTerminal = fSoftphoneEngine.getTerminalByID(E2EE ? fTerminalE2EEID:fTerminalStdID);
			if (fTerminal!=null) {
				fTerminal.stopCnx(true, false);
			}
		}
	}

	public boolean isRegistered(boolean E2EE) {
		boolean rt=false;
		if (fSoftphoneEngine!=null) {
			SoftphoneTerminal fTerminal = fSoftphoneEngine.getTerminalByID(E2EE ? fTerminalE2EEID:fTerminalStdID);
			if (fTerminal!=null) {
				rt = fTerminal.isRegistered();
			}
		}
		return(rt);
	}

	public boolean canReceiveCall(boolean E2EE) {
		boolean rt=false;
		if (fSoftphoneEngine!=null) {
			SoftphoneTerminal fTerminal = fSoftphoneEngine.getTerminalByID(E2EE ? fTerminalE2EEID:fTerminalStdID);
			if (fTerminal!=null) {
				rt = fTerminal.canReceiveCall();
			}
		}
		return(rt);
	}

	/**
	 * Builds events for all valid sessions without sending them, sizing the array first by
	 * getCallsCount. The array grows by one when more sessions yield events and is trimmed to the
	 * events built; a null result is overwritten by the next one. Example: a count of 2 and three
	 * sessions that all yield events grow it to 3. Conversion side effects, such as mute on
	 * Active, still run.
	 */
	public SoftphoneEvent[] refresh() {
		SoftphoneEvent[] rt = new SoftphoneEvent[getCallsCount()];
		if (fSoftphoneEngine!=null) {
			AmSipCall[] fCallLst = fSoftphoneEngine.getCallLst();
			int i = 0;
			for (AmSipCall lCall : fCallLst) {
				for (AmSipSession lSession : lCall.getSessions()) {
					if (lSession.isValid()) {
						if (i >= rt.length) {
							SoftphoneEvent[] newrt = new SoftphoneEvent[rt.length+1];
							System.arraycopy(rt, 0, newrt, 0, rt.length);
							rt=newrt;
						}
						rt[i] = onCallEventConvertAndSend(null, lCall.getTerminalOwner(), lCall, lSession, lSession.getSessionEvent());
						if (rt[i] != null) i++;
					}
				}	
			}
			if (i != rt.length) {
				if (i == 0) {
					rt = new SoftphoneEvent[0];
				} else {
					SoftphoneEvent[] newrt = new SoftphoneEvent[i];
					System.arraycopy(rt, 0, newrt, 0, i);
					rt=newrt;
				}
			}
		}
		return(rt);
	}

	public void addListener(ISoftphoneEvent fEvent) {
		addListener(fEvent, false);
	}
	/**
	 * Nulls the first matching slot; the array never shrinks, and addListener reuses the slot.
	 */
	public void removeListener(ISoftphoneEvent fEvent) {
		if (fsoftphoneEventLst!=null) {
			int i=0;
			while (i < fsoftphoneEventLst.length && fsoftphoneEventLst[i]!=fEvent) i++;
			if (i<fsoftphoneEventLst.length) fsoftphoneEventLst[i]=null;
		}
	}

	/**
	 * Asks the call's first session to refer to the same peer, addressed by the current terminal,
	 * passing the other terminal's login. Nothing happens if that terminal does not exist or the
	 * call has no session.
	 */
	public void switchCallE2EE(int lCallID) {
		AmSipCall lCall = (fSoftphoneEngine!=null) ? fSoftphoneEngine.getCallByID(lCallID) : null;
		if (lCall!=null) {
			int ntermID = (lCall.getTerminalOwner().getID()==fTerminalStdID) ? fTerminalE2EEID : fTerminalStdID;
			SoftphoneTerminal nTerminal = fSoftphoneEngine.getTerminalByID(ntermID);
			String nuser = (nTerminal!=null) ? nTerminal.getLogin() : null;
			if (nTerminal!=null && lCall.getSessions().length>0) {
				lCall.getSessions()[0].wantReferTo(lCall.getTerminalOwner().BuildDestAdd(lCall.getSessions()[0].getPeerNumber()),nuser);
			}
		}
	}

	public boolean hasActiveCall() {
		return(fSoftphoneEngine!=null && fSoftphoneEngine.hasActiveCall());
	}

	public boolean hasCallsOnE2EETerminal() {
		boolean rt = (fSoftphoneEngine!=null && fSoftphoneEngine.getTerminalByID(fTerminalE2EEID)!=null && fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).getNbValidCall()!=0);
		return(rt);
	}

	/**
	 * Checks the E2EE terminal's calls first, then the standard terminal's, stopping at the first
	 * call that counts as E2EE requested.
	 */
	public boolean hasCallsE2EERequested() {
		boolean rt = false;

		if (fSoftphoneEngine!=null) {
			SoftphoneTerminal terminalE2EE = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
			if (terminalE2EE!=null && !rt) {
				int i = 0;
				while (i < terminalE2EE.size() && rt==false ) {if (callIsE2EEModeRequested(terminalE2EE.get(i++))) rt=true;}
			}

			if (rt==false) {
				SoftphoneTerminal terminalStd = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
				if (terminalStd!=null) {
					int i = 0;
					while (i < terminalStd.size() && rt==false) {if (callIsE2EEModeRequested(terminalStd.get(i++))) rt=true;}
				}
			} 
		}
		return(rt);
	}

	/**
	 * Acts only when the global AudioInput flag changes, then applies it to both terminals.
	 */
	public void setSoftphoneMute(boolean fMute) {
		if (AudioInput.muted != fMute) {
			AudioInput.muted=fMute;
			if (fSoftphoneEngine!=null) {
				SoftphoneTerminal terminalStd = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
				if (terminalStd!=null) {terminalStd.setMute(fMute);}

				SoftphoneTerminal terminalE2EE = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
				if (terminalE2EE!=null) {terminalE2EE.setMute(fMute);}
			}
		}
	}

	public boolean getSoftphoneMute() {
		return(AudioInput.muted);
	}

	public void setSpeakerEnabled(boolean fValue) {
		if (fSoftphoneEngine!=null) {
			fSoftphoneEngine.setSpeakerEnabled(fValue);
		}
	}

	public boolean getSpeakerEnabled() {
		if (fSoftphoneEngine!=null) {	
			return(fSoftphoneEngine.getSpeakerEnabled());
		}
		return(false);
	}

	public void switchLoudspeaker() {
			fSoftphoneEngine.setSpeakerEnabled(!fSoftphoneEngine.getSpeakerEnabled());
	}

	public void ringerMute() {
		if (fSoftphoneEngine!=null) {	
			fSoftphoneEngine.muteRinger();
		}
	}

	/**
	 * Counts the engine's valid calls, or 0 without an engine; refresh sizes its array from this.
	 */
	public int getCallsCount() {
		int rt = 0;
		if (fSoftphoneEngine!=null) rt = fSoftphoneEngine.getNbValidCall();
		return rt;
	}

	/**
	 * Returns the engine's new call ID, or 0 when there is no engine or the call was not placed.
	 */
	public int callPlace(String fNum, boolean E2EE) {
		int rt=0;
		if(fSoftphoneEngine != null)
			rt=fSoftphoneEngine.placeCall(fNum,E2EE? fTerminalE2EEID:fTerminalStdID);
		return(rt);
	}

	public void callAnswer(int callID) {
		if(fSoftphoneEngine != null)
			fSoftphoneEngine.answer(callID);
	}

	public boolean callDrop(int callID) {
		boolean rt=false;
		if(fSoftphoneEngine != null) 
			rt=fSoftphoneEngine.dropCall(callID);
		return(rt);
	}

	public void callHold(int callID) {
		if(fSoftphoneEngine != null) 
			fSoftphoneEngine.holdCall(callID, true);
	}

	public void callUnhold(int callID) {
		if(fSoftphoneEngine != null)
			fSoftphoneEngine.holdCall(callID, false);
	}

	public void callSendDTMF(int callID, String digits) {
		if(fSoftphoneEngine != null) 
			fSoftphoneEngine.sendDTMF(callID, digits,true);
	}

	public void callRedirect(int callID, String destination) {
		if(fSoftphoneEngine != null) 
			fSoftphoneEngine.redirectCall(callID, destination);
	}

	public void callTransfer(int callID_A, int callID_B) {
		if(fSoftphoneEngine != null) 
			fSoftphoneEngine.transfertCall(callID_A, callID_B);
	}

	public String callRemotesDisplayName(int callID) {
		String rt="";
		AmSipCall lCR = getAmSipCall(callID);
		if (lCR!=null) {
			rt=lCR.getPeersName();
		}
		return(rt);
	}
	/**
	 * An unknown call ID reads as muted; callIsSecure and callIsInE2EEMode likewise default to
	 * true.
	 */
	public boolean callIsMuted(int callID) {
		boolean rt = true;
		AmSipCall lCR = getAmSipCall(callID);
		if (lCR!=null) {
			if (lCR.getMute()==false)
				rt = false;
		}
		return(rt);
	}
	public boolean callIsHeld(int callID) {
		boolean rt = false;
		AmSipCall lCR = getAmSipCall(callID);
		if (lCR!=null) {
			if (lCR.getHold()==true)
				rt = true;
		}
		return(rt);
	}

	public boolean callIsIncoming(int callID) {
		boolean rt = false;
		AmSipCall lCR = getAmSipCall(callID);
		if (lCR!=null) {
			rt = lCR.isInCommingCall();
		}
		return(rt);
	}

	public boolean callIsSecure(int callID) {
		boolean rt = true;
		AmSipCall lCR = getAmSipCall(callID);
		if (lCR!=null) {
			if (lCR.isSecure()==false)
				rt = false;
		}
		return(rt);
	}

	/**
	 * E2EE mode needs both a secure call and the E2EE terminal as owner.
	 */
	public boolean callIsInE2EEMode(int callID) {
		boolean rt = true;
		AmSipCall lCR = getAmSipCall(callID);
		if (lCR!=null) {
			rt = lCR.isSecure() && (lCR.getTerminalOwner().getID()==fTerminalE2EEID);
		}
		return(rt);
	}

	public boolean callIsE2EEModeRequested(int callID) {
		return(callIsE2EEModeRequested(getAmSipCall(callID)));
	}



	public boolean callIsRinging(int callID) {
		boolean rt = false;
		AmSipCall lCR = getAmSipCall(callID);
		if (lCR!=null) {
			rt = lCR.getWaitAnswer();
		}
		return(rt);
	}

	/**
	 * Reads the first session's quality word. Nothing is reported unless bit 0x10000000 is set;
	 * then 0x4000000 gives 4, overriding 0x8000000, which gives 2. Example: 0x18000000 gives 2 and
	 * 0x1C000000 gives 4.
	 */
	public int callQualityStream(int lCallID) {

		int rt = 0;

		if(fSoftphoneEngine != null) 
		{
			AmSipCall lCall = fSoftphoneEngine.getCallByID(lCallID);
			if (lCall!=null && lCall.getSessionsRAW()!=null && lCall.getSessionsRAW().size()!=0) {
				AmSipSession amSipSession = (AmSipSession) fSoftphoneEngine.getCallByID(lCallID).getSessionsRAW().get(0);
				int fqualityMediaStream = amSipSession.getQuality();
				if ((fqualityMediaStream & 0x10000000)!=0) {
					if ((fqualityMediaStream & 0x8000000)!=0) rt = 2;
					if ((fqualityMediaStream & 0x4000000)!=0) rt = 4;
				}
			}
		}
		return(rt);
	}

	public int callQualityAudio(int lCallID) {

		int rt = 0;

		if(fSoftphoneEngine != null) 
		{
			AmSipCall lCall = fSoftphoneEngine.getCallByID(lCallID);
			if (lCall!=null && lCall.getSessionsRAW()!=null && lCall.getSessionsRAW().size()!=0) {
				AmSipSession amSipSession = (AmSipSession) fSoftphoneEngine.getCallByID(lCallID).getSessionsRAW().get(0);
				// Only the low byte counts, and only values 1 to 3 pass through; 0x0102 gives 2
				// and 0x0104 gives 0.
				switch (amSipSession.getQuality() & 0xFF) {
				case 1:rt=1;break;
				case 2:rt=2;break;
				case 3:rt=3;break;
				default:
					break;
				}
			}
		}
		return(rt);
	}

	/**
	 * Duration, its string form and the start time all come from the first session, defaulting to
	 * 0 or "0" when the call or its sessions are absent.
	 */
	public int callGetDuration(int lCallID) {

		int rt = 0;

		if(fSoftphoneEngine != null) 
		{
			AmSipCall lCall = fSoftphoneEngine.getCallByID(lCallID);
			if (lCall!=null) {
				if(lCall.getSessionsRAW()!=null) {
					if(lCall.getSessionsRAW().size()!=0) {
						AmSipSession amSipSession = (AmSipSession) fSoftphoneEngine.getCallByID(lCallID).getSessionsRAW().get(0);
						rt = amSipSession.getDuration();
					}}
			}
		}
		return(rt);
	}

	public String callGetDurationStr(int lCallID) {

		String rt = "0";

		if(fSoftphoneEngine != null) 
		{
			AmSipCall lCall = fSoftphoneEngine.getCallByID(lCallID);
			if (lCall!=null) {
				if(lCall.getSessionsRAW()!=null) {
					if(lCall.getSessionsRAW().size()!=0) {
						AmSipSession amSipSession = (AmSipSession) fSoftphoneEngine.getCallByID(lCallID).getSessionsRAW().get(0);
						rt = amSipSession.getDurationStr();
					}}
			}
		}
		return(rt);
	}

	public long callGetStartTime(int lCallID) {

		long rt = 0;

		if(fSoftphoneEngine != null) 
		{
			AmSipCall lCall = fSoftphoneEngine.getCallByID(lCallID);
			if (lCall!=null) {
				if(lCall.getSessionsRAW()!=null) {
					if(lCall.getSessionsRAW().size()!=0) {
						AmSipSession amSipSession = (AmSipSession) fSoftphoneEngine.getCallByID(lCallID).getSessionsRAW().get(0);
						rt = amSipSession.getStartTime();
					}}
			}
		}
		return(rt);
	}
}
