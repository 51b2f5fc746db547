/*
 * Models a phone call as a group of SIP sessions driven through an AmsipTask and registered in a
 * shared SoftphoneTerminal list of calls. Each AmSipSession keeps its dialog, transaction and call
 * ids, a state event, hold and mute flags, a DTMF queue and audio statistics. setSessionEvent is
 * the single place where a session's state changes, call-level reactions run and events reach the
 * terminal through sendEvent. Sessions move between calls through addSession and removeSession. A
 * call frees itself when its last session leaves, and it unregisters from the terminal once freed
 * with no sessions. Answering, creating or resuming one call puts the terminal's other calls on
 * hold.
 */
package com.galvevik.vera.softphone.amsip;

import android.os.Handler;
import android.util.Log;

import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A call owns a list of sessions and pushes its hold and mute requests down to each of them;
 * sessions report back through setSessionEvent.
 */
public class AmSipCall {
    /**
     * Milliseconds added to the current time by setWaitingSwitchToGSM; being static and non-final,
     * the value is shared by every call.
     */
    private static long sDelayWaitSwitchToGSM = 20000; //20 sec
    private final SoftphoneTerminal fSoftphoneTerminal;
    /**
     * Taken from the terminal at construction; getCallId returns it unless an override id is set
     * or the call is obsolete.
     */
    private final int fInternalCallId;
    /**
     * Live session list; when removeSession empties it, the call frees itself.
     */
    private List<AmSipSession> fSessionLst;
    /**
     * Last hold state requested on the call; addSession applies it to each session that joins.
     */
    private boolean fHolded;
    private boolean fMuted;
    /**
     * Id of another call to merge into once a session turns Active; 0 means no merge is pending.
     */
    private int fNeedMergeWith;
    /**
     * Non-zero after setOverrideCall, and then returned by getCallId in place of the internal id.
     */
    private int fOverrideCallID;
    private boolean fIsOutgoingCall = false;
    /**
     * Absolute deadline in milliseconds, or 0 when the call is not waiting.
     */
    private long fWaitingSwitchToGSMTimeOut;
    /**
     * Once set by a failed refer, getCallId returns 0 for this call.
     */
    private boolean fIsObsolete = false;
    /**
     * Set by drop() and never cleared in this class.
     */
    private boolean fInDrop = false;

    /**
     * One SIP dialog inside a call, identified by dialog (did), transaction (tid) and call (cid)
     * ids from the AmsipTask. It reaches the owning call's private fields directly, so it must
     * always belong to a call.
     */
    public class AmSipSession {
        /**
         * The low byte holds a level from 0 to 3; checkQuality only ever stores eQualityIsUnknown
         * or one of the three levels in fQuality.
         */
        public static final int eQualityAudioMask = 0x000000ff;
        public static final int eQualityIsUnknown = 0;
        public static final int eQualityIsPoor = 1;
        public static final int eQualityIsMedium = 2;
        public static final int eQualityIsGood = 3;
        public static final int eQualityIsValid = 0x10000000;
        public static final int eQualityHasDownload = 0x04000000;
        public static final int eQualityHasUpdload = 0x08000000;
        /**
         * Both fields change only on Create from nil, or on a state whose ordinal lies after
         * Create and up to Bridged, so Mute is stored but conference and video events are not.
         */
        private sSessionEvent fSessionEventPrev = sSessionEvent.eSession_nil;
        private sSessionEvent fSessionEvent = sSessionEvent.eSession_nil;
        /**
         * Video state is tracked separately and starts stopped; setVideoEvent only forwards it to
         * setSessionEvent as a notification.
         */
        private sSessionEvent fSessionVideoEvent = sSessionEvent.eSession_VideoStop;
        private boolean fNeedRingBackTone = true;
        /**
         * Digits waiting to be sent; fDTMFIdx is the next one, and an index of 0 means no digit of
         * the current queue has been sent.
         */
        private String fDTMFToSend = "";
        private int fDTMFIdx;
        private Handler fHandler;
        private AmSipCall fAmSipCall;
        private AmsipTask fAmSipTask;
        private String fPeerName;
        private String fServiceInfo;
        /**
         * Milliseconds when the session first became Active, Held or had video started; Create
         * resets it to 0, and 0 means there is no duration.
         */
        private long fTimeActiveStart;
        private String fErrorStr;
        private int fErrorCode;
        /**
         * Dialog id of the session to refer to; doOnCallAnswered sends the REFER when this is
         * positive.
         */
        private int fTransfertWith;
        private int fdid;
        private int ftid;
        private int fcid;
        private boolean fHolded;
        /**
         * 1 while a hold request is outstanding, -1 while a resume is outstanding, and 0 when none
         * is.
         */
        private int fWaitHold;
        /**
         * Latest hold request, kept so doOnCallAnswered can reissue it if it changed while another
         * request was in flight.
         */
        private boolean fWantedHold;
        private boolean fDTMFSIPInfoMode;
        private int fRequestfailureCpt;
        /**
         * Time of the last video stop; startVideo refuses remote video for 2000 ms after it.
         */
        private long fLastStopVideoTick;
        /**
         * Makes the stop in _Free run at most once per session.
         */
        private boolean fInDestroy;

        private boolean fMuted;
        private boolean fWaitAnswer;
        private String fReferRemoteURI;
        private String fReferRemoteTerminalDst;

        private String fCallLineID;

        private boolean fReadyToSpeech = false;
        /**
         * Previous statistics sample and the expected-packet count at the last evaluation;
         * checkQuality compares new samples against both.
         */
        private AmsipRtpStats fLastSipAudioBandWidthStatsQuality = null;
        private int fLastNbExpectedPacket;
        private int fQuality = eQualityIsUnknown;

        /**
         * Registers itself with the parent through addSession, which sets fAmSipCall and
         * fAmSipTask, emits Create and applies the call's mute and hold.
         */
        public AmSipSession(AmSipCall amSipCallParent, int did, int tid, int cid, String callID) {
            fdid = did;
            ftid = tid;
            fcid = cid;
            fHolded = false;
            fWaitHold = 0;
            fRequestfailureCpt = 0;
            fLastStopVideoTick = 0;
            fInDestroy = false;
            fErrorStr = "";
            // Starting from the terminal's mute flag means addSession's mute call only acts when
            // the call's flag differs.
            fMuted = amSipCallParent.fSoftphoneTerminal.getMute();
            fCallLineID = callID;
            // Runs last so the ids and the mute flag are already in place for the events and
            // requests addSession triggers.
            amSipCallParent.addSession(this);
        }

        /**
         * Acts only on a real change, and a stop stamps fLastStopVideoTick. Video ordinals lie
         * after Bridged, so setSessionEvent never stores them but still reports them.
         */
        private void setVideoEvent(sSessionEvent evt) {
            if (fSessionVideoEvent != evt) {
                fSessionVideoEvent = evt;
                if (fSessionVideoEvent == sSessionEvent.eSession_VideoStop) {
                    fLastStopVideoTick = System.currentTimeMillis();
                }
                setSessionEvent(fSessionVideoEvent);
            }
        }

        /**
         * Stops the dialog once: a session with a dialog id ends with 200, one without it ends
         * with 487. It logs the final audio statistics and emits a VideoStop notification.
         */
        private final void _Free(boolean remove) {
            if (fInDestroy == false) {
                fInDestroy = true;
                if (fdid != 0)
                    fAmSipTask.amsessionstop(fcid, fdid, 200);
                else
                    fAmSipTask.amsessionstop(fcid, 0, 487);
                if (fLastSipAudioBandWidthStatsQuality != null) {
                    Log.i("SIPAudio",
                            "SIP Call Infos: " +
                                    "incoming_received:" + fLastSipAudioBandWidthStatsQuality.incoming_received +
                                    "; incoming_expected:" + fLastSipAudioBandWidthStatsQuality.incoming_expected +
                                    "; incoming_packetloss:" + fLastSipAudioBandWidthStatsQuality.incoming_packetloss +
                                    "; incoming_outoftime:" + fLastSipAudioBandWidthStatsQuality.incoming_outoftime +
                                    "; incoming_notplayed:" + fLastSipAudioBandWidthStatsQuality.incoming_notplayed +
                                    "; incoming_discarded:" + fLastSipAudioBandWidthStatsQuality.incoming_discarded +
                                    "; outgoing_sent:" + fLastSipAudioBandWidthStatsQuality.outgoing_sent);
                }
                // Clearing the sample makes checkQuality start again from an unknown baseline.
                fLastSipAudioBandWidthStatsQuality = null;
                fLastNbExpectedPacket = 0;
                setSessionEvent(sSessionEvent.eSession_VideoStop);
            }
            // This step sits outside the once-only guard, so Free after drop still emits Destroy
            // and removes the session; that removal may in turn free the call.
            if (remove) {
                setSessionEvent(sSessionEvent.eSession_Destroy);
                fAmSipCall.removeSession(this);
            }
        }

        /**
         * Destroy is terminal: once it is stored, every later event is ignored. Repeating the
         * current state is ignored too, except Alerting, which is always passed on. Example: in
         * Active, Mute is stored with Active as the previous state; VideoStart is not stored but
         * is still sent.
         */
        protected void setSessionEvent(sSessionEvent event) {
            if ((fSessionEvent != event || event == sSessionEvent.eSession_Alerting) && this.fSessionEvent != sSessionEvent.eSession_Destroy) {
                // Only the first of these events sets the start time, until a later Create resets
                // it.
                if (fTimeActiveStart == 0) {
                    switch (event) {
                        case eSession_Active:
                        case eSession_VideoStart:
                        case eSession_Held:
                            fTimeActiveStart = System.currentTimeMillis();
                            break;
                    }
                }
                // Storing is limited to Create from nil and to ordinals in the range after Create
                // up to Bridged; both rely on the enum's declared order.
                if (fSessionEvent != event
                        && ((event == sSessionEvent.eSession_Create && fSessionEvent == sSessionEvent.eSession_nil)
                        || (event.ordinal() > sSessionEvent.eSession_Create.ordinal() &&
                        event.ordinal() <= sSessionEvent.eSession_Bridged.ordinal()))) {
                    fSessionEventPrev = fSessionEvent;
                    fSessionEvent = event;
                }
                switch (event) {
                    case eSession_Create:
                        fTimeActiveStart = 0;
                        break;
                    // Counts live sessions (state after Destroy), adding 1 for each muted one and
                    // subtracting 1 for each unmuted one. The call is muted when all are muted and
                    // unmuted when none are. Example: three sessions, one destroyed, two muted
                    // gives cpt 2 and cptMuted 2, so the call mutes. One muted and one not gives
                    // 0, so nothing changes.
                    case eSession_Mute: {
                        int cptMuted = 0;
                        int cpt = fAmSipCall.fSessionLst.size();

                        Iterator<AmSipSession> iterSession = fAmSipCall.fSessionLst.iterator();
                        while (iterSession.hasNext()) {
                            AmSipSession session = iterSession.next();
                            if (session.fSessionEvent.ordinal() > sSessionEvent.eSession_Destroy.ordinal()) {
                                if (session.fMuted) {
                                    cptMuted++;
                                } else {
                                    cptMuted--;
                                }
                            } else {
                                --cpt;
                            }
                        }
                        if (cptMuted == cpt) {
                            fAmSipCall.mute(true);
                        } else if (0 - cptMuted == cpt) {
                            fAmSipCall.mute(false);
                        }
                    }
                    break;
                    // A pending merge runs on the first Active and is then cleared, so it happens
                    // once.
                    case eSession_Active:
                        fWaitAnswer = false;
                        if (fAmSipCall.fNeedMergeWith != 0) {
                            fAmSipCall.mergeWithCall(fAmSipCall.fNeedMergeWith);
                            fAmSipCall.fNeedMergeWith = 0;
                        }
                        break;

                }
                // Every accepted event reaches the terminal, including events not stored as the
                // state.
                fAmSipCall.fSoftphoneTerminal.sendEvent(fAmSipCall, this, event);
                // Video events are never stored, so this always passes and repeats the current
                // video state after activation.
                if (event == sSessionEvent.eSession_Active) {
                    setSessionEvent(fSessionVideoEvent);
                }
            }
        }

        /**
         * Unlike drop, also removes the session from its call.
         */
        public final void Free() {
            _Free(true);
        }

        public final boolean getInDestroy() {
            return fInDestroy;
        }

        public int getDID() {
            return fdid;
        }

        public int getCID() {
            return fcid;
        }

        public int getTID() {
            return ftid;
        }

        public void setTID(int tid) {
            ftid = tid;
        }

        public void setCID(int cid) {
            fcid = cid;
        }

        public void setDID(int did) {
            fdid = did;
        }

        public String getCallLineID() {
            return fCallLineID != null ? fCallLineID : "";
        }

        public void setCallLineID(String callLineID) {
            fCallLineID = callLineID;
        }

        public AmSipCall getAmSipCall() {
            return fAmSipCall;
        }

        /**
         * Success resets the counter. Failures return false three times, then true from the fourth
         * consecutive failure on, with the counter staying at 3.
         */
        public boolean RequestFailure(boolean success) {
            if (success) fRequestfailureCpt = 0;
            else {
                if (fRequestfailureCpt >= 3)
                    return true;
                else
                    ++fRequestfailureCpt;
            }
            return false;
        }

        /**
         * Called when a request is answered. It settles a pending hold or resume, sends a pending
         * transfer, or otherwise marks the session Active.
         */
        public void doOnCallAnswered() {
            switch (fWaitHold) {
                case 1:
                case -1:
                    // 1 becomes held and -1 becomes resumed. Mute is re-emitted after Active
                    // because Active replaces Mute as the stored state.
                    fHolded = fWaitHold == 1;
                    fWaitHold = 0;
                    if (fHolded) {
                        setSessionEvent(sSessionEvent.eSession_Held);
                    } else {
                        setSessionEvent(sSessionEvent.eSession_Active);
                        if (fMuted)
                            setSessionEvent(sSessionEvent.eSession_Mute);
                    }
                    // A request made while another was pending is sent now, once the first has
                    // completed.
                    if (fHolded != fWantedHold) {
                        hold(fWantedHold);
                    }
                    break;
                default:
                    // The target is cleared before use so the REFER is sent once. The target is
                    // looked up across the whole terminal by dialog id.
                    if (fTransfertWith > 0) {
                        int transfertWith = fTransfertWith;
                        fTransfertWith = 0;
                        AmSipSession session = fAmSipCall.fSoftphoneTerminal.findSessionByDID(transfertWith);
                        if (session != null) {
                            String referTo = fAmSipTask.amsessiongetreferto(transfertWith);
                            // Without a refer-to from the stack, the target's peer name is used.
                            // Example: "Bob" <sip:200@host> gives sip:200@host, and the REFER
                            // carries <sip:200@host>.
                            if (referTo == null || referTo.length() == 0) {
                                if (session.fPeerName != null)
                                    referTo = session.fPeerName.contains(">") ? session.fPeerName.substring(session.fPeerName.indexOf("<") + 1, session.fPeerName.indexOf(">")) : session.fPeerName;
                                else
                                    referTo = "";
                            }
                            fAmSipTask.amsessionrefer(fdid, "<" + referTo + ">", fAmSipCall.fSoftphoneTerminal.getIdentity());
                        }
                    } else
                        setSessionEvent(sSessionEvent.eSession_Active);
                    break;
            }
        }

        public boolean getNeedRingBacktone() {
            return fNeedRingBackTone;
        }

        public void setNeedRingBackTone(boolean active) {
            fNeedRingBackTone = active;
        }

        /**
         * Acts only while an answer is awaited: it holds every other call in the terminal, accepts
         * with 200 and marks the session Active.
         */
        public void answer() {
            if (fWaitAnswer) {
                for (int i = 0; i < fAmSipCall.fSoftphoneTerminal.size(); i++) {
                    if (fAmSipCall.fSoftphoneTerminal.get(i) != null && fAmSipCall.fSoftphoneTerminal.get(i) != fAmSipCall)
                        ((AmSipCall) fAmSipCall.fSoftphoneTerminal.get(i)).hold(true);
                }
                fAmSipTask.amsessionanswer(ftid, fdid, 200, 1);
                setSessionEvent(sSessionEvent.eSession_Active);
                fWaitAnswer = false;
            }
        }

        /**
         * Stops the dialog but keeps the session in its call's list.
         */
        public final void drop() {
            _Free(false);
        }

        /**
         * Sends one digit per run, as SIP INFO with a 250 ms duration or as RTP DTMF, and reposts
         * itself after 300 ms until the queue is used up. When no dialog id exists, the queue is
         * discarded.
         */
        private final Runnable fRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (fdid > 0 && fDTMFIdx < fDTMFToSend.length()) {
                        if (fDTMFSIPInfoMode)
                            fAmSipTask.amsessionsenddtmfwithduration(fdid, String.valueOf(fDTMFToSend.charAt(fDTMFIdx)), 250);
                        else
                            fAmSipTask.amsessionsendrtpdtmf(fdid, String.valueOf(fDTMFToSend.charAt(fDTMFIdx)));
                        fDTMFIdx++;
                        // The reset to index 0 stops the reposting and lets sendDTMFs start a new
                        // run later.
                        if (fDTMFIdx >= fDTMFToSend.length()) {
                            fDTMFToSend = "";
                            fDTMFIdx = 0;
                        }
                        if (fDTMFIdx != 0)
                            fHandler.postDelayed(this, 300);
                    } else {
                        fDTMFToSend = "";
                        fDTMFIdx = 0;
                    }
                } catch (Exception e) {

                }
            }
        };

        /**
         * Appends to the queue; the SIP INFO flag applies to every digit still queued. The Handler
         * is created lazily on the calling thread's Looper. Example: "12" sends '1', then '2' 300
         * ms later, then resets.
         */
        public void sendDTMFs(String dtmfs, boolean sipinfo) {
            if (fdid > 0) {
                fDTMFToSend += dtmfs;
                fDTMFSIPInfoMode = sipinfo;
                if (fHandler == null)
                    fHandler = new Handler();
                // The runner is posted only while the index is 0, that is, while no digit of the
                // current queue has been sent.
                if (fDTMFIdx == 0 && fDTMFToSend.length() != 0)
                    fHandler.post(fRunnable);
            }
        }

        /**
         * Rejects the transaction with status 484, but only once a dialog id exists.
         */
        public void sendNoAnwser() {
            if (fdid > 0) {
                fAmSipTask.amsessionanswer(ftid, fdid, 484, 0);
            }
        }

        /**
         * Acts only with a dialog id and a changed flag. In SIP mode the stack mutes the dialog;
         * otherwise the flag mirrors the terminal's mute. Mute is emitted only if the session
         * really ended up muted.
         */
        public void mute(boolean mute) {
            if (fdid > 0 && mute != fMuted) {
                if (mute) {
                    if (fAmSipCall.fSoftphoneTerminal.getMuteModeIsSIPMode()) {
                        if (fSessionEvent != sSessionEvent.eSession_Destroy)
                            fMuted = fAmSipTask.amsessionmute(fdid) >= 0;
                        else
                            fMuted = false;
                    } else
                        fMuted = fAmSipCall.fSoftphoneTerminal.getMute();
                    if (fMuted)
                        setSessionEvent(sSessionEvent.eSession_Mute);
                } else {
                    // Unmuting is ignored while the state is still Create. After unmuting, the
                    // session reports Held or Active to match its hold flag.
                    if (fSessionEvent != sSessionEvent.eSession_Create) {
                        if (fAmSipCall.fSoftphoneTerminal.getMuteModeIsSIPMode()) {
                            fMuted = false;
                            if (fSessionEvent != sSessionEvent.eSession_Destroy)
                                fAmSipTask.amsessionunmute(fdid);
                        } else
                            fMuted = fAmSipCall.fSoftphoneTerminal.getMute();
                        if (!fMuted) {
                            if (fHolded)
                                setSessionEvent(sSessionEvent.eSession_Held);
                            else
                                setSessionEvent(sSessionEvent.eSession_Active);
                        }
                    }
                }
            }
        }


        /**
         * Needs a dialog id and a live state, and allows one request in flight. Example:
         * hold(true) followed by hold(false) before the answer sends only the hold;
         * doOnCallAnswered then finds the wanted state differs and sends the resume.
         */
        public void hold(boolean hold) {
            if (fdid > 0 && fSessionEvent.ordinal() > sSessionEvent.eSession_Destroy.ordinal()) {
                fWantedHold = hold;
                if (fWaitHold == 0 && fHolded != hold) {
                    if (hold) {
                        fWaitHold = 1;
                        fAmSipTask.amsessionhold(fdid, "");
                    } else {
                        fWaitHold = -1;
                        fAmSipTask.amsessionoffhold(fdid);
                    }
                }
            }
        }

        public boolean getHeld() {
            return fHolded;
        }

        public final int getSessionID() {
            return fdid;
        }

        /**
         * Removing first may free the old call if this was its last session. Adding to the target
         * emits AddToConference.
         */
        public void mergeWithCall(AmSipCall amSipCall) {
            if (amSipCall != null && amSipCall != fAmSipCall)
                amSipCall.addSession(fAmSipCall.removeSession(this));
        }

        /**
         * Succeeds only if the target session exists and the stack accepts making this dialog
         * inactive. The REFER itself is sent by doOnCallAnswered when that request is answered.
         */
        public boolean transfertTo(int sessionID) {
            boolean result = false;
            AmSipSession session = fAmSipCall.fSoftphoneTerminal.findSessionByDID(sessionID);
            if (session != null)
                if (fAmSipTask.amsessioninactive(fdid) > -1) {
                    fTransfertWith = sessionID;
                    result = true;
                }
            return result;
        }

        /**
         * Already-running video is left alone. A remote start within 2000 ms of a stop is refused
         * through stopVideo. A local start clears the video rejection, adds video and moves
         * straight to VideoRun.
         */
        public void startVideo(boolean remote) {
            if (fSessionVideoEvent != sSessionEvent.eSession_VideoRun) {
                if (remote && fLastStopVideoTick + 2000 >= System.currentTimeMillis())
                    stopVideo();
                else {
                    setVideoEvent(sSessionEvent.eSession_VideoStart);
                    if (!remote) {
                        fAmSipTask.amsessionrejectvideo(fdid, 0);
                        fAmSipTask.amsessionaddvideo(fdid);
                        setVideoEvent(sSessionEvent.eSession_VideoRun);
                    }
                }
            }
        }

        /**
         * Besides stopping, sets the stack to reject further video on this dialog.
         */
        public void stopVideo() {
            fAmSipTask.amsessionstopvideo(fdid);
            fAmSipTask.amsessionrejectvideo(fdid, 1);
            setVideoEvent(sSessionEvent.eSession_VideoStop);
        }

        public boolean getWaitAnswer() {
            return fWaitAnswer;
        }

        public void setWaitAnswer(boolean active) {
            if (fWaitAnswer != active) {
                fWaitAnswer = active;
            }
        }

        public void setIsReadyToSpeech(boolean ready) {
            fReadyToSpeech = ready;
        }

        public boolean getIsReadyToSpeech() {
            return fReadyToSpeech;
        }

        /**
         * False both before the first Create and after Destroy.
         */
        public boolean isValid() {
            return fSessionEvent != sSessionEvent.eSession_Destroy && fSessionEvent != sSessionEvent.eSession_nil;
        }

        public void NeedAnswer() {
            this.answer();
        }

        public String getReferURI() {
            return fReferRemoteURI != null ? fReferRemoteURI : "";
        }

        public String getReferTerminalDst() {
            return fReferRemoteTerminalDst != null ? fReferRemoteTerminalDst : "";
        }

        public void clearReferURI() {
            fReferRemoteURI = null;
            fReferRemoteTerminalDst = null;
        }


        /**
         * Ends the current dialog with 486, then reports RequestDoREFER while the refer target is
         * set, so getReferURI returns it only during that event. A new session to the URI replaces
         * the cid and clears the did until a dialog exists. An empty URI makes the call obsolete.
         * The method always returns true.
         */
        public boolean wantReferTo(String uri, String terminaldst) {
            fAmSipTask.amsessionstop(fcid, fdid, 486);
            fReferRemoteURI = uri;
            fReferRemoteTerminalDst = terminaldst;
            setSessionEvent(sSessionEvent.eSession_RequestDoREFER);
            if (this.fAmSipCall != null) {
                if (this.fAmSipCall.fSoftphoneTerminal != null && fReferRemoteURI != null && fReferRemoteURI.length() != 0) {
                    int newcid = fAmSipTask.amsessionstart(this.fAmSipCall.fSoftphoneTerminal.getIdentity(), uri, this.fAmSipCall.fSoftphoneTerminal.getProxyFullAdd(), null);
                    if (newcid > 0) {
                        setCID(newcid);
                        setDID(0);
                    }
                } else {
                    this.fAmSipCall.setAsObsolete();
                }
            }
            fReferRemoteURI = null;
            fReferRemoteTerminalDst = null;
            return true;
        }

        public sSessionEvent getSessionEvent() {
            return this.fSessionEvent;
        }

        public sSessionEvent getSessionEventPrev() {
            return this.fSessionEventPrev;
        }

        public sSessionEvent getSessionVideoEvent() {
            return this.fSessionVideoEvent;
        }

        public boolean hasDuration() {
            return fTimeActiveStart != 0;
        }

        /**
         * Elapsed seconds are masked to 23 bits. Under a minute gives "45s"; otherwise h:mm:ss.
         * Example: 3725 s gives hours 1, min 2, sec 5, then "2:05", which has length 4, so the
         * result is "1:02:05". Without a start time the result is "0".
         */
        public String getDurationStr() {
            String result;
            if (fTimeActiveStart != 0) {
                int delta = (int) (((System.currentTimeMillis() - fTimeActiveStart) / 1000) & 0x7fffff);
                if (delta < 60)
                    result = String.valueOf(delta) + "s";
                else {
                    int hours = delta / 3600;
                    int min = (delta / 60) - (hours * 60);
                    int sec = delta - (hours * 3600) - (min * 60);
                    String strsec = String.valueOf(sec);
                    if (strsec.length() == 1)
                        result = String.valueOf(min) + ":0" + strsec;
                    else
                        result = String.valueOf(min) + ":" + strsec;
                    if (result.length() == 4)
                        result = String.valueOf(hours) + ":0" + result;
                    else
                        result = String.valueOf(hours) + ":" + result;
                }
            } else
                result = "0";
            return result;
        }

        public long getStartTime() {
            return fTimeActiveStart;
        }

        /**
         * Same masked seconds as getDurationStr, but with no check that a start time exists;
         * hasDuration tells whether one does.
         */
        public int getDuration() {
            return (int) (((System.currentTimeMillis() - fTimeActiveStart) / 1000) & 0x7fffff);
        }

        // Extracts the display name from a raw value such as "name" <sip:user@host>
        public String getPeerName() {
            // Example: "Alice" <sip:100@host> keeps the text before '<', then splitting on the
            // quote gives Alice. <sip:100@host> has no display part, so ":100" is taken and split
            // on ':' to give 100. An unquoted display name keeps its trailing space.
            String result = fPeerName != null ? fPeerName : "";
            String peerName = fPeerName != null ? fPeerName : "";
            if (fPeerName != null && peerName.contains("<")) {
                result = peerName.substring(0, peerName.indexOf("<"));
                if (result.length() == 0) {
                    if (peerName.contains("@"))
                        result = peerName.substring(peerName.indexOf(":"), peerName.indexOf("@"));
                    else if (peerName.contains(">"))
                        result = peerName.substring(peerName.indexOf(":"), peerName.indexOf(">"));
                }
                if (result.indexOf("\"") == 0)
                    result = result.split("\"")[1];
                if (result.indexOf(":") == 0)
                    result = result.split(":")[1];

            }
            return result;
        }

        public void setPeerNameRaw(String peer) {
            fPeerName = peer;
        }

        public void setServiceInfoRaw(String info) {
            fServiceInfo = info;
        }

        /**
         * Example: "Alice" <sip:100@host> gives "<sip:100@host", then the text between the first
         * ':' and '@' gives 100. A value without '<' is returned as is.
         */
        public String getPeerNumber() {
            String result = fPeerName != null ? fPeerName : "";
            String peerName = fPeerName != null ? fPeerName : "";
            if (fPeerName != null && peerName.contains("<")) {
                result = peerName.substring(peerName.indexOf("<"), peerName.indexOf(">"));
                if (result.length() != 0 && result.contains("@"))
                    result = result.substring(result.indexOf(":") + 1, result.indexOf("@"));
            }
            return result;
        }

        public String getServiceInfo() {
            // Strips the header prefix from the raw value and gives "" when none is set.
            return fServiceInfo != null ? fServiceInfo.replace("Service-info: ", "") : "";
        }

        /**
         * Complete form is the code followed by the text, for example "486 Busy Here", or "" when
         * the code is 0; otherwise the text alone.
         */
        public String getLastErrorStr(boolean complete) {
            String errorstr = "";
            if (complete) {
                if (fErrorCode != 0) {
                    errorstr = String.valueOf(fErrorCode);
                    if (fErrorStr != null) {
                        if (fErrorStr.length() != 0)
                            errorstr += " " + fErrorStr;
                    }
                }
            } else if (fErrorStr != null) {
                errorstr = fErrorStr;
            }
            return errorstr;
        }

        public int getLastErrorCode() {
            return fErrorCode;
        }

        public int getQuality() {
            return fQuality;
        }

        /**
         * The first sample only sets a baseline and reports unknown. Later ones re-rate only after
         * more than 50 new expected packets since the last rating. Loss counts are differenced
         * against the previous sample, which is replaced on every call.
         */
        public final void checkQuality() {
            if (this.fdid != 0 && this.fInDestroy == false) {
                AmsipRtpStats sipAudioBandWidthStatsQuality = fAmSipTask.amsessiongetaudiostats(this.fdid);
                if (sipAudioBandWidthStatsQuality != null) {
                    if (fLastSipAudioBandWidthStatsQuality != null) {
                        int delta = sipAudioBandWidthStatsQuality.incoming_expected - this.fLastNbExpectedPacket;
                        if (delta > 50) {
                            this.fLastNbExpectedPacket = sipAudioBandWidthStatsQuality.incoming_expected;
                            int quality;
                            // Percentages are integer divisions. Example: delta 100 with 3 new
                            // lost packets gives 3, so Medium. 16 new out-of-time packets give 16,
                            // so Poor, and the discarded check is skipped.
                            int packetloss = ((sipAudioBandWidthStatsQuality.incoming_packetloss - fLastSipAudioBandWidthStatsQuality.incoming_packetloss) * 100) / delta;
                            if (packetloss < 2)
                                quality = eQualityIsGood;
                            else if (packetloss < 5)
                                quality = eQualityIsMedium;
                            else
                                quality = eQualityIsPoor;
                            if (quality != eQualityIsPoor) {
                                packetloss = ((sipAudioBandWidthStatsQuality.incoming_outoftime - fLastSipAudioBandWidthStatsQuality.incoming_outoftime) * 100) / delta;
                                if (packetloss >= 5) {
                                    if (packetloss < 15)
                                        quality = eQualityIsMedium;
                                    else
                                        quality = eQualityIsPoor;
                                }
                            }
                            if (quality != eQualityIsPoor) {
                                packetloss = ((sipAudioBandWidthStatsQuality.incoming_discarded - fLastSipAudioBandWidthStatsQuality.incoming_discarded) * 100) / delta;
                                if (packetloss >= 5) {
                                    if (packetloss < 10)
                                        quality = eQualityIsMedium;
                                    else
                                        quality = eQualityIsPoor;
                                }
                            }
                            fQuality = quality;
                        }
                    } else
                        fQuality = eQualityIsUnknown;
                    fLastSipAudioBandWidthStatsQuality = sipAudioBandWidthStatsQuality;
                } else {
                    fLastSipAudioBandWidthStatsQuality = null;
                    fLastNbExpectedPacket = 0;
                }
            }
        }

        /**
         * Only the first error is recorded while the state is Error; drop frees the session and
         * removes it from its call.
         */
        public void setSessionError(int code, String errorStr, boolean drop) {
            if (fSessionEvent != sSessionEvent.eSession_Error) {
                fErrorCode = code;
                fErrorStr = errorStr;
                setSessionEvent(sSessionEvent.eSession_Error);
                if (drop)
                    this.Free();
            }
        }
    }


    /**
     * Behaviour depends on declaration order. Ordinals after Destroy count as live, those after
     * Create up to Bridged are stored as state, and later ones are only reported, so reordering
     * changes behaviour.
     */
    public enum sSessionEvent {
        eSession_nil,
        eSession_LogIn,
        eSession_LogOut,
        eSession_LoginNot,
        eSession_Create,
        eSession_Destroy,
        eSession_Initiated,
        eSession_Active,
        eSession_Ringing,
        eSession_Alerting,
        eSession_Busy,
        eSession_Held,
        eSession_Mute,
        eSession_Bridged,
        eSession_Error,
        eSession_AddToConference,
        eSession_RemoveFromConference,
        eSession_RequestDoREFER,
        eSession_VideoStop,
        eSession_VideoStart,
        eSession_VideoRun,
        eSession_VideoFixedPic,
    }

    /**
     * For a new call, or cid 0, all existing calls are held before this one registers, so it is
     * not held itself. The call emits Create, then creates a first session when any id is
     * positive, marking it Initiated if outgoing. A negative cid with no positive ids frees the
     * call at once; all-zero ids leave it registered with no sessions.
     */
    public AmSipCall(SoftphoneTerminal prov, int cid, int did, int ftid, boolean isOutgoingCall, boolean isNewCall, String URI, String callLineId) {
        fSoftphoneTerminal = prov;
        fWaitingSwitchToGSMTimeOut = 0;
        fInternalCallId = fSoftphoneTerminal.GenerateCallId();
        fNeedMergeWith = 0;
        fSessionLst = new ArrayList<AmSipSession>();
        if (cid == 0 || isNewCall) {
            for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
                if (fSoftphoneTerminal.get(i) != null)
                    fSoftphoneTerminal.get(i).hold(true);
            }
        }
        fSoftphoneTerminal.add(this);
        fIsOutgoingCall = isOutgoingCall;
        fSoftphoneTerminal.sendEvent(this, null, sSessionEvent.eSession_Create);
        if (ftid > 0 || did > 0 || cid > 0) {

            AmSipSession session = new AmSipSession(this, did, ftid, cid, callLineId);
            if (URI != null && URI.length() != 0)
                session.setPeerNameRaw(URI);
            if (fIsOutgoingCall) {
                session.setSessionEvent(sSessionEvent.eSession_Initiated);
            }
        } else if (cid < 0) {
            this._Free(true);
        }
    }

    /**
     * Does nothing unless the terminal still holds the call. Freeing each head session removes it,
     * and the last removal frees the call again with an empty list, which emits Destroy and
     * unregisters it; that is why the loop ends.
     */
    private final void _Free(boolean allsessions) {
        if (fSoftphoneTerminal.contains(this)) {
            if (fSessionLst != null && fSessionLst.size() != 0) {
                if (allsessions) {
                    while (fSessionLst.size() != 0) {
                        fSessionLst.get(0).Free();
                    }
                } else {
                    // Drop keeps the sessions listed, so iterating the live list is possible here.
                    Iterator<AmSipSession> iterSession = fSessionLst.iterator();
                    while (iterSession.hasNext()) {
                        AmSipSession session = iterSession.next();
                        session.drop();
                    }
                }
            } else {
                fSoftphoneTerminal.sendEvent(this, null, sSessionEvent.eSession_Destroy);
                fSoftphoneTerminal.removeAmSipCall(this);
            }
        }
    }

    /**
     * Decodes percent escapes and turns '+' into a space; for example "a%20b+c" becomes "a b c". A
     * '%' without two following characters throws StringIndexOutOfBoundsException.
     */
    private String URLToString(String fromurl) {
        String result = "";
        if (fromurl.length() > 0) {
            for (int i = 0; i < fromurl.length(); i++) {
                if (fromurl.charAt(i) == '%') {
                    result += (char) Integer.parseInt(fromurl.substring(i + 1, i + 3), 16);// en hexa
                    i = i + 2;
                } else if (fromurl.charAt(i) == '+') {
                    result = result + " ";
                } else {
                    result = result + fromurl.charAt(i);
                }
            }
        }
        return result;
    }

    private void setAsObsolete() {
        fIsObsolete = true;
    }

    /**
     * Takes over another call's id, keeps the first session's start time so the duration
     * continues, and repeats its mute and hold.
     */
    protected void setOverrideCall(AmSipCall override) {
        fOverrideCallID = override.getCallId();
        if (getSessionsRAW() != null && getSessionsRAW().size() != 0 && override.getSessionsRAW() != null && override.getSessionsRAW().size() != 0) {

            getSessionsRAW().get(0).fTimeActiveStart = override.getSessionsRAW().get(0).fTimeActiveStart;
            if (override.getMute())
                mute(true);
            if (override.getHold())
                hold(true);
        }
    }

    protected int getInternalCallID() {
        return fInternalCallId;
    }

    public final void Free() {
        _Free(true);
    }

    public SoftphoneTerminal getTerminalOwner() {
        return fSoftphoneTerminal;
    }


    /**
     * Searches by tid, then cid, then did, each scanning from the newest session. A tid match also
     * stores the given did on that session. Because the did pass always runs, getSessionByCID(7)
     * can return a session whose did is 0 when no cid matches. The create flag adds a new session
     * when nothing matches.
     */
    public AmSipSession getSessionByDID(int did, int tid, int cid, boolean create, String callID) {
        AmSipSession result = null;
        if (tid != 0 && fSessionLst != null) {
            int cpt = fSessionLst.size();
            while (--cpt != -1) {
                result = fSessionLst.get(cpt);
                if (result.getTID() == tid) {
                    break;
                }
            }
            if ((cpt == -1))
                result = null;
            else
                result.fdid = did;
        }
        if (result == null && cid != 0 && fSessionLst != null) {
            int cpt = fSessionLst.size();
            while (--cpt != -1) {
                result = fSessionLst.get(cpt);
                if (result.getCID() == cid) {
                    break;
                }
            }
            if ((cpt == -1))
                result = null;
        }
        if (result == null && fSessionLst != null) {
            int cpt = fSessionLst.size();
            while (--cpt != -1) {
                result = fSessionLst.get(cpt);
                if (result.getDID() == did) {
                    break;
                }
            }
            if ((cpt == -1))
                result = null;
        }
        if (result == null && create)
            result = new AmSipSession(this, did, tid, cid, callID);
        return result;
    }

    /**
     * Snapshot array, for loops whose calls may change the list.
     */
    public AmSipSession[] getSessions() {
        List<AmSipSession> sessions = fSessionLst;
        return sessions.toArray(new AmSipSession[sessions.size()]);
    }

    /**
     * The live list itself, not a copy.
     */
    public final List<AmSipSession> getSessionsRAW() {
        return fSessionLst;
    }

    /**
     * No-op when the session already belongs here. A session taken from another call may free that
     * call. A merged session emits AddToConference; repeating its current state is then only sent
     * when that state is Alerting, since setSessionEvent drops other repeats. Finally the call's
     * mute and hold are applied.
     */
    protected void addSession(AmSipSession session) {
        if (session.fAmSipCall != this) {
            boolean merging = false;
            if (session.fAmSipCall != null) {
                session.fAmSipCall.removeSession(session);
                merging = true;
            }
            session.fAmSipCall = this;
            session.fAmSipTask = fSoftphoneTerminal.getAmSipTask();
            fSessionLst.add(session);
            if (merging) {
                session.setSessionEvent(sSessionEvent.eSession_AddToConference);
                session.setSessionEvent(session.getSessionEvent());
            } else
                session.setSessionEvent(sSessionEvent.eSession_Create);
            session.mute(fMuted);
            session.hold(fHolded);
        }
    }

    /**
     * Works on the session's own call, which may differ from this one. When that call's list
     * becomes empty, it frees and unregisters itself.
     */
    protected AmSipSession removeSession(AmSipSession session) {
        if (session.getInDestroy() == false)
            session.setSessionEvent(sSessionEvent.eSession_RemoveFromConference);
        session.fAmSipCall.fSessionLst.remove(session);
        if (session.fAmSipCall.fSessionLst.size() == 0)
            session.fAmSipCall.Free();
        return session;
    }

    public void NeedMergeWith(int callid) {
        fNeedMergeWith = callid;
    }

    public void setWaitingSwitchToGSM(boolean active) {
        if (active) {
            // Example: the default delay gives a deadline 20000 ms from now.
            fWaitingSwitchToGSMTimeOut = System.currentTimeMillis() + sDelayWaitSwitchToGSM;
        } else {
            fWaitingSwitchToGSMTimeOut = 0;
        }
    }

    /**
     * An expired deadline is cleared here, so the call stops reporting as waiting after the delay.
     */
    public boolean getWaitingSwitchToGSM() {
        boolean result = false;
        if (fWaitingSwitchToGSMTimeOut != 0) {
            if (System.currentTimeMillis() >= fWaitingSwitchToGSMTimeOut) {
                //time out
                setWaitingSwitchToGSM(false);
            }
            result = fWaitingSwitchToGSMTimeOut != 0;
        }
        return result;
    }

    /**
     * Each session answers only if it is awaiting an answer.
     */
    public void answer() {
        this.HoldOthers();
        for (int i = 0; i < fSessionLst.size(); i++)
            fSessionLst.get(i).answer();
    }

    public final void drop() {
        fInDrop = true;
        _Free(false);
    }

    public final boolean getInDrop() {
        return fInDrop;
    }

    public void sendDTMFs(String dtmfs, boolean sipinfo) {
        for (int i = 0; i < fSessionLst.size(); i++)
            fSessionLst.get(i).sendDTMFs(dtmfs, sipinfo);
    }

    /**
     * Sets the call flag first, so a session's aggregate check sees the new value.
     */
    public void mute(boolean mute) {
        fMuted = mute;
        for (AmSipSession session : fSessionLst) {
            session.mute(fMuted);
        }
    }


    /**
     * Resuming holds every other call except the ones waiting to merge into this call's internal
     * id. Each session then receives the request, subject to its own in-flight rule.
     */
    public void hold(boolean hold) {
        if (!hold) {
            for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
                AmSipCall amSipCall = fSoftphoneTerminal.get(i);
                if (amSipCall != this && amSipCall.fNeedMergeWith != fInternalCallId)
                    fSoftphoneTerminal.get(i).hold(true);
            }
        }
        fHolded = hold;
        for (int i = 0; i < fSessionLst.size(); i++) {
            fSessionLst.get(i).hold(fHolded);
        }
    }

    public void HoldOthers() {
        for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
            if (fSoftphoneTerminal.get(i) != this)
                fSoftphoneTerminal.get(i).hold(true);
        }
    }

    public boolean getHold() {
        return fHolded;
    }

    /**
     * True once any session awaits an answer; a true result is never turned back to false later in
     * the loop.
     */
    public boolean getWaitAnswer() {
        boolean result = false;
        for (int i = 0; i < fSessionLst.size(); i++) {
            if (!result && (fSessionLst.get(i).getWaitAnswer() == false))
                result = false;
            else
                result = true;
        }
        return result;
    }

    public boolean getMute() {
        return fMuted;
    }

    public boolean isSecure() {
        return fSoftphoneTerminal.isSecureTLSSRTP();
    }

    public boolean isInCommingCall() {
        return !fIsOutgoingCall;
    }


    /**
     * With no destination, the terminal's active call is used. Every session here is transferred
     * to the destination's first session, so the destination must have at least one session.
     */
    public void transfertCallTo(AmSipCall dest) {
        if (dest == null)
            dest = fSoftphoneTerminal.getActiveCall();
        if (dest != null) {
            AmSipSession[] call1Sessions;
            call1Sessions = dest.getSessions();
            AmSipSession[] call2Sessions;
            call2Sessions = this.getSessions();
            for (int i = 0; i < call2Sessions.length; i++) {
                call2Sessions[i].transfertTo(call1Sessions[0].getSessionID());
            }
        }
    }


    /**
     * Resuming the target holds the terminal's other calls, this one included, before the sessions
     * move. The snapshot lets the loop go on while sessions leave, and the last move frees this
     * call.
     */
    public void mergeWithCall(int callid) {
        AmSipCall withMergeCall = fSoftphoneTerminal.findCallByCallID(callid);
        if (withMergeCall != null) {
            withMergeCall.hold(false);
            AmSipSession[] fromsessions = getSessions();
            for (int i = 0; i < fromsessions.length; i++)
                fromsessions[i].mergeWithCall(withMergeCall);
        }
    }

    /**
     * Precedence: an obsolete call gives 0, then the override id, then the internal id.
     */
    public int getCallId() {
        return !fIsObsolete ? (fOverrideCallID != 0 ? fOverrideCallID : fInternalCallId) : 0;
    }

    /**
     * Example: two sessions named Alice and 100 give "Alice,100"; the trailing comma is removed.
     */
    public String getPeersName() {
        String result = "";
        for (int i = 0; i < fSessionLst.size(); i++) {
            result += fSessionLst.get(i).getPeerName() + ",";
        }
        if (result.length() > 0)
            result = result.substring(0, result.length() - 1);
        return result;
    }


    protected final AmSipSession getSessionByDID(int did) {
        return getSessionByDID(did, 0, 0, false, "");
    }

    protected final AmSipSession getSessionByCID(int cid) {
        return getSessionByDID(0, 0, cid, false, "");
    }

    public final void muteSession(int did, boolean mute) {
        AmSipSession amsession = getSessionByDID(did);
        if (amsession != null)
            amsession.mute(mute);
    }

    public final void dropSession(int did) {
        AmSipSession amsession = getSessionByDID(did);
        if (amsession != null)
            amsession.drop();
    }

    /**
     * Only acts while the call is not held: it holds every other session and resumes the chosen
     * one.
     */
    public final void isolateSession(int did) {
        if (!getHold()) {
            AmSipSession amsession = getSessionByDID(did);
            if (amsession != null) {
                for (AmSipSession session : fSessionLst)
                    session.hold(session != amsession);
            }
        }
    }

    public final void startVideo(int did, boolean remote) {
        AmSipSession mysession = getSessionByDID(did);
        if (mysession != null)
            mysession.startVideo(remote);
    }

    public final void stopVideo(int did) {
        AmSipSession mysession = getSessionByDID(did);
        if (mysession != null)
            mysession.stopVideo();
    }

    public final void holdSession(int did, boolean hold) {
        AmSipSession mysession = getSessionByDID(did);
        if (mysession != null)
            mysession.hold(hold);
    }

    /**
     * The new call is built as a new call, so every existing call, this one included, is held
     * first. The session is then moved and explicitly resumed. If it was the last session here,
     * this call is freed.
     */
    public final void unmergeSession(int did) {
        AmSipSession mysession = getSessionByDID(did);
        if (mysession != null) {
            AmSipCall call = new AmSipCall(this.getTerminalOwner(), 0, 0, 0, false, true, "", "");
            call.addSession(mysession);
            mysession.hold(false);
        }
    }
}
