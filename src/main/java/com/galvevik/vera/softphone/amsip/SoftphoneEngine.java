/*
 * Runs a SIP softphone on Android around one shared AmsipTask stack. It keeps a singly linked list
 * of SoftphoneTerminal registrations, starts and stops the stack by reference count, and sets
 * transport, codec and media options when a terminal first connects. Stack events arrive as
 * Messages on a main-looper Handler: registration events update terminal status and expiry, and
 * call events are routed to the matching terminal, call and session. Messages whose what is -1 run
 * housekeeping instead: network hangover, INVITE wait, Bluetooth button requests, ringback and
 * call quality. Terminals report back through DoOnCallEvent, which links and unlinks them, drives
 * the stack life cycle, refreshes tones and routing, and forwards each event to the app's
 * listener.
 */
package com.galvevik.vera.softphone.amsip;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.galvevik.vera.softphone.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the terminal call listener, so each SoftphoneTerminal it builds reports to this
 * engine first; the engine then forwards every event to the listener given at construction.
 */
public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener {

    private AudioManager fAudioManager = null;
    private Vibrator fVibrator = null;
    /**
     * Static, so every engine instance shares one stack; it is non-null from _initAmSipTask until
     * the final _stopAmSipTask or destroy clears it.
     */
    protected static AmsipTask fAmSipTask = null;
    /**
     * Head of the terminal list, chained through each terminal's fNext; terminals are pushed at
     * the front by the eSession_Create branch of DoOnCallEvent and unlinked by its
     * eSession_Destroy branch.
     */
    private SoftphoneTerminal fTerminalLst = null;
    /**
     * True once amnetworkstart succeeded; reset only when the stack fully stops, so the transport
     * chosen for the first terminal stays in force for later ones.
     */
    private boolean fNetworkstarted = false;
    /**
     * Secure-mode bit mask the transport was started with: bit 0x100 chose TLS, bit 1 chose
     * RTP/SAVP, and any bit in 0xf0 turns stack option 9001 on and changes how incoming calls
     * raise ringing.
     */
    private int fNetworkstartedAsSecure = 0;
    /**
     * Comma-separated codec priority list with whitespace removed; never null or empty after
     * setCustomCodecLst.
     */
    private String fCustomCodecLst;
    private Ringtone fPlayer_ringtone = null;
    private boolean fInVibrate = false;
    /**
     * True while a ringer or call-waiting alert runs; it also holds back the in-call audio mode
     * and volume stream in setVolumeControlToApp and keeps the Bluetooth alert loop going.
     */
    private boolean fInRing;
    /**
     * Set by muteRinger so _tonePlayRinger stays silent until _updateTone finds no ringing
     * session.
     */
    private boolean fRingerMuted = false;
    private Context fContext = null;
    /**
     * Created for each context in setContext; fWifiLocked mirrors whether _WifiLock acquired it,
     * so acquire and release are each issued once per change of state.
     */
    private WifiManager.WifiLock fWifiLock;
    private boolean fWifiLocked;
    private AudioTrack fPlayer_ringback = null;
    /**
     * Country code of the tone held in fRingBackToneData; also handed to phoneToneByCountry as the
     * fallback country.
     */
    private String fLastRingBackTone;
    /**
     * Stream type the ringtone was last set to, or -1 so the next _UpdateRingerStreamType applies
     * a type and restarts playback.
     */
    private int fLastRingStreamType;
    private MediaPlayer fPlayer_busy = null;
    /**
     * PCM ringback samples built by setRingBackTone, with their sample rate and bits per sample in
     * the next two fields, played unchanged by _tonePlayRingBack.
     */
    private byte[] fRingBackToneData;
    private int fRingBackToneDataRate;
    private int fRingBackToneDataBit;
    /**
     * Set while the ringback track plays so housekeeping keeps checking whether remote media has
     * arrived.
     */
    private boolean fNeedRingBack;
    /**
     * Passed to stack option 2004 only when the network starts; setIPMode does not change a
     * running network.
     */
    private int fIPMode = 0;
    private String fAppVersion;
    private String fAppName;
    private ExecutorService fExecutorService = null;
    private BluetoothHeadset fBluetoothHeadset = null;
    private BluetoothA2dp fBluetoothA2dp = null;
    private BluetoothAdapter fBluetoothAdapter = null;
    /**
     * True while a headset or A2DP device is connected, as learned from profile queries or ACL
     * broadcasts.
     */
    private boolean fBluetoothDeviceIsConnected = false;
    /**
     * Set when that connection state changes; housekeeping clears it and reclaims audio routing if
     * a call is active.
     */
    private boolean fBluetoochConnectionChanged = false;
    /**
     * Whether SCO audio is on, as read before starting it or as reported by SCO state broadcasts.
     */
    private boolean fBluetoothScoOn = false;
    /**
     * Whether this engine routed audio to Bluetooth; it selects the ringer stream and is what
     * getInBluetoothStream reports.
     */
    private boolean fBluetoothStartedOn = false;
    /**
     * Guard that makes _CleanBluetoothVariables return at once when the close and routing calls it
     * makes lead back into it.
     */
    private boolean fInBluetoothCleanVar = false;
    /**
     * Set by a vendor AUDIO headset event and cleared on ACL disconnect; it changes how headset
     * audio loss and ring-time routing are handled.
     */
    private boolean fBluetoothIsPlantronics;
    /**
     * Button requests raised by the broadcast receiver; the next housekeeping message carries them
     * out and clears them.
     */
    private boolean fBluetoothNeedAnswer = false;
    private boolean fBluetoothNeedDrop = false;
    private boolean fEnableBluetoothButton = true;
    private ISoftphoneSystemListener fSoftphoneSystemListener;
    private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;
    private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver = null;
    /**
     * elapsedRealtime deadline of the network hangover after a registration failure with no SIP
     * response, 0 when no hangover runs.
     */
    private long fWaitingNetwork;

    /**
     * Handler bound to the main looper and handed to AmsipTask.start; its messages are all
     * processed by fMsgHandler on the main thread.
     */
    private Handler fOnRun;
    /**
     * Short alert track and the handler that releases it after one pattern; a non-null control
     * handler marks an alert in progress and blocks another.
     */
    private AudioTrack fToneAlertAudioTrack;
    private Handler fToneAlertAudioTrackControl;
    /**
     * elapsedRealtime deadline after login by which an INVITE is expected, 0 when not waiting.
     */
    private long fWaitINVITE;
    /**
     * Selects codec attribute 30 instead of 0 and video bitrates 64 instead of 128 when the stack
     * options are applied.
     */
    private boolean fLowBiteRateOnly;
    /**
     * Network types allowed by setConnectivityAuthorized; getCanConnect combines them with the
     * live network state.
     */
    private boolean fNetworkAcceptRoaming;
    private boolean fNetworkAcceptWiFi;
    private boolean fNetworkAcceptGSMData;
    private boolean fSIPContactIPAttachedSecure;


    /**
     * Number of audio codec slots: _EnableCodecList writes slots 0 to 9 on every run and disables
     * the ones it does not fill.
     */
    static final int eAmSipMaxAudioCodec = 10;
    static final int sDebugLevel = 4;
    static final String sCodecsLstDef = "g722,SPEEX,PCMU,PCMA,GSM";//default codec priority
    static final String sCodecsLstSep = ",";
    static final String sConnectIDSignature = "X-ConnectWithID";
    /**
     * Vibrator timing in ms, delay first then alternating on and off: wait 500, buzz 300, pause
     * 300, buzz 300, played once when a call moves to another terminal.
     */
    static final long[] sVibratorNotifPattern = {500, 300, 300, 300};//vibration alerte transfert
    /**
     * Played once as a short double buzz when a call arrives during another: buzz 200, pause 100,
     * buzz 200.
     */
    static final long[] sVibratorNotifSortPattern = {0, 200, 100, 200};
    /**
     * Repeated from index 0 while ringing: start at once, buzz 1400 ms, then pause 3200 ms.
     */
    static final long[] sVibratorRingPattern = {0, 1400, 3200};
    static final int sRegisterExpire = 60;//en s
    static final int sRegisterExpireMax = 120;//en s
    /**
     * Rate requested for the stack's audio and for the alert tone; it goes through
     * AudioCompatibility.getRate before use.
     */
    static final int sInternalAudioRate = 16000;//audio
    /**
     * Ringback is generated as 8000 Hz, 8-bit PCM; _tonePlayRingBack picks ENCODING_PCM_8BIT
     * exactly when the bit depth equals sRingBackToneBit.
     */
    static final int sRingBackToneRate = 8000;//audio
    static final int sRingBackToneBit = 8;//BITS_PER_SAMPLE_8
    static final int sST4KMode = 1;
    /**
     * Alert tone is a 440 Hz sine; the pattern alternates tone and silence in ms, even indices
     * sounding: 300 tone, 100 silence, 300 tone.
     */
    static final double sTonAlertFreq = 440.0;
    static final long[] sTonAlertPattern = {300, 100, 300};
    static final boolean sDefaultEnableBluetoothButton = true;
    /**
     * When true, a login with no valid call and no INVITE within sDelayWaitINVITE stops every
     * terminal's connection.
     */
    static final boolean sDefaultEnableAutoStopOnNoINVITE = true;
    /**
     * Upper bound in seconds of the hangover a running terminal gets after a registration failure
     * with no SIP response, before it is timed out.
     */
    static final int sDelayHangover = 9;//en s
    /**
     * Seconds housekeeping waits after login for an INVITE.
     */
    static final int sDelayWaitINVITE = 4;//en s
    /**
     * Count of _startAmSipStack calls not yet matched by _stopAmSipTask; static like fAmSipTask,
     * so it spans every engine instance.
     */
    private static int fNbAmSipTask = 0;


    /**
     * Receives hardware notifications from the engine, namely speaker mode changes and Bluetooth
     * stream changes.
     */
    public interface ISoftphoneSystemListener {
        void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties pNotif);
    }

    /**
     * Sets defaults before OnCreate needs them: codec list from sCodecsLstDef, the "fr" ringback
     * tone, all networks allowed, then the context, whose audio manager, Wi-Fi lock and broadcast
     * receiver must exist before OnCreate opens Bluetooth and builds the handler.
     */
    public SoftphoneEngine(String AppName, String AppVersion, Context pContext, SoftphoneTerminal.ISoftphoneCallListener pSoftphoneCallListener, ISoftphoneSystemListener pSoftphoneSystemListener) {
        super();
        fAppName = AppName;
        fAppVersion = AppVersion;
        fSoftphoneSystemListener = pSoftphoneSystemListener;

        fLowBiteRateOnly = false;
        fEnableBluetoothButton = sDefaultEnableBluetoothButton;
        setCustomCodecLst("");
        setRingBackTone("fr");
        setContext(pContext);
        // With no terminal linked yet, this only stores the three flags.
        setConnectivityAuthorized(true, true, true);
        OnCreate(pSoftphoneCallListener);
    }



    /**
     * Returns a deadline pDelay seconds ahead on the elapsedRealtime clock, which keeps counting
     * in deep sleep; at 100000 ms, _TimerStart(4) gives 104000.
     */
    private long _TimerStart(int pDelay) {
        return SystemClock.elapsedRealtime() + (pDelay * 1000);
    }

    /**
     * True once the clock has reached the deadline; callers treat 0 as no timer and test for it
     * before calling.
     */
    private boolean _TimerEnd(long pTimerStart) {
        return (pTimerStart <= SystemClock.elapsedRealtime());
    }

    /**
     * Acquires or releases fWifiLock only when pLock differs from fWifiLocked, so repeated calls
     * never stack acquires; with pFreeIfNotLock the lock object is dropped once unlocked, and only
     * setContext builds a new one.
     */
    private void _WifiLock(boolean pLock, boolean pFreeIfNotLock) {


        if (fWifiLock != null) {

            try {
                if (pLock != fWifiLocked) {

                    fWifiLocked = pLock;

                    if (fWifiLocked) {
                        fWifiLock.acquire();
                    } else {
                        if (fWifiLock.isHeld())
                            fWifiLock.release();
                    }

                }
                // The object is dropped only when unlocked, so a held lock stays reachable for its
                // later release.
                if ((!fWifiLocked) && (pFreeIfNotLock)) {
                    fWifiLock = null;
                }
            } catch (Exception e1) {
                Log.w("WifiLock", "Cannot Lock/Unlock Wifi");

                if (pFreeIfNotLock) {
                    fWifiLock = null;
                }
            }


        }
    }

    /**
     * Rebinds the engine to a context; passing the current one does nothing. The receiver moves
     * off the old context, services and the Wi-Fi lock are fetched anew, and a null context leaves
     * them null with no receiver registered.
     */
    public final void setContext(Context pContext) {

        if (pContext != fContext) {
            if ((fContext != null) && (fSoftphoneEngineBluetoothReceiver != null)) {
                fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
                fSoftphoneEngineBluetoothReceiver = null;
            }

            fContext = pContext;

            if (fContext != null) {
                fAudioManager = (AudioManager) fContext.getSystemService(Context.AUDIO_SERVICE);
            } else {
                fAudioManager = null;
            }

            if (fContext != null) {
                fVibrator = (Vibrator) fContext.getSystemService(Context.VIBRATOR_SERVICE);
            } else {
                fVibrator = null;
            }
            // The old context's lock is released before being replaced so acquire and release stay
            // paired.
            if (fWifiLock != null) {
                _WifiLock(false, true);
            } else {
                fWifiLocked = false;
            }
            fWifiLock = null;
            if (fContext != null) {
                // lock to be sure not to go to sleep
                try {
                    WifiManager lWifiManager = (WifiManager) fContext.getSystemService(Context.WIFI_SERVICE);
                    // A full-mode lock tagged with the app name; it is acquired later by
                    // _WifiLock, when a session is created or logs in.
                    fWifiLock = lWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, fAppName + "WifiLock");
                } catch (Exception e) {
                    Log.w("WifiLock", "Cannot Aquire WifiManager for Lock");
                }
            }
            AudioCompatibility.configureAudioManagerMode(fContext);
            AudioCompatibility.configureAudioManagerStreamType();
            if (fContext != null) {

                // Headset plug and headset audio state are always listened for; adapter, ACL,
                // headset connection, vendor-specific events and SCO state are added on API 11 and
                // later.
                fSoftphoneEngineBluetoothReceiver = new SoftphoneEngineBluetoothReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
                if (Build.VERSION.SDK_INT >= 11) {
                    // Vendor-specific headset events are delivered only to receivers that add the
                    // vendor's company-id category.
                    intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + '.' + BluetoothAssignedNumbers.PLANTRONICS);
                    intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
                    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                }
                intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                // High priority places this receiver ahead of lower-priority receivers for ordered
                // broadcasts.
                intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                fContext.registerReceiver(fSoftphoneEngineBluetoothReceiver, intentFilter);
            }
        }
    }

    /**
     * Null or empty restores sCodecsLstDef; whitespace is then removed, so " g722 , PCMU" becomes
     * "g722,PCMU".
     */
    public void setCustomCodecLst(String pCustomCodecLst) {
        if ((pCustomCodecLst != null) && (pCustomCodecLst.length() != 0)) {
            fCustomCodecLst = pCustomCodecLst;
        } else {
            fCustomCodecLst = sCodecsLstDef;
        }

        fCustomCodecLst = fCustomCodecLst.replaceAll("\\s+", "");
    }

    public String getCustomCodecLst() {
        return fCustomCodecLst;
    }

    /**
     * Regenerates the ringback samples only when the country differs, ignoring case, from the
     * current one; the previous country, or "fr" on first use, goes to phoneToneByCountry as its
     * fallback.
     */
    public void setRingBackTone(String pCountry) {
        if ((fLastRingBackTone == null) || (!fLastRingBackTone.equalsIgnoreCase(pCountry))) {

            if ((fLastRingBackTone == null) || (fLastRingBackTone.length() == 0))
                fLastRingBackTone = "fr";

            fRingBackToneDataRate = sRingBackToneRate;
            fRingBackToneDataBit = sRingBackToneBit;
            fRingBackToneData = SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(pCountry, fLastRingBackTone), fRingBackToneDataRate, fRingBackToneDataBit, 0.7F);
            fLastRingBackTone = pCountry;
        }
    }

    /**
     * Stores which networks may be used and, unless a network hangover runs, stops every
     * terminal's connection at once when the current network is not allowed. Example: clearing
     * pRoaming while on mobile data and roaming makes getCanConnect false and stops them all.
     */
    public void setConnectivityAuthorized(boolean pWiFi, boolean pGSMData, boolean pRoaming) {

        fNetworkAcceptRoaming = pRoaming;
        fNetworkAcceptWiFi = pWiFi;
        fNetworkAcceptGSMData = pGSMData;

        if ((fWaitingNetwork == 0) && (!getCanConnect())) {
            SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;
            // Each terminal gets stopCnx(false, true), the same call DoOnCallEvent makes when a
            // terminal's network cannot start.
            while (lSoftphoneTerminal != null) {
                lSoftphoneTerminal.stopCnx(false, true);
                lSoftphoneTerminal = lSoftphoneTerminal.fNext;
            }
        }

    }

    public void setSIPContactIPAttachedSecure(boolean pSIPContactIPAttachedSecure) {

        fSIPContactIPAttachedSecure = pSIPContactIPAttachedSecure;
    }


    public boolean getSIPContactIPAttachedSecure() {

        return fSIPContactIPAttachedSecure;
    }

    /**
     * Tears down in order: speaker and Bluetooth routing released while the audio manager still
     * exists, receiver unregistered, then OnDestroy frees terminals and the stack, and last the
     * shared static task reference is cleared.
     */
    public void destroy() {

        setSpeakerEnabled(false);
        setVolumeControlToApp(false);

        if (fContext != null && fSoftphoneEngineBluetoothReceiver != null) {
            fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
        }

        fContext = null;

        fSoftphoneSystemListener = null;

        OnDestroy();

        fAmSipTask = null;
    }

    /**
     * Turning the button off also discards any answer or drop request not yet carried out.
     */
    public void setEnableBluetoothButton(boolean pEnable) {
        fEnableBluetoothButton = pEnable;
        if (pEnable == false) {
            fBluetoothNeedDrop = false;
            fBluetoothNeedAnswer = false;
        }
    }

    public boolean getEnableBluetoothButton() {
        return fEnableBluetoothButton;
    }

    /**
     * Fetches the stack singleton lazily without starting it; aminit only runs in
     * _startAmSipStack.
     */
    private void _initAmSipTask() {

        if (fAmSipTask == null) {
            fAmSipTask = AmsipTask.getAmsipTask();

            fWaitINVITE = 0;
        }
    }

    /**
     * Counts a start; only the start that brings the count to 1 runs the one-time setup: a short
     * outgoing wake lock, aminit at sDebugLevel and audio registration. Later terminals only raise
     * the count.
     */
    private void _startAmSipStack() {
        fNbAmSipTask++;
        if (fAmSipTask == null) {
            _initAmSipTask();
        }

        if ((fAmSipTask != null) && (fNbAmSipTask == 1)) {

            AmsipWakeLock.acquireOutgoingWakeLock(5000);

            fAmSipTask.aminit(sDebugLevel);

            fAmSipTask.registeraudio();

            fWaitINVITE = 0;
        }
    }

    /**
     * Lowers the start count and fully stops the stack at zero: stop, amquit, network flag reset
     * and task reference cleared, so the next start runs aminit and amnetworkstart again.
     * pWithoutCheck forces the count to 1 first so this call always reaches zero; with no task the
     * count is reset to 0.
     */
    private void _stopAmSipTask(boolean pWithoutCheck) {

        if (fAmSipTask != null) {
            if (pWithoutCheck) {
                fNbAmSipTask = 1;
            }
            fNbAmSipTask--;
            if (fNbAmSipTask == 0) {
                fAmSipTask.stop();

                fAmSipTask.amquit();
                fNetworkstarted = false;
                fAmSipTask = null;

                // Audio leaves the speaker and the wake lock is freed together with the stack.
                setSpeakerEnabled(false);
                AmsipWakeLock.configureAmsipWakeLock(null);// free wakelock
            }
        } else {
            fNbAmSipTask = 0;
        }
    }

    /**
     * Cancels any pending INVITE wait, then releases one stack start.
     */
    private final void _ResetAmSip() {

        fWaitINVITE = 0;//stop wait INVITE
        _stopAmSipTask(false);
    }

    /**
     * Walks the terminal list for pID; with pCreateNew a missing terminal is constructed but not
     * linked, as only the eSession_Create branch of DoOnCallEvent links terminals.
     */
    private final SoftphoneTerminal findSoftphoneTerminalByID(int pID, boolean pCreateNew) {
        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;

        while ((lNoaSipSysnc != null) && (lNoaSipSysnc.getID() != pID)) {
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        if (lNoaSipSysnc == null && pCreateNew) {
            lNoaSipSysnc = new SoftphoneTerminal(this);
        }
        return (lNoaSipSysnc);
    }

    /**
     * Matches the registration id that stack registration events carry; null when no terminal has
     * it.
     */
    private final SoftphoneTerminal findSoftphoneTerminalByRegisterID(int pRegID) {
        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
        while ((lNoaSipSysnc != null) && (lNoaSipSysnc.getRegisterID() != pRegID)) {
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        return (lNoaSipSysnc);
    }

    /**
     * Matches the user part of an incoming request against login.community, ignoring case; for
     * login 1001 and community acme, "1001.ACME" matches.
     */
    private final SoftphoneTerminal findSoftphoneTerminalbyUserName(String pFromUserName) {
        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
        while ((lNoaSipSysnc != null) && (!(lNoaSipSysnc.getLogin() + "." + lNoaSipSysnc.getCommunity()).equalsIgnoreCase(pFromUserName))) {
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        return (lNoaSipSysnc);
    }

    /**
     * Returns the first call with this id in list order, or null.
     */
    private final AmSipCall findCallByID(int pID) {
        AmSipCall lAmSipCall = null;
        SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;
        while (lSoftphoneTerminal != null) {
            lAmSipCall = lSoftphoneTerminal.findCallByCallID(pID);
            if (lAmSipCall != null) {
                break;
            }
            lSoftphoneTerminal = lSoftphoneTerminal.fNext;
        }
        return lAmSipCall;
    }

    /**
     * Looks up a session by dialog id across terminals, first match in list order; the public
     * session methods pass their session id here.
     */
    private final AmSipCall.AmSipSession findSessionByID(int pID) {
        AmSipCall.AmSipSession lAmSipSession = null;
        SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;
        while (lSoftphoneTerminal != null) {
            lAmSipSession = lSoftphoneTerminal.findSessionByDID(pID);
            if (lAmSipSession != null) {
                break;
            }
            lSoftphoneTerminal = lSoftphoneTerminal.fNext;
        }
        return lAmSipSession;
    }

    /**
     * Same search keyed by call id; onAmsipCallEvent uses it to find the terminal owning an
     * existing call.
     */
    private final AmSipCall.AmSipSession findSessionByCID(int pID) {
        AmSipCall.AmSipSession lAmSipSession = null;
        SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;
        while (lSoftphoneTerminal != null) {
            lAmSipSession = lSoftphoneTerminal.findSessionByCID(pID);
            if (lAmSipSession != null) {
                break;
            }
            lSoftphoneTerminal = lSoftphoneTerminal.fNext;
        }
        return lAmSipSession;
    }

    //pAmSipOpus : true if Opus is enable and exiting : always for the first codec !!!!!
    private final void _EnableCodecList(boolean pAmSipOpus) {
        // Writes the codec table into slots 0 to 9: OPUS first when pAmSipOpus is set, then the
        // custom list in order, skipping unknown names and a second OPUS. The default list puts
        // G722, SPEEX, PCMU, PCMA and GSM in slots 0 to 4 and disables slots 5 to 9. A list giving
        // no codec, or only OPUS, is replaced by the default and the table rebuilt.
        String lCodecs;
        String lCodec;
        int i = 0;
        boolean lAmSipOpus = pAmSipOpus;
        boolean lAmSippcm = false;
        if (fAmSipTask != null) {
            if (lAmSipOpus) {
                // Slot 0 is taken by OPUS; lAmSipOpus then stops the list from adding it again.
                fAmSipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 0, 1);
                i++;
            }

            lCodecs = getCustomCodecLst();
            if ((lCodecs == null) || (lCodecs.length() == 0))
                lCodecs = sCodecsLstDef;
            if (lCodecs.length() > 0) {
                String[] lCodecsLst = lCodecs.split(sCodecsLstSep, 0);

                // The loop stops once ten slots are used, even if names remain.
                for (int j = 0; j < lCodecsLst.length && i < eAmSipMaxAudioCodec; j++) {
                    lCodec = lCodecsLst[j];
                    if (lCodec.length() == 0) {
                        continue;
                    }

                    if (lCodec.equalsIgnoreCase("opus")) {
                        if (!lAmSipOpus) {
                            lAmSipOpus = true;
                            fAmSipTask.amcodecinfomodify(i, 1, "OPUS/48000", 65, 0, 1);
                            i++;
                        }
                    } else if (lCodec.equalsIgnoreCase("g722")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "G722/8000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("PCMA") || lCodec.equalsIgnoreCase("g711a")) {

                        lAmSippcm = true;
                        fAmSipTask.amcodecinfomodify(i, 1, "PCMA/8000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("PCMU") || lCodec.equalsIgnoreCase("g711u")) {

                        lAmSippcm = true;
                        fAmSipTask.amcodecinfomodify(i, 1, "PCMU/8000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("iLBC")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "iLBC/8000", 30, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("G729")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "G729/8000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("amr-wb") || lCodec.equalsIgnoreCase("amrwb")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "AMR-WB/16000", 16, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("SPEEX")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "SPEEX/16000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("g729d")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "G729D/8000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("g729e")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "G729E/8000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("g7291")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "G7291/16000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("g723")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "G723/8000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("g7221")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "G7221/16000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("ISAC")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "ISAC/16000", 0, 0, 0);
                        i++;
                    } else if (lCodec.equalsIgnoreCase("GSM")) {

                        fAmSipTask.amcodecinfomodify(i, 1, "GSM/8000", 0, 0, 0);
                        i++;
                    }
                }
            }
            // A list with nothing usable, such as "foo", or only OPUS, overwrites the stored
            // custom list with the default and rebuilds the table with the same pAmSipOpus; if the
            // list already was the default, the method carries on with what it has.
            if ((i == 0) || ((i == 1) && (lAmSipOpus))) {
                setCustomCodecLst(sCodecsLstDef);
                //get the default if the custom one is not good enough
                if (!(getCustomCodecLst().equalsIgnoreCase(lCodecs))) {
                    _EnableCodecList(pAmSipOpus);
                    return;
                }
            }
            // When no G.711 variant was listed and i is at most 7, PCMA and PCMU are appended.
            // Example "g729": G729 in slot 0, PCMA in 1, PCMU in 2, slots 3 to 9 disabled.
            if ((i + 2 < eAmSipMaxAudioCodec) && (!lAmSippcm)) {
                fAmSipTask.amcodecinfomodify(i, 1, "PCMA/8000", 0, 0, 0);
                i++;
                fAmSipTask.amcodecinfomodify(i, 1, "PCMU/8000", 0, 0, 0);
                i++;
            }
            // Each remaining slot is disabled so codecs written by an earlier run do not linger.
            for (; i < eAmSipMaxAudioCodec; i++) {
                fAmSipTask.amcodecinfomodify(i, 0, "", 0, 0, 0);
            }

            if (fLowBiteRateOnly) {
                fAmSipTask.amcodecattrmodify(0, 30);
            } else {
                fAmSipTask.amcodecattrmodify(0, 0);
            }
        }
    }

    /**
     * Starts the stack transport once and applies SIP and media options; returns true only if the
     * network runs with exactly pSecureMode. A later terminal asking for another mode gets false,
     * since a running transport is not restarted here.
     */
    private final boolean _InitAmSipNetwork(int pSecureMode) {
        boolean lResult = false;

        // Turning the speaker on then off makes the earpiece branch of setSpeakerEnabled run
        // whatever the starting state, so audio starts on the earpiece.
        setSpeakerEnabled(true);
        setSpeakerEnabled(false);
        if (fAmSipTask != null) {


            if (!fNetworkstarted) {
                String lIPProtocol;

                // Bit 0x100 of the secure mode selects TLS, otherwise TCP; the choice holds until
                // the stack stops.
                lIPProtocol = (pSecureMode & 0x100) != 0 ? "TLS" : "TCP";

                fNetworkstarted = (fAmSipTask.amnetworkstart(lIPProtocol, 0) >= 0);
                fNetworkstartedAsSecure = pSecureMode;
            }


            if (fNetworkstarted && fNetworkstartedAsSecure == pSecureMode) {
                lResult = true;
                // App name and version have spaces replaced by underscores: "My App" and "2.1 b"
                // become My_App and 2.1_b in the agent string, followed by the stack version and
                // "/mobile-a".
                fAmSipTask.amoptionsetuseragent("VoicePad-" + fAppName.replace(' ', '_') + "_" + fAppVersion.replace(' ', '_') + "/" + fAmSipTask.amoptiongetversion() + "/mobile-a");

                // Codecs are set here without OPUS; DoOnCallEvent runs _EnableCodecList again with
                // the terminal's advanced-codec flag right after.
                _EnableCodecList(false);

                fAmSipTask.amoptionenableechocanceller(0, 0, 0);
                fAmSipTask.amoptionsetvolumegain(0.95f, 0.95f);
                fAmSipTask.amoptionsetaudiooptioninteger(5000, AudioCompatibility.getRate(sInternalAudioRate));
                fAmSipTask.amoptionenablewebrtcapm(1, 1, 1, 3, 0, 3, 0, 1, 15, 9, 1);
                fAmSipTask.amoptionsetoptioninteger(1025, 0);//disable keep alive with stun server
                fAmSipTask.amoptionsetoptioninteger(1031, 0);//rport heuristic (RFC 3581)
                fAmSipTask.amoptionsetoptioninteger(2006, 1);//enable IPV6 cx
                fAmSipTask.amoptionsetoptioninteger(1002, 1);//notify the other side (while refreshing) using reINVITE if our public IP changes
                fAmSipTask.amoptionsetoptioninteger(2004, fIPMode); // use IP helper API to get the local address of preferred OS route (SIF)
                fAmSipTask.amoptionsetoptioninteger(5001, (-60));
                fAmSipTask.amoptionsetoptioninteger(1005, 0);//0=webrtc
                fAmSipTask.amoptionsetoptioninteger(1003, 1);//attempt to use gruu for ims
                fAmSipTask.amoptionsetoptioninteger(1006, 0);
                fAmSipTask.amoptionsetoptioninteger(5021, sST4KMode);//enable 4k video mode


                // Bit 1 asks for the RTP/SAVP media profile, otherwise RTP/AVP.
                if ((pSecureMode & 1) != 0) {
                    fAmSipTask.amoptionsetoptionstring(1014, "RTP/SAVP");
                } else {
                    fAmSipTask.amoptionsetoptionstring(1014, "RTP/AVP");
                }
                fAmSipTask.amoptionsetdnscapabilities(2);//for RFC3263, ipv4 first
                fAmSipTask.amoptionsetsupportedextensions("100rel, replaces");
                fAmSipTask.amoptionenablesessiontimers(0);
                fAmSipTask.amoptionsetinitialaudioport(0);
                fAmSipTask.amoptionselectinsoundcard(0);
                fAmSipTask.amoptionselectoutsoundcard(0);
                fAmSipTask.amoptionsetallowedmethods("INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE");// message must be last for backward compatibility!
                fAmSipTask.amoptionsetaudiodscp(46);// Expedited Forwarding!
                // Any bit in 0xf0 turns option 9001 on; the same test re-applies it when the last
                // active call ends.
                if ((pSecureMode & 0xf0) != 0) {
                    fAmSipTask.amoptionsetoptioninteger(9001, 1);
                } else {
                    fAmSipTask.amoptionsetoptioninteger(9001, 0);//false
                }

                fAmSipTask.amoptionsetoptioninteger(1035, 0);//SRTP : go ahed mode

                if (fLowBiteRateOnly) {
                    fAmSipTask.amvideocodecattrmodify(64, 64);
                } else {
                    fAmSipTask.amvideocodecattrmodify(128, 128);

                }

            }


            // The stack's event loop starts only after every option is set, with fOnRun as its
            // handler.
            if (lResult) {
                fAmSipTask.start(fOnRun);
            }

        }
        return (lResult);
    }


    /**
     * Handles a registration event for the terminal owning pRegisterID: what 0 is success, 1
     * failure; negative codes and unknown terminals are ignored. Returns 0 in every case.
     */
    private final int onAmsipRegistrationEvent(Message msg, int pRegisterID) {
        if (msg.what < 0) {
            return 0;
        }
        SoftphoneTerminal lNoaSipSysnc = findSoftphoneTerminalByRegisterID(pRegisterID);
        if (lNoaSipSysnc == null) {
            return 0;
        }

        long lAmSipEvent = 0;
        // The stack's event handle travels as a Long in msg.obj; 0 when absent.
        if (msg.obj != null) {
            lAmSipEvent = (Long) msg.obj;
        }
        String lAmsipError = fAmSipTask.ameventgetreason(lAmSipEvent);
        int lStatusCode = fAmSipTask.ameventgetstatuscode(lAmSipEvent);
        int lExpire;

        switch (msg.what) {
            case 0://registration success
                lNoaSipSysnc.registerSuccessReceived();

                fAmSipTask.ameventgetresponseheader(lAmSipEvent, "expires", 0);
                String lExpires = null;
                int lCurExp = -1;
                String lContact;
                int i = 0;
                //keep the smallest expires given in the contact headers
                do {
                    // Contact headers are read by index until the stack returns null, and the part
                    // after '>' is scanned for expires=. Example:
                    // "<sip:1001@host>;expires=300;q=1" gives 300; among several contacts the
                    // smallest non-negative value wins.
                    lContact = fAmSipTask.ameventgetresponseheader(lAmSipEvent, "contact", i);
                    i++;
                    if ((lContact != null) && (lContact.length() > 0)) {
                        String lContactURI = lContact.substring(Math.max(lContact.indexOf('<'), 0));

                        if ((lContactURI != null) && (lContactURI.length() != 0)) {
                            lContact = lContact.substring(Math.max(lContact.indexOf('>'), 0));
                            if (lContact.indexOf("expires=") != -1) {

                                lContact = lContact.substring(lContact.indexOf("expires=") + 8);

                                if (lContact.indexOf(";") != -1) {
                                    lContact = lContact.substring(0, lContact.indexOf(";"));
                                }
                                try {
                                    int lTempExp = Integer.parseInt(lContact);
                                    if (lTempExp >= 0 && (lTempExp < lCurExp || lCurExp == -1)) {
                                        lExpires = lContact;
                                        lCurExp = lTempExp;
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                // An empty, non-null value keeps the loop going to the next
                                // contact when this one has no expires.
                                lContact = "";
                            }

                        }
                    }
                } while (lContact != null);

                // Without a contact expires, the expires header of the original request is used.
                if ((lExpires == null) || (lExpires.length() == 0)) {
                    lExpires = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "expires", 0);
                }
                if ((lExpires != null) && (lExpires.length() > 0)) {
                    try {
                        lExpire = Integer.parseInt(lExpires);
                        // A positive expiry refreshes the interval and marks the terminal running
                        // unless it is stopped; zero or less marks it stopped.
                        if (lExpire > 0) {
                            lNoaSipSysnc.setExpireInterval(lExpire);
                            if (lNoaSipSysnc.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                                lNoaSipSysnc.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Run);
                            }
                        } else {
                            lNoaSipSysnc.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Stop);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // With no expiry anywhere, the current interval is applied again.
                    lNoaSipSysnc.setExpireInterval(lNoaSipSysnc.getExpireInterval());
                    if (lNoaSipSysnc.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                        lNoaSipSysnc.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Run);
                    }
                }

                break;
            case 1://registration failure
                // A failure without a reason phrase is reported as "Timeout".
                if (lAmsipError == null) {
                    lAmsipError = "Timeout";
                }

                if (lStatusCode != 0) {
                    switch (lStatusCode) {
                        // Status codes map to terminal errors: 408 server not found unless
                        // stopped, 403 refused, 404 login failure, 401 login failure only once
                        // incLoginFail returns false, any other code a misc error.
                        case 408:
                            if (lNoaSipSysnc.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                                lNoaSipSysnc.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_ServerNotFound, lStatusCode, lAmsipError);
                            }

                            break;
                        case 423:
                            // A value such as "min-expires: 3600" has its 13-character prefix cut,
                            // leaving 3600, which becomes the new interval; no error is set.
                            String lInterval = fAmSipTask.ameventgetresponseheader(lAmSipEvent, "min-expires", 0);
                            if (lInterval != null && lInterval.length() > 0) {
                                int lNewExpire = -1;
                                if (lInterval.length() > "min-expires: ".length()) {
                                    lInterval = lInterval.substring("min-expires: ".length());
                                }
                                try {
                                    lNewExpire = Integer.parseInt(lInterval);
                                } catch (Exception e) {
                                }
                                if (lNewExpire > 0) {
                                    lNoaSipSysnc.setExpireInterval(lNewExpire);
                                }
                            }
                            break;
                        case 403:
                            lNoaSipSysnc.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_Refused, lStatusCode, lAmsipError);
                            break;
                        case 404:
                            lNoaSipSysnc.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_LoginFail, lStatusCode, lAmsipError);
                            break;
                        case 401:
                            if (!lNoaSipSysnc.incLoginFail()) {
                                lNoaSipSysnc.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_LoginFail, lStatusCode, lAmsipError);
                            }
                            break;
                        default:
                            lNoaSipSysnc.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_Misc, lStatusCode, lAmsipError);
                            break;

                    }
                } else {
                    // No status code means no SIP response. A running terminal gets a hangover
                    // capped by sDelayHangover and by its remaining registration time (45 s left
                    // gives 9, 5 s gives 5); housekeeping then re-establishes or times it out.
                    // Otherwise the timeout error is set at once.
                    if (lNoaSipSysnc.getConnexionStatus() == SoftphoneTerminal.sCnxStatus.eStatus_Run) {
                        lExpire = lNoaSipSysnc.RegisterExpireInS();
                        if (lExpire > 0) {
                            if (lExpire > sDelayHangover) {
                                fWaitingNetwork = _TimerStart(sDelayHangover);
                            } else {
                                fWaitingNetwork = _TimerStart(lExpire);
                            }
                        } else {
                            fWaitingNetwork = 0;
                        }
                    } else {
                        fWaitingNetwork = 0;
                    }
                    if (fWaitingNetwork == 0) {
                        lNoaSipSysnc.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_TimeOut, lStatusCode, lAmsipError);
                    }

                }
                break;
            default:
                break;
        }
        return 0;
    }


    /**
     * Routes a call event to its session: the owning terminal comes from an existing session with
     * the same call id, else from the request user name. Returns -1 when there is no event, no
     * terminal or an exception, 0 otherwise.
     */
    private final int onAmsipCallEvent(Message msg) {
        try {
            long lAmSipEvent = 0;
            if ((msg.what >= 0) && (msg.obj != null)) {
                lAmSipEvent = (Long) msg.obj;
            }
            if (lAmSipEvent == 0) {
                return -1;
            }
            int lTID = fAmSipTask.ameventgettid(lAmSipEvent);
            int lCID = fAmSipTask.ameventgetcid(lAmSipEvent);
            int lDID = fAmSipTask.ameventgetdid(lAmSipEvent);
            int lStatusCode = fAmSipTask.ameventgetstatuscode(lAmSipEvent);
            String lAmsipError;
            String lCallLineID;

            // CallLineID is read from the request, then the response; the first 12 characters, the
            // length of "CallLineID: ", are dropped to keep only the value.
            lCallLineID = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "CallLineID", 0);
            if ((lCallLineID == null) || (lCallLineID.length() == 0)) {
                lCallLineID = fAmSipTask.ameventgetresponseheader(lAmSipEvent, "CallLineID", 0);
            }
            if ((lCallLineID != null) && (lCallLineID.length() > 11)) {
                lCallLineID = lCallLineID.substring(12);
            }


            AmSipCall.AmSipSession lAmSipSession;
            SoftphoneTerminal lSoftphoneTerminal;

            lAmSipSession = findSessionByCID(lCID);// get previous session
            lSoftphoneTerminal = null;

            if (lAmSipSession != null) {
                lSoftphoneTerminal = lAmSipSession.getAmSipCall().getTerminalOwner();
            }

            if (lSoftphoneTerminal == null) {
                String lTo = fAmSipTask.ameventgetrequestusername(lAmSipEvent);

                if (lTo != null) {
                    lSoftphoneTerminal = findSoftphoneTerminalbyUserName(lTo);
                }
            }

            if (lSoftphoneTerminal != null) {

                // The session is looked up without creating one, so only what 2 opens a new call.
                lAmSipSession = lSoftphoneTerminal.getSession(lDID, lTID, lCID, false, lCallLineID);

                if (lAmSipSession == null) {
                    if (msg.what == 2) {//new incoming call
                        AmSipCall lCall;

                        // A new incoming call and its session; when no session can be made the
                        // INVITE is refused with 480.
                        lCall = lSoftphoneTerminal.newAmSipCall(lCID, lDID, lTID, false, false, "", lCallLineID);
                        lAmSipSession = lCall.getSessionByDID(lDID, lTID, lCID, true, lCallLineID);

                        if (lAmSipSession == null) {
                            fAmSipTask.amsessionanswer(lTID, lDID, 480, 0);
                            return 0;
                        }
                        // The session waits for the user; the raw From and service-info headers
                        // are stored on it.
                        lAmSipSession.setWaitAnswer(true);
                        lAmSipSession.setPeerNameRaw(fAmSipTask.ameventgetrequestheader(lAmSipEvent, "from", 0));
                        lAmSipSession.setServiceInfoRaw(fAmSipTask.ameventgetrequestheader(lAmSipEvent, "service-info", 0));

                        // An answer-mode header equal to "auto" sends 180 and answers through
                        // NeedAnswer with no ringing.
                        String lAutoAnswer = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "answer-mode", 0);
                        if ((lAutoAnswer != null) && (lAutoAnswer.length() != 0) && (lAutoAnswer.equals("auto"))) {

                            fAmSipTask.amsessionanswer(lTID, lDID, 180, 0);
                            lAmSipSession.NeedAnswer();

                        } else {

                            if (getGSMInComm() != sGSMCommStatus.eGSMIdle) {
                                fAmSipTask.amsessionanswer(lTID, lDID, 486, 0);
                            } else {
                                // Otherwise 180 is sent; the session raises eSession_Ringing, and
                                // so the ringer, only when no 0xf0 bit is set in the running
                                // secure mode.
                                fAmSipTask.amsessionanswer(lTID, lDID, 180, 0);
                                if ((fNetworkstartedAsSecure & 240) == 0) {
                                    lAmSipSession.setSessionEvent(AmSipCall.sSessionEvent.eSession_Ringing);
                                }
                            }
                        }
                    }
                } else {
                    // A dialog id that arrives after the session was made is stored once,
                    // replacing 0.
                    if ((lDID > 0) && (lAmSipSession.getDID() == 0)) {
                        lAmSipSession.setDID(lDID);
                    }

                    if ((lCallLineID != null) && (lCallLineID.length() != 0)) {
                        lAmSipSession.setCallLineID(lCallLineID);
                    }



                    switch (msg.what) {
                        // Codes 5 and 6 store the To header as the peer; code 6 also raises
                        // eSession_Alerting and, with status 180, reads each alert-info header for
                        // a country tone.
                        case 5:
                        case 6:

                            lAmSipSession.setPeerNameRaw(fAmSipTask.ameventgetrequestheader(lAmSipEvent, "to", 0));
                            if (msg.what == 6) {
                                if (lStatusCode == 180) {

                                    String lRingInfo = fAmSipTask.ameventgetresponseheader(lAmSipEvent, "alert-info", 0);
                                    int lRingIndex = 0;
                                    while (lRingInfo != null && lRingInfo.length() != 0) {
                                        if (lRingInfo.contains("<urn:alert:locale:country:")) {
                                            // Keeps the text between the last ':' and '>'; only a
                                            // two-character result switches the ringback, so
                                            // "<urn:alert:locale:country:de>" gives "de".
                                            lRingInfo = lRingInfo.substring(lRingInfo.lastIndexOf(':') + 1, lRingInfo.indexOf('>'));
                                            if (lRingInfo.length() == 2) {
                                                setRingBackTone(lRingInfo);
                                            }

                                        }
                                        lRingIndex++;
                                        lRingInfo = fAmSipTask.ameventgetresponseheader(lAmSipEvent, "alert-info", lRingIndex);
                                    }
                                }

                                lAmSipSession.setSessionEvent(AmSipCall.sSessionEvent.eSession_Alerting);
                            }
                            break;
                        // Code 7 calls RequestFailure(true), then reports the call answered and
                        // ready for speech.
                        case 7:
                            lAmSipSession.RequestFailure(true);
                            lAmSipSession.doOnCallAnswered();
                            lAmSipSession.setIsReadyToSpeech(true);

                            break;
                        // Code 16 calls RequestFailure(true) and frees the session on a BYE; for
                        // an UPDATE on a session still waiting for answer with a 0xf0 bit set, it
                        // raises eSession_Ringing.
                        case 16:
                            lAmSipSession.RequestFailure(true);
                            String lMethod = fAmSipTask.ameventgetmethod(lAmSipEvent);
                            if (lMethod.equalsIgnoreCase("BYE")) {
                                lAmSipSession.Free();
                            } else if (!(lMethod.equalsIgnoreCase("REFER") && lStatusCode == 202)
                                    && lMethod.equalsIgnoreCase("UPDATE") && lAmSipSession.getWaitAnswer()
                                    && (fNetworkstartedAsSecure & 0xf0) != 0) {
                                lAmSipSession.setSessionEvent(AmSipCall.sSessionEvent.eSession_Ringing);
                            }
                            break;
                        // Codes 21 and 22 free the session.
                        case 21:
                        case 22:
                            lAmSipSession.Free();
                            break;
                        // Codes 14 and 37 carry in-dialog requests: a Refer-To, or compact r,
                        // starts a transfer; otherwise an Event, or compact o, header of hold,
                        // talk or reinvite changes hold state.
                        case 14:
                        case 37:

                            String lReferTo = null;
                            String lHandledNotify = null;

                            lAmsipError = fAmSipTask.ameventgetreason(lAmSipEvent);
                            if ((lAmsipError == null) || (lAmsipError.equals("Refer"))) {
                                lReferTo = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "refer-to", 0);
                                if ((lReferTo == null) || (lReferTo.length() == 0)) {
                                    lReferTo = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "r", 0);
                                }

                                if ((lReferTo != null) && (lReferTo.length() != 0)) {

                                    String lConnectToSipId;

                                    // The optional X-ConnectWithID header names the terminal login
                                    // the transfer targets; its name prefix plus ": " is cut the
                                    // same way as for CallLineID.
                                    lConnectToSipId = fAmSipTask.ameventgetrequestheader(lAmSipEvent, sConnectIDSignature, 0);//SID Refer
                                    if (lConnectToSipId != null && lConnectToSipId.length() > sConnectIDSignature.length() + 2) {
                                        lConnectToSipId = lConnectToSipId.substring(sConnectIDSignature.length() + 2);
                                    }

                                    boolean lSubscription = false;
                                    String lReferredBy;

                                    // Referred-By, or compact b, is folded into the Refer-To URI
                                    // as a URI header; the URI is taken out of its angle brackets
                                    // first and wrapped again afterwards.
                                    lReferredBy = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "referred-by", 0);
                                    if ((lReferredBy == null) || (lReferredBy.length() == 0)) {
                                        lReferredBy = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "b", 0);
                                        lSubscription = true;
                                    }
                                    if ((lReferredBy != null) && (lReferredBy.length() != 0)) {
                                        String lCorrectReferredBy;

                                        if (lReferTo.indexOf('<') != -1) {
                                            lReferTo = lReferTo.substring(lReferTo.indexOf('<') + 1, lReferTo.indexOf('>'));
                                        }
                                        if (lSubscription) {
                                            lCorrectReferredBy = fAmSipTask.ammessageaddheadertouri(lReferTo, "b", lReferredBy);
                                        } else {
                                            lCorrectReferredBy = fAmSipTask.ammessageaddheadertouri(lReferTo, "Referred-By", lReferredBy);
                                        }

                                        if ((lCorrectReferredBy != null) && (lCorrectReferredBy.length() != 0)) {
                                            lReferTo = "<" + lCorrectReferredBy + ">";
                                        }
                                    }
                                    // 202 is sent before acting; a vibration signals that the call
                                    // moves to another terminal.
                                    fAmSipTask.amsessionanswerrequest(lTID, lDID, 202);
                                    if (lAmSipSession.getAmSipCall().getTerminalOwner() != getTerminalByLogin(lConnectToSipId)) {
                                        _tonePlayReferToNewTerminal();
                                    }

                                    lAmSipSession.wantReferTo(lReferTo, lConnectToSipId);
                                }
                            }
                            if ((lReferTo == null) || (lReferTo.length() == 0)) {
                                String lNotify = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "event", 0);

                                if ((lNotify == null) || (lNotify.length() == 0)) {
                                    lNotify = fAmSipTask.ameventgetrequestheader(lAmSipEvent, "o", 0);
                                }
                                if ((lNotify != null) && (lNotify.length() != 0)) {
                                    // hold puts the session on hold; talk resumes it, or answers
                                    // it if it was never ready for speech; reinvite resumes a held
                                    // session or refreshes its SDP with a new id.
                                    if (lNotify.equals("hold")) {

                                        fAmSipTask.amsessionanswerrequest(lTID, lDID, 200);
                                        lAmSipSession.hold(true);
                                        lHandledNotify = lNotify;
                                    } else if (lNotify.equals("talk")) {
                                        fAmSipTask.amsessionanswerrequest(lTID, lDID, 200);
                                        if (lAmSipSession.getIsReadyToSpeech()) {
                                            lAmSipSession.hold(false);
                                        } else {
                                            lAmSipSession.NeedAnswer();
                                        }
                                        lHandledNotify = lNotify;
                                    } else if (lNotify.equals("reinvite")) {
                                        fAmSipTask.amsessionanswerrequest(lTID, lDID, 200);
                                        if (lAmSipSession.getHeld()) {
                                            lAmSipSession.hold(false);
                                        } else {
                                            fAmSipTask.amsessionrefreshwithnewsdpid(lDID);
                                        }
                                        lHandledNotify = lNotify;
                                    }
                                }


                            }
                            if (lHandledNotify == null) {
                                //not an already answered notification
                                fAmSipTask.amsessionanswerrequest(lTID, lDID, 200);
                            }
                            break;
                        // Codes 4 and 8 to 11 are failures; a missing status becomes 408 and a
                        // missing reason "Timeout - No Answer".
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            lAmsipError = fAmSipTask.ameventgetreason(lAmSipEvent);
                            if (lStatusCode <= 0) {
                                lStatusCode = 408;
                            }
                            if (lAmsipError == null) {
                                lAmsipError = "Timeout - No Answer";
                            }

                            boolean lAlreadyAnswer = false;
                            // A 302 with X-ConnectWithID hands the Contact, or compact m, to
                            // wantReferTo as the new target and frees the session; the generic
                            // failure step below leaves 3xx alone.
                            if (lStatusCode == 302) {
                                lCallLineID = fAmSipTask.ameventgetresponseheader(lAmSipEvent, sConnectIDSignature, 0);
                                if (lCallLineID != null && lCallLineID.length() > (sConnectIDSignature.length() + 2)) {
                                    lCallLineID = lCallLineID.substring(sConnectIDSignature.length() + 2);
                                }
                                if (lCallLineID != null) {

                                    String lContact = fAmSipTask.ameventgetresponseheader(lAmSipEvent, "contact", 0);
                                    if (lContact == null) {
                                        lContact = fAmSipTask.ameventgetresponseheader(lAmSipEvent, "m", 0);
                                    }
                                    if (lAmSipSession.getAmSipCall().getTerminalOwner() != getTerminalByLogin(lCallLineID)) {
                                        _tonePlayReferToNewTerminal();
                                    }
                                    lAmSipSession.wantReferTo(lContact, lCallLineID);//be sure it is handle even it it fail
                                    lAmSipSession.Free();

                                }

                            } else if (lStatusCode == 408) {
                                // A 408 ends the session with an error at once.
                                lAmSipSession.setSessionError(lStatusCode, lAmsipError, true);
                                lAlreadyAnswer = true;

                            } else if (msg.what == 9) {

                                // Code 9 looks the session up again: none left only refreshes
                                // tones; 401 or 407 let RequestFailure(false) decide whether to
                                // end it; codes other than 480 and 486 set the error, except 487
                                // on a session already being destroyed.
                                AmSipCall.AmSipSession lFailedSession = lSoftphoneTerminal.getSession(lDID, lTID, lCID, false, lCallLineID);
                                if (lFailedSession == null) {
                                    _updateTone();
                                } else if (lStatusCode == 401 || lStatusCode == 407) {
                                    lAlreadyAnswer = lFailedSession.RequestFailure(false);
                                    if (lAlreadyAnswer) {
                                        lFailedSession.setSessionError(lStatusCode, lAmsipError, true);
                                    }
                                } else if ((lStatusCode != 480) && (lStatusCode != 486)) {
                                    if ((lStatusCode != 487) || (!lFailedSession.getInDestroy())) {
                                        lFailedSession.setSessionError(lStatusCode, lAmsipError, false);
                                    }
                                    lAlreadyAnswer = true;
                                }


                            }

                            //doOnCallFailure ; only AFTER looking for 302 !!
                            if ((lStatusCode != 422)
                                    && (lStatusCode != 401)
                                    && (lStatusCode != 407)
                                    && (lStatusCode / 100 != 3)) {
                                // Other failures not yet handled set the error on the session,
                                // created if needed; for example 486 under code 4 ends here, and
                                // _updateTone then starts the busy tone.
                                if (!lAlreadyAnswer) {
                                    lAmSipSession = lSoftphoneTerminal.getSession(lDID, lTID, lCID, true, lCallLineID);
                                    if (lAmSipSession != null) {
                                        lAmSipSession.setSessionError(lStatusCode, lAmsipError, true);
                                    }
                                }
                                _updateTone();
                            }

                            break;

                        // Code 12 marks the session ready for speech, then answered.
                        case 12:
                            lAmSipSession.setIsReadyToSpeech(true);
                            lAmSipSession.doOnCallAnswered();

                            break;

                        default:

                            break;
                    }
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }

        return 0;
    }

    /**
     * Single entry for every message on fOnRun. A what of -1 runs housekeeping: network hangover,
     * Bluetooth requests, INVITE wait, ringback media check and per-session quality checks. Other
     * messages are read as stack events, dispatched by registration id, else call id, and released
     * after handling. Returns true for every message.
     */
    private final Handler.Callback fMsgHandler = new Handler.Callback() {


        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == -1) {

                // While a hangover runs the Bluetooth requests wait. At its deadline every
                // non-stopped terminal gets a timeout; if the network becomes usable first, each
                // non-stopped terminal is told to re-establish.
                if (fWaitingNetwork != 0) {
                    if (_TimerEnd(fWaitingNetwork)) {

                        SoftphoneTerminal lNoaSipSync = fTerminalLst;
                        fWaitingNetwork = 0;//stop timer
                        while (lNoaSipSync != null) {

                            if (lNoaSipSync.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                                lNoaSipSync.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_TimeOut, 0, "TimeOut");
                            }
                            lNoaSipSync = lNoaSipSync.fNext;
                        }
                    } else if ((getCanConnect()) && (fAmSipTask != null)) {
                        fWaitingNetwork = 0;//stop timer
                        SoftphoneTerminal lNoaSipSync = fTerminalLst;
                        while (lNoaSipSync != null) {

                            if (lNoaSipSync.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                                lNoaSipSync.NetworkRetablish();
                            }
                            lNoaSipSync = lNoaSipSync.fNext;
                        }
                    }
                } else {
                    // Audio routing is reclaimed for an active call after a Bluetooth device came
                    // or went.
                    if (fBluetoochConnectionChanged) {
                        fBluetoochConnectionChanged = false;
                        if (hasActiveCall()) {
                            setVolumeControlToApp(true);
                        }
                    }

                    // Answers the first ringing call found in list order.
                    if (fBluetoothNeedAnswer) {
                        fBluetoothNeedAnswer = false;
                        SoftphoneTerminal lNoaSipSync = fTerminalLst;
                        AmSipCall lBluetoothRingCall = null;
                        while (lNoaSipSync != null && lBluetoothRingCall == null) {
                            lBluetoothRingCall = lNoaSipSync.getInRingingCall();
                            lNoaSipSync = lNoaSipSync.fNext;
                        }
                        if (lBluetoothRingCall != null) {
                            lBluetoothRingCall.answer();
                        }
                    }

                    // Drops the first active call, or every call when none is active, then
                    // releases routing if a call is still active.
                    if (fBluetoothNeedDrop) {
                        fBluetoothNeedDrop = false;
                        AmSipCall lBluetoothActiveCall = null;
                        SoftphoneTerminal lNoaSipSync = fTerminalLst;
                        while (lNoaSipSync != null && lBluetoothActiveCall == null) {
                            lBluetoothActiveCall = lNoaSipSync.getActiveCall();
                            lNoaSipSync = lNoaSipSync.fNext;
                        }
                        if (lBluetoothActiveCall != null) {
                            lBluetoothActiveCall.drop();
                        } else {
                            dropCall(-1);
                        }
                        if (hasActiveCall()) {
                            setVolumeControlToApp(false);
                        }
                    }

                }
                // With no valid call by the deadline, every terminal's connection is stopped; a
                // call arriving first leaves them running.
                if (fWaitINVITE != 0) {
                    if (_TimerEnd(fWaitINVITE)) {


                        fWaitINVITE = 0;
                        if ((sDefaultEnableAutoStopOnNoINVITE) && (getNbValidCall() == 0)) {
                            Log.w("softphone", "No Invite received in the delay. Softphone stopped");
                            SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;
                            while (lSoftphoneTerminal != null) {
                                lSoftphoneTerminal.stopCnx(true, false);
                                lSoftphoneTerminal = lSoftphoneTerminal.fNext;
                            }
                        }

                    }

                }
                // For each alerting session still needing local ringback, the stack's audio stats
                // decide: a positive bad_download_rate marks audio ready and ends that session's
                // ringback; missing stats or zero keep it. When none remain the flag is cleared,
                // and the track itself stops at the next _updateTone.
                if (fNeedRingBack) {
                    SoftphoneTerminal lNoaSipSync = fTerminalLst;
                    boolean lRingBack = false;

                    while (lNoaSipSync != null) {

                        for (AmSipCall lSoftphoneCall : lNoaSipSync) {
                            for (AmSipCall.AmSipSession lAmSipSession : lSoftphoneCall.getSessions()) {
                                if ((lAmSipSession.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Alerting) && (lAmSipSession.getNeedRingBacktone())) {
                                    AmsipRtpStats ast = fAmSipTask.amsessiongetaudiostats(lAmSipSession.getDID());
                                    if (ast != null) {
                                        if (Float.compare(ast.bad_download_rate, 0.0f) > 0) {
                                            AudioOutput.beready = true;
                                            AudioInput.beready = true;
                                            lAmSipSession.setNeedRingBackTone(false);
                                        } else {
                                            lRingBack = true;
                                        }
                                    } else {
                                        lRingBack = true;
                                    }

                                }
                            }
                        }

                        lNoaSipSync = lNoaSipSync.fNext;
                    }
                    if (!lRingBack) {
                        fNeedRingBack = false;
                    } else {
                        _updateTone();
                    }
                }
                // check the quality of each session
                SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;
                while (lSoftphoneTerminal != null) {
                    for (AmSipCall lSoftphoneCall : lSoftphoneTerminal) {
                        AmSipCall.AmSipSession[] lSessions;

                        lSessions = lSoftphoneCall.getSessions();
                        for (AmSipCall.AmSipSession lAmSipSession : lSessions) {
                            lAmSipSession.checkQuality();
                        }
                    }
                    lSoftphoneTerminal = lSoftphoneTerminal.fNext;
                }

            } else {

                long lAmSipEvent = 0;

                // Events are only processed while the stack's thread is running.
                if (fAmSipTask != null && fAmSipTask.thread_started) {
                    if ((msg.what >= 0) && (msg.obj != null)) {
                        lAmSipEvent = (Long) msg.obj;
                    }


                    if (lAmSipEvent != 0) {

                        int lRID = fAmSipTask.ameventgetrid(lAmSipEvent);
                        if (lRID > 0) {
                            onAmsipRegistrationEvent(msg, lRID);
                        } else if (fAmSipTask.ameventgetcid(lAmSipEvent) > 0) {

                            onAmsipCallEvent(msg);
                        }

                        // The task is checked again because handling the event may have cleared
                        // it.
                        if (fAmSipTask != null) {
                            fAmSipTask.ameventrelease(lAmSipEvent);
                        }
                    }
                }
            }
            return true;
        }
    };


    /**
     * Finishes construction: records the call listener, creates the executor, schedules Bluetooth
     * opening, creates fOnRun and configures the wake lock with the application context. It needs
     * fContext non-null, as the constructor sets it just before.
     */
    final private void OnCreate(SoftphoneTerminal.ISoftphoneCallListener pSoftphoneCallListener) {

        setContext(fContext);
        AudioCompatibility.configureAudioRecordAudioSource();
        fSoftphoneCallListener = pSoftphoneCallListener;
        fExecutorService = Executors.newSingleThreadExecutor();
        // Posting defers Bluetooth opening until after the constructor returns, even when it runs
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BluetoothDeviceOpen(fContext);
            }
        });
        fOnRun = new Handler(Looper.getMainLooper(), fMsgHandler);

        AmsipWakeLock.configureAmsipWakeLock(fContext.getApplicationContext());
    }

    /**
     * Undoes OnCreate and the stack: audio flags off, every terminal freed, tones stopped,
     * executor shut down, Bluetooth closed, stack stopped whatever its count, audio mode normal,
     * and the Wi-Fi lock released and dropped.
     */
    final private void OnDestroy() {
        AudioInput.beready = false;
        AudioOutput.beready = false;
        fSoftphoneEngineBluetoothReceiver = null;
        // The loop relies on Free unlinking the head terminal, which the eSession_Destroy branch
        // of DoOnCallEvent does when the terminal reports it.
        while (fTerminalLst != null) {
            fTerminalLst.Free();
        }

        _stopTonePlay();

        if (fExecutorService != null) {
            fExecutorService.shutdown();
        }

        fExecutorService = null;

        BluetoothDeviceClose();

        _stopAmSipTask(true);//stop immediately


        if (fAudioManager != null) {
            fAudioManager.setMode(AudioManager.MODE_NORMAL);
        }


        fSoftphoneCallListener = null;
        fSoftphoneSystemListener = null;
        fVibrator = null;
        fAudioManager = null;
        _WifiLock(false, true);

    }


    /**
     * Resets every Bluetooth field after routing is stopped and profile proxies closed; the guard
     * makes nested calls from those two steps return at once.
     */
    private void _CleanBluetoothVariables() {
        if (!fInBluetoothCleanVar) {
            fInBluetoothCleanVar = true;
            stopRoutingAudioToBluetooth();
            BluetoothDeviceClose();
            fBluetoothAdapter = null;
            fBluetoothA2dp = null;
            fBluetoothHeadset = null;
            fBluetoothDeviceIsConnected = false;
            fInBluetoothCleanVar = false;
            fBluetoothNeedAnswer = false;
            fBluetoothNeedDrop = false;
        }
    }

    /**
     * Gets the adapter, from BluetoothManager on API 18 and later, else the default adapter, and
     * requests headset and A2DP profile proxies whose results arrive later in the listener. A
     * disabled adapter or missing permission leaves Bluetooth unused until the adapter-on
     * broadcast calls this again. Reaching the end reclaims routing for an active call.
     */
    private void BluetoothDeviceOpen(Context pContext) {
        if (fBluetoothAdapter == null) {

            try {
                if (Build.VERSION.SDK_INT >= 18) {
                    BluetoothManager lBluetoothManager = (BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (lBluetoothManager != null)
                        fBluetoothAdapter = lBluetoothManager.getAdapter();
                } else {
                    fBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
            } catch (Exception e) {
                Log.e("Audio", "Unable get bluetooth adapter", e);
                fBluetoothAdapter = null;
            }

            if (fBluetoothAdapter == null) {
                return;
            }

            // Profile proxies need API 11; older systems keep only the adapter.
            if (Build.VERSION.SDK_INT < 11) {
                return;
            }

            try {
                if (!fBluetoothAdapter.isEnabled()) {
                    _CleanBluetoothVariables();
                    return;
                }
            } catch (SecurityException e) {
                Log.e("AUDIO", "SecurityException occured // bluetooth support is not granted...", e);
                fBluetoothAdapter = null;
                return;
            }

            // The callbacks store or clear the proxies; a headset already connected when its proxy
            // arrives sets the connected and changed flags, so the next housekeeping pass routes
            // an active call.
            BluetoothProfile.ServiceListener lProfileListener = new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceDisconnected(int profile) {
                    Log.w("Audio", "Bluetooth: onServiceDisconnected");
                    try {
                        if (profile == BluetoothProfile.A2DP) {
                            fBluetoothA2dp = null;
                            Log.i("Audio", "Bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
                        }
                        if (profile == BluetoothProfile.HEADSET) {
                            fBluetoothHeadset = null;
                            Log.i("Audio", "Bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");

                        }
                    } catch (SecurityException e) {
                        Log.e("Audio", "SecurityException occured // onServiceDisconnected // Bluetooth support is not granted...", e);
                        _CleanBluetoothVariables();
                    } catch (Exception e) {
                        Log.e("Audio", "Exception occured // onServiceDisconnected // Bluetooth support is broken...", e);
                        _CleanBluetoothVariables();
                        return;
                    }

                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    Log.w("Audio", "bluetooth: onServiceConnected");
                    try {
                        if (profile == BluetoothProfile.A2DP) {
                            fBluetoothA2dp = (BluetoothA2dp) proxy;
                            Log.i("Audio", "bluetooth: onServiceConnected BluetoothProfile.A2DP");
                        }
                        if (profile == BluetoothProfile.HEADSET) {
                            fBluetoothHeadset = (BluetoothHeadset) proxy;
                            Log.i("Audio", "bluetooth: onServiceConnected BluetoothProfile.HEADSET");
                            List<BluetoothDevice> devices;
                            devices = fBluetoothHeadset.getConnectedDevices();
                            for (BluetoothDevice device : devices) {
                                if (fBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                                    String reflectiveName = device.getName();
                                    fBluetoothIsPlantronics = false;
                                    Log.i("Audio", "bluetooth: onServiceConnected headset device connected: " + device + " " + reflectiveName);
                                    fBluetoothDeviceIsConnected = true;
                                    fBluetoochConnectionChanged = true;
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        Log.e("Audio", "SecurityException occured // onServiceConnected // bluetooth support is not granted...", e);
                        _CleanBluetoothVariables();
                    } catch (Exception e) {
                        Log.e("Audio", "Exception occured // onServiceConnected // bluetooth support is broken...", e);
                        _CleanBluetoothVariables();
                        return;
                    }
                }
            };

            fBluetoothAdapter.getProfileProxy(pContext, lProfileListener, BluetoothProfile.HEADSET);//2 profils are supported: headset and A2DP
            fBluetoothAdapter.getProfileProxy(pContext, lProfileListener, BluetoothProfile.A2DP);
        } else {
            Log.w("Audio", "BluetoothAdapter is already opened");
        }

        if (hasActiveCall()) {
            setVolumeControlToApp(true);
        }
    }

    /**
     * Closes both profile proxies and resets Bluetooth state, then reclaims routing for an active
     * call; below API 11 only that last step runs.
     */
    private void BluetoothDeviceClose() {

        if (Build.VERSION.SDK_INT >= 11) {
            try {

                if (fBluetoothAdapter != null && fBluetoothHeadset != null) {
                    fBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, fBluetoothHeadset);
                }
                if (fBluetoothAdapter != null && fBluetoothA2dp != null) {
                    fBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, fBluetoothA2dp);
                }

                _CleanBluetoothVariables();

            } catch (SecurityException e) {
                Log.e("Audio", "SecurityException occured // closeBluetoothDevice // Bluetooth support is not granted...", e);
                _CleanBluetoothVariables();
                return;
            } catch (Exception e) {
                Log.e("Audio", "Exception occured // closeBluetoothDevice // Bluetooth support is broken...", e);
                _CleanBluetoothVariables();
                return;
            }
        }

        if (hasActiveCall()) {
            setVolumeControlToApp(true);
        }
    }

    /**
     * Recomputes fBluetoothDeviceIsConnected from the proxies: true if any headset or A2DP device
     * is connected, connecting devices not counted, false with no proxies; a change sets
     * fBluetoochConnectionChanged.
     */
    private void BluetoothDeviceUpdateConnectedState() {

        if (Build.VERSION.SDK_INT < 11)
            return;

        boolean lFound = false;
        List<BluetoothDevice> devices;
        try {
            if (fBluetoothHeadset != null) {
                devices = fBluetoothHeadset.getConnectedDevices();

                for (BluetoothDevice device : devices) {
                    if (fBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
                        Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState headset device connecting: " + device);
                    } else if (fBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                        Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState headset device connected: " + device);
                        lFound = true;
                    }
                }
            }

            if (fBluetoothA2dp != null) {
                devices = fBluetoothA2dp.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    if (fBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
                        Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState A2dp device connecting: " + device);
                    } else if (fBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                        Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState A2dp device connected: " + device);
                        lFound = true;
                    }
                }
            }

            if (fBluetoothDeviceIsConnected != lFound) {
                fBluetoothDeviceIsConnected = lFound;
                fBluetoochConnectionChanged = true;
            }

        } catch (SecurityException e) {
            Log.e("Audio", "SecurityException occured // BluetoothDeviceUpdateConnectedState // bluetooth support is not granted...", e);
            _CleanBluetoothVariables();
        } catch (Exception e) {
            Log.e("Audio", "Exception occured // BluetoothDeviceUpdateConnectedState // bluetooth support is broken...", e);
            _CleanBluetoothVariables();
            return;
        }

    }


    /**
     * Records whether audio is on Bluetooth; on a change the ringtone's stream follows and the
     * system listener is told.
     */
    private final void _setBlueToothON(boolean pBluetoothStartedOn) {
        if (fBluetoothStartedOn != pBluetoothStartedOn) {
            fBluetoothStartedOn = pBluetoothStartedOn;
            _UpdateRingerStreamType();
            if (fSoftphoneSystemListener != null) {
                fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eBluetoothStream);
            }
        }
    }

    /**
     * Starts SCO only when the adapter is enabled and SCO is usable off call, and only if it was
     * not already on; either way the engine then counts as on Bluetooth. A failing start is logged
     * and leaves the state as it was.
     */
    private void startRoutingAudioToBluetooth() {

        if (Build.VERSION.SDK_INT < 11)
            return;

        if (fBluetoothAdapter == null) {
            return;
        }

        try {
            if (fBluetoothAdapter.isEnabled()) {
                if (fAudioManager.isBluetoothScoAvailableOffCall()) {
                    Log.i("Audio", "bluetooth: startRoutingAudioToBluetooth");
                    try {
                        fBluetoothScoOn = fAudioManager.isBluetoothScoOn();

                        if (!fBluetoothScoOn) {
                            fAudioManager.setBluetoothScoOn(true);
                            fAudioManager.startBluetoothSco();
                        }
                        _setBlueToothON(true);

                    } catch (Exception e) {
                        Log.d("Audio", "startBluetoothSco() failed. no bluetooth device connected.");
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e("Audio", "SecurityException occured // startRoutingAudioToBluetooth // bluetooth support is not granted...", e);
            fBluetoothScoOn = false;
            _setBlueToothON(false);
            _CleanBluetoothVariables();
        } catch (Exception e) {
            Log.e("Audio", "Exception occured // startRoutingAudioToBluetooth // bluetooth support is broken...", e);
            fBluetoothScoOn = false;
            _setBlueToothON(false);
            _CleanBluetoothVariables();
        }
    }

    /**
     * Clears pending button requests, stops SCO only if it was recorded on, calling
     * stopBluetoothSco only when this engine had started routing, and always marks audio off
     * Bluetooth.
     */
    private void stopRoutingAudioToBluetooth() {
        fBluetoothNeedAnswer = false;
        fBluetoothNeedDrop = false;
        if (Build.VERSION.SDK_INT < 11)
            return;

        if (fBluetoothScoOn) {
            fBluetoothScoOn = false;

            Log.i("Audio", "bluetooth: setBluetoothOff");

            try {
                if (fBluetoothStartedOn) {
                    fAudioManager.stopBluetoothSco();
                }

                if (fAudioManager.isBluetoothScoOn()) {
                    fAudioManager.setBluetoothScoOn(false);
                }
            } catch (SecurityException e) {
                Log.e("Audio", "SecurityException occured // stopRoutingAudioToBluetooth // bluetooth support is not granted...", e);
                _CleanBluetoothVariables();
            } catch (Exception e) {
                Log.e("Audio", "Exception occured // stopRoutingAudioToBluetooth // bluetooth support is broken...", e);
                _CleanBluetoothVariables();
            }
        }
        _setBlueToothON(false);
    }

    /**
     * Derives every tone from session states across terminals: ringer for any Ringing, busy for
     * Busy or Error, ringback for Alerting sessions needing it. lNeedCall, true when a session is
     * in a state other than Ringing or Destroy, turns the ringer into the call-waiting alert: an
     * active call plus a new ringing one gives a short vibration instead of the ringtone.
     */
    private final void _updateTone() {

        SoftphoneTerminal lNoaSipSync = fTerminalLst;

        if (lNoaSipSync != null) {
            boolean lNeedRinger = false;
            boolean lNeedCall = false;
            boolean lNeedBusy = false;
            boolean lNeedRingBack = false;

            while (lNoaSipSync != null) {

                if (lNoaSipSync.size() != 0) {
                    for (AmSipCall lSoftphoneCall : lNoaSipSync) {
                        if (lSoftphoneCall.getSessionsRAW() != null) {

                            AmSipCall.AmSipSession[] lSessions;
                            lSessions = lSoftphoneCall.getSessions();
                            for (AmSipCall.AmSipSession lAmSipSession : lSessions) {
                                lNeedRinger |= (lAmSipSession.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Ringing);
                                lNeedBusy |= (lAmSipSession.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Busy) || (lAmSipSession.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Error);
                                lNeedRingBack |= ((lAmSipSession.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Alerting) && (lAmSipSession.getNeedRingBacktone()));
                                lNeedCall |= ((lAmSipSession.getSessionEvent() != AmSipCall.sSessionEvent.eSession_Ringing) && (lAmSipSession.getSessionEvent() != AmSipCall.sSessionEvent.eSession_Destroy));
                            }

                        }

                    }
                }

                lNoaSipSync = lNoaSipSync.fNext;
            }
            // The mute set by muteRinger lasts only until no session rings.
            if (!lNeedRinger) {
                fRingerMuted = false;
            }
            _tonePlayRinger((!lNeedRinger), lNeedCall | (getGSMInComm() != sGSMCommStatus.eGSMIdle));
            _tonePlayBusy(!lNeedBusy);
            _tonePlayRingBack(!lNeedRingBack);

        } else {
            _stopTonePlay();
        }
    }

    /**
     * Stops every tone and alert; nulling fDiscretBluetoothRinger keeps the alert loop from
     * posting itself again, and nulling the control handler lets a new alert start.
     */
    final private void _stopTonePlay() {
        _tonePlayRinger(true, false);
        _tonePlayBusy(true);
        _tonePlayRingBack(true);
        if (fToneAlertAudioTrack != null) {
            fToneAlertAudioTrack.stop();
            fToneAlertAudioTrack.release();
            fToneAlertAudioTrack = null;
        }
        fToneAlertAudioTrackControl = null;
        fDiscretBluetoothRinger = null;
    }


    /**
     * Builds and plays one alert pattern as 16-bit mono PCM. At 16000 Hz the pattern gives 4800
     * tone, 1600 silent and 4800 tone samples, 11200 samples or 22400 bytes, and PERIOD_MSEC 700.
     * A new alert starts only when no earlier one still awaits release.
     */
    final private void _toneAlert() {
        int lRate = AudioCompatibility.getRate(sInternalAudioRate);
        int PERIOD_MSEC = 0;
        int i;
        int totalPeriods = 0;
        long[] buffer = new long[sTonAlertPattern.length];
        int waveformIndex = 0;

        if (fToneAlertAudioTrack != null) {
            fToneAlertAudioTrack.stop();
            fToneAlertAudioTrack.release();
            fToneAlertAudioTrack = null;
        }

        // Pattern entries in ms become sample counts: 300 ms at 16000 Hz is 300 * 16000 / 1000 =
        // 4800.
        for (long lCurrentWF : sTonAlertPattern) {
            PERIOD_MSEC += lCurrentWF;
            buffer[waveformIndex] = (lCurrentWF * lRate / 1000);
            totalPeriods += buffer[waveformIndex];
            waveformIndex++;
        }
        double[] mSound = new double[totalPeriods];
        int idx = 0;

        for (i = 0; i < buffer.length; i++) {
            if (i % 2 == 0)    //even
            {
                for (int j = 0; j < buffer[i]; j++) {
                    // One cycle spans lRate / 440 samples, about 36.4 at 16000 Hz.
                    double angle = 2.0 * j * Math.PI / (lRate / sTonAlertFreq);
                    mSound[idx] = Math.sin(angle);
                    idx++;
                }
            } else    //add a silent period
            {
                for (int j = 0; j < buffer[i]; j++) {
                    mSound[idx] = 0;
                    idx++;
                }
            }
        }

        byte[] generatedSnd = new byte[2 * mSound.length];
        // byte offset of the last silent sample, the played data stops there
        int lLastSilentIdx = generatedSnd.length;
        idx = 0;
        int snd;

        for (i = 0; i < mSound.length; i++) //set the new sound array into byte form to send to audiotrack
        {
            // scale to maximum amplitude
            snd = (short) ((mSound[i]) * Short.MAX_VALUE);
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx] = (byte) (snd & 0x00ff);
            generatedSnd[idx + 1] = (byte) ((snd & 0xff00) >>> 8);
            // Tracks the last sample whose two bytes are both zero; bytes up to and including that
            // sample are what gets written.
            if ((generatedSnd[idx] == 0) && (generatedSnd[idx + 1] == 0)) {
                lLastSilentIdx = idx;
            }
            idx += 2;
        }
        int lStereoval = 1;
        // (lLastSilentIdx / 2 + 1) * 2 is that byte offset plus 2; it serves as both the track
        // buffer size and the number of bytes written.
        int LenByteData = lStereoval * (lLastSilentIdx / 2 + 1) * 2;

        try {
            if (fToneAlertAudioTrackControl == null) {
                int lPlantronicFix = 1;

                // On a Bluetooth stream the alert uses the compatibility stream type; otherwise
                // stream type 1.
                if (getInBluetoothStream()) {
                    lPlantronicFix = AudioCompatibility.mAudiomanager_stream_type;
                }
                fToneAlertAudioTrack = new AudioTrack(lPlantronicFix, lRate,
                        lStereoval == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        LenByteData, AudioTrack.MODE_STREAM);

                int j = 0;
                fToneAlertAudioTrack.play();
                fToneAlertAudioTrack.write(generatedSnd, j, LenByteData);
                // The handler releases the track after PERIOD_MSEC, one pattern's length; until
                // then fToneAlertAudioTrackControl blocks a second alert.
                fToneAlertAudioTrackControl = new Handler();
                fToneAlertAudioTrackControl.postDelayed(new Runnable() {
                    @Override
                    public void run() // this will be done only once.
                    {
                        if (fToneAlertAudioTrack != null) {
                            fToneAlertAudioTrack.stop();
                            fToneAlertAudioTrack.release();
                            fToneAlertAudioTrack = null;
                        }
                        fToneAlertAudioTrackControl = null;
                    }
                }, PERIOD_MSEC);
            }
        } catch (Exception e) {
            fToneAlertAudioTrack = null;
            fToneAlertAudioTrackControl = null;
        }
    }


    /**
     * Points the ringtone at the compatibility stream while on Bluetooth, otherwise STREAM_RING
     * for one brand checked by name and STREAM_SYSTEM for the rest; it replays only when the type
     * changes, and an fLastRingStreamType of -1 forces the first setting.
     */
    final private void _UpdateRingerStreamType() {
        if (fPlayer_ringtone != null) {
            if (fBluetoothStartedOn) {
                if (fLastRingStreamType != AudioCompatibility.mAudiomanager_stream_type) {
                    fLastRingStreamType = AudioCompatibility.mAudiomanager_stream_type;
                    fPlayer_ringtone.setStreamType(fLastRingStreamType);
                    fPlayer_ringtone.play();
                }
            } else {
                if (Build.BRAND.equalsIgnoreCase("Samsung")) {
                    if (fLastRingStreamType != AudioManager.STREAM_RING) {
                        fLastRingStreamType = AudioManager.STREAM_RING;
                        fPlayer_ringtone.setStreamType(fLastRingStreamType);
                        fPlayer_ringtone.play();
                    }
                } else {
                    if (fLastRingStreamType != AudioManager.STREAM_SYSTEM) {
                        fLastRingStreamType = AudioManager.STREAM_SYSTEM;
                        fPlayer_ringtone.setStreamType(fLastRingStreamType);
                        fPlayer_ringtone.play();
                    }
                }
            }
        }
    }


    /**
     * Handler of the repeating Bluetooth alert loop; non-null while the loop runs.
     */
    private Handler fDiscretBluetoothRinger;

    /**
     * pStop silences ringtone, vibration and the alert loop. Otherwise, unless muted: with
     * pComNotRing false it plays the default ringtone and vibrates per ringer mode and settings;
     * with pComNotRing true it gives one short double vibration. With the button enabled,
     * Bluetooth routing is reasserted and, on a Bluetooth stream without an audible ringtone,
     * _toneAlert repeats every 5000 ms while fInRing holds.
     */
    final private void _tonePlayRinger(boolean pStop, boolean pComNotRing) {

        if (pStop) {
            fInRing = false;
            if (fPlayer_ringtone != null) {
                fPlayer_ringtone.stop();
                fPlayer_ringtone = null;
            }

            fLastRingStreamType = -1;
            fPlayer_ringtone = null;

            if (fVibrator != null) {
                try {
                    if (fInVibrate) {
                        fVibrator.cancel();
                    }
                    fInVibrate = false;
                } catch (Exception e) {
                }
            }

            fDiscretBluetoothRinger = null;
        } else if (!fRingerMuted) {

            if (!pComNotRing) {
                fInRing = true;
                // The ringtone is created once per ring, when the ringer mode is normal or the
                // Bluetooth button is enabled; a failure stops every tone.
                if ((fPlayer_ringtone == null) && ((fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || (fEnableBluetoothButton)))) {
                    try {
                        if (fContext != null) {
                            fPlayer_ringtone = RingtoneManager.getRingtone(fContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                        }

                        if (fPlayer_ringtone != null) {
                            fLastRingStreamType = -1;
                            _UpdateRingerStreamType();
                        }
                    } catch (Exception e1) {
                        _stopTonePlay();
                    }
                }
                // VIBRATE_WHEN_RINGING non-zero, or vibrate ringer mode, starts the ring pattern
                // repeating from index 0.
                boolean lNoVibrate = false;

                if (fContext != null) {
                    if (fContext.getApplicationContext() != null)
                        lNoVibrate = Settings.System.getInt(fContext.getApplicationContext().getContentResolver(),
                                Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
                    else {
                        lNoVibrate = Settings.System.getInt(fContext.getContentResolver(),
                                Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
                    }
                }
                if ((fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || lNoVibrate) {
                    if (fVibrator != null) {
                        try {
                            fVibrator.vibrate(sVibratorRingPattern, 0);
                            fInVibrate = true;
                        } catch (Exception e) {
                            fInVibrate = false;
                        }
                    }
                }
            } else if (!fInRing) {
                // fInRing makes the call-waiting vibration play once, with repeat -1, until a stop
                // resets it.
                fInRing = true;
                if (fVibrator != null) {
                    try {
                        fVibrator.vibrate(sVibratorNotifSortPattern, -1);
                    } catch (Exception e) {
                    }
                }
            }
            if (fEnableBluetoothButton) {
                setVolumeControlToApp(true);// to be sure that volume is correctly set on bluetooth headset
                // The alert loop starts only once, on a Bluetooth stream, when a call is in
                // progress or no ringtone plays in vibrate mode.
                if (getInBluetoothStream() && ((pComNotRing) || ((fPlayer_ringtone == null) && (fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE))) && (fDiscretBluetoothRinger == null)) {
                    fDiscretBluetoothRinger = new Handler();
                    fDiscretBluetoothRinger.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fInRing) {
                                _toneAlert();
                                if (fDiscretBluetoothRinger != null) {
                                    fDiscretBluetoothRinger.postDelayed(this, 5000);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Plays the raw busy resource looping on STREAM_VOICE_CALL; nothing plays when that stream's
     * volume is 0, a player that throws during setup is released, and the descriptor is closed in
     * every case.
     */
    final private void _tonePlayBusy(boolean pStop) {
        if (pStop) {
            if (fPlayer_busy != null) {
                fPlayer_busy.stop();
                fPlayer_busy.release();
                fPlayer_busy = null;
            }
        } else if ((fPlayer_busy == null) && (fContext != null)) {

            AssetFileDescriptor afd;
            try {
                afd = null;
                try {
                    afd = fContext.getResources().openRawResourceFd(R.raw.busy);
                    if (afd == null) {
                        return;
                    }
                    AudioManager audioManager = (AudioManager) fContext.getSystemService(Context.AUDIO_SERVICE);

                    int streamType = AudioManager.STREAM_VOICE_CALL;
                    int volume = audioManager.getStreamVolume(streamType);
                    if (volume != 0) {
                        fPlayer_busy = new MediaPlayer();
                        fPlayer_busy.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        fPlayer_busy.setAudioStreamType(streamType);
                        fPlayer_busy.setLooping(true);
                        fPlayer_busy.prepare();
                        fPlayer_busy.start();
                    }
                } finally {
                    if (afd != null)
                        afd.close();
                }
            } catch (Exception e) {
                if (fPlayer_busy != null) {
                    fPlayer_busy.release();
                    fPlayer_busy = null;
                }
                return;
            }
        }
    }

    final private void _tonePlayReferToNewTerminal() {

        if (fVibrator != null) {
            try {
                fVibrator.vibrate(sVibratorNotifPattern, -1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays the pregenerated ringback from a static track that loops endlessly; the loop end is in
     * frames, bytes over bytes per sample, so 8-bit data of N bytes loops over N frames.
     * fNeedRingBack stays true while playing so housekeeping checks for remote media.
     */
    final private void _tonePlayRingBack(boolean pStop) {
        if (pStop) {
            if (fPlayer_ringback != null) {
                fPlayer_ringback.stop();
                fPlayer_ringback.release();
            }
            fPlayer_ringback = null;
            fNeedRingBack = false;
        } else {
            if ((fPlayer_ringback == null) && (fContext != null)) {
                fPlayer_ringback = new AudioTrack(AudioManager.STREAM_VOICE_CALL, fRingBackToneDataRate, AudioFormat.CHANNEL_OUT_MONO,
                        fRingBackToneDataBit == sRingBackToneBit ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT, fRingBackToneData.length,
                        AudioTrack.MODE_STATIC);
                fPlayer_ringback.write(fRingBackToneData, 0, fRingBackToneData.length);
                fPlayer_ringback.setLoopPoints(0, fRingBackToneData.length / (fRingBackToneDataBit / 8), -1);
                fPlayer_ringback.play();

            }
            fNeedRingBack = true;
        }
    }

    /**
     * Moves audio toward or away from the app. Routing first: releasing or speaker mode leaves
     * Bluetooth; otherwise Bluetooth is taken when a device is connected and left when none is.
     * Then the audio mode: normal when releasing, speaker mode with the speaker on, in-call mode
     * when not ringing, normal while ringing. The Activity's volume keys follow only when not
     * ringing. Failures are swallowed.
     */
    final private void setVolumeControlToApp(boolean pStart) {
        try {
            BluetoothDeviceUpdateConnectedState();

            if (!pStart || getSpeakerEnabled()) {
                if (fBluetoothDeviceIsConnected && fBluetoothStartedOn) {
                    stopRoutingAudioToBluetooth();
                }
            } else if (!getSpeakerEnabled()) {
                if (fBluetoothDeviceIsConnected) {
                    if (!fBluetoothStartedOn && (!fBluetoothIsPlantronics || !fInRing)) {//not on the first ring sound for Plantronics
                        startRoutingAudioToBluetooth();
                    }
                } else {
                    if (fBluetoothStartedOn) {
                        stopRoutingAudioToBluetooth();
                    }
                }
            }
        } catch (Exception e) {
        }

        try {
            if (fAudioManager != null) {
                int lMode = AudioManager.MODE_NORMAL;

                if (pStart) {
                    if (getSpeakerEnabled()) {
                        lMode = AudioCompatibility.mAudiomanager_mode_speakermode;
                    } else if (!fInRing) {
                        lMode = AudioCompatibility.mAudiomanager_mode_internal;
                    }
                }
                if (fAudioManager.getMode() != lMode) {
                    fAudioManager.setMode(lMode);
                }
            }

            if (!fInRing && fContext != null && (fContext instanceof Activity)) {
                if (pStart) {
                    ((Activity) fContext).setVolumeControlStream(AudioCompatibility.mAudiomanager_stream_type);
                } else {
                    ((Activity) fContext).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * True when no network runs yet, or when pSecMode matches the running mode with bits 0xf0
     * ignored: a running 0x101 accepts 0x111 but refuses 0x001.
     */
    protected final boolean canThisSecureMode(int pSecMode) {
        return ((!fNetworkstarted) || ((pSecMode & 0xff0f) == (fNetworkstartedAsSecure & 0xff0f)));
    }

    /**
     * Receives every terminal event. Non-video events refresh tones first; the switch then manages
     * the list, stack starts and stops, routing and the Wi-Fi lock; the app listener gets the
     * event last, except when a failed connection start resets the stack and returns early.
     */
    @Override
    public void DoOnCallEvent(SoftphoneTerminal pNoaSipSysnc, AmSipCall pCall, AmSipCall.AmSipSession pSession, AmSipCall.sSessionEvent pCallEvent) {
        switch (pCallEvent) {
            case eSession_VideoFixedPic:
            case eSession_VideoRun:
            case eSession_VideoStart:
            case eSession_VideoStop:
                break;
            default:
                _updateTone();
        }

        switch (pCallEvent) {
            // Alerting takes audio routing and starts ringback for the session.
            case eSession_Alerting:
                if (pSession != null) {
                    setVolumeControlToApp(true);
                    pSession.setNeedRingBackTone(true);
                    _updateTone();
                }
                break;
            // Active ends local ringback, enables audio input and output and reclaims routing.
            case eSession_Active:
                pSession.setNeedRingBackTone(false);
                AudioOutput.beready = true;
                AudioInput.beready = true;
                setVolumeControlToApp(true);
                break;
            case eSession_Initiated:
                // A terminal with no call or session is starting to connect: one stack start is
                // counted and the network brought up in the terminal's secure mode.
                if ((pCall == null) && (pSession == null)) {
                    boolean lFirstAmSipCall = fNetworkstarted == false;
                    _startAmSipStack();

                    if (_InitAmSipNetwork(pNoaSipSysnc.getSecureMode())) {
                        // Codecs are applied again with the terminal's advanced-codec flag, OPUS
                        // included when set.
                        _EnableCodecList(pNoaSipSysnc.getAdvancedCodecsEnabled());
                        // On the network's first start every linked terminal's credentials are
                        // set, otherwise only this terminal's; each gets two entries under
                        // login.community, one with its server and full address, one with its
                        // community and bare login.
                        if (lFirstAmSipCall) {
                            SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
                            while (lNoaSipSysnc != null) {
                                SoftphoneEngine.fAmSipTask.amoptionsetpasswordforusername(lNoaSipSysnc.getLogin() + "." + lNoaSipSysnc.getCommunity(), lNoaSipSysnc.getServer(),
                                        lNoaSipSysnc.getLogin() + "." + lNoaSipSysnc.getCommunity() + "@" + lNoaSipSysnc.getServer(), lNoaSipSysnc.getPassword());
                                SoftphoneEngine.fAmSipTask.amoptionsetpasswordforusername(lNoaSipSysnc.getLogin() + "." + lNoaSipSysnc.getCommunity(), lNoaSipSysnc.getCommunity(), lNoaSipSysnc.getLogin(), lNoaSipSysnc.getPassword());

                                lNoaSipSysnc = lNoaSipSysnc.fNext;
                            }
                        } else {
                            SoftphoneEngine.fAmSipTask.amoptionsetpasswordforusername(pNoaSipSysnc.getLogin() + "." + pNoaSipSysnc.getCommunity(), pNoaSipSysnc.getServer(),
                                    pNoaSipSysnc.getLogin() + "." + pNoaSipSysnc.getCommunity() + "@" + pNoaSipSysnc.getServer(), pNoaSipSysnc.getPassword());
                            SoftphoneEngine.fAmSipTask.amoptionsetpasswordforusername(pNoaSipSysnc.getLogin() + "." + pNoaSipSysnc.getCommunity(), pNoaSipSysnc.getCommunity(), pNoaSipSysnc.getLogin(), pNoaSipSysnc.getPassword());
                        }
                    } else if (fNetworkstarted) {
                        // The network runs with another secure mode: if no other terminal is
                        // active, every connection is stopped, one stack start released, and the
                        // event is not forwarded.
                        boolean lNetworkToStop = true;
                        SoftphoneTerminal lNoaSipSync = fTerminalLst;
                        while (lNoaSipSync != null) {
                            if ((pNoaSipSysnc != lNoaSipSync) && (lNoaSipSync.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop)) {
                                lNetworkToStop = false;
                            }
                            lNoaSipSync = lNoaSipSync.fNext;
                        }
                        if (lNetworkToStop) {
                            lNoaSipSync = fTerminalLst;
                            while (lNoaSipSync != null) {
                                lNoaSipSync.stopCnx(false, true);
                                lNoaSipSync = lNoaSipSync.fNext;
                            }
                            _ResetAmSip();
                            return;
                        }
                    }
                } else if (pSession != null) {
                    // For a session, routing is taken and its ringback flag cleared.
                    setVolumeControlToApp(true);
                    pSession.setNeedRingBackTone(false);
                    _updateTone();
                }
                break;
            case eSession_Destroy:
                // A terminal is removed: it is unlinked from the list, and removing the last one
                // releases one stack start.
                if (pCall == null && pSession == null) {
                    if (fTerminalLst == pNoaSipSysnc) {
                        fTerminalLst = pNoaSipSysnc.fNext;
                    } else {
                        SoftphoneTerminal lNoaSipSync = fTerminalLst;

                        // Finds the predecessor; a terminal not in the list leaves it untouched.
                        while (lNoaSipSync != null && lNoaSipSync.fNext != pNoaSipSysnc) {
                            lNoaSipSync = lNoaSipSync.fNext;
                        }

                        if (lNoaSipSync != null) {
                            lNoaSipSync.fNext = pNoaSipSysnc.fNext;
                        }
                    }
                    if (fTerminalLst == null) {
                        _stopAmSipTask(false);
                    }

                } else if (pSession == null && pCall != null) {

                    // A call ended with no other active call: option 9001 is re-applied from the
                    // secure mode, audio disabled, speaker and routing released, and Wi-Fi
                    // unlocked with the lock object kept.
                    if (!hasActiveCall()) {//disable rtp and audio unit

                        if (fAmSipTask != null) {

                            fAmSipTask.amoptionsetoptioninteger(9001, 0);//false
                            if ((fNetworkstartedAsSecure & 0xf0) != 0) {
                                fAmSipTask.amoptionsetoptioninteger(9001, 1);
                            }
                        }


                        AudioOutput.beready = false;
                        AudioInput.beready = false;
                        setSpeakerEnabled(false);
                        setVolumeControlToApp(false);
                        _WifiLock(false, false);
                    }
                } else if (pSession != null) {
                    pSession.setNeedRingBackTone(false);
                }

                break;
            case eSession_Create:

                // Creation holds the Wi-Fi lock; a new terminal is pushed at the head of the list,
                // fetching the stack first when the list was empty.
                _WifiLock(true, false);

                if (pCall == null && pSession == null) {//new session !
                    if (fTerminalLst == null) {//prepare !
                        _initAmSipTask();
                    }
                    pNoaSipSysnc.fNext = fTerminalLst;
                    fTerminalLst = pNoaSipSysnc;
                } else {
                    // A new call stops the INVITE wait.
                    fWaitINVITE = 0;//stop wait INVITE
                }
                break;
            case eSession_LogIn:
                // Login ends any hangover and, with no valid call, starts the sDelayWaitINVITE
                // deadline that housekeeping checks.
                fWaitingNetwork = 0;//if necessary
                if (getNbValidCall() == 0) {
                    fWaitINVITE = _TimerStart(sDelayWaitINVITE);//wait 4 seconds for the INVITE
                }
                _WifiLock(true, false);
                break;
            case eSession_LogOut:
            case eSession_LoginNot:
                // The stack is reset only when every terminal is stopped and none has an active
                // call.
                boolean lLastSession = true;
                SoftphoneTerminal lNoaSipSync = fTerminalLst;
                while (lNoaSipSync != null && lLastSession) {
                    if ((lNoaSipSync.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) || lNoaSipSync.hasActiveCall()) {
                        lLastSession = false;
                    }
                    lNoaSipSync = lNoaSipSync.fNext;
                }
                if (lLastSession) {
                    fWaitingNetwork = 0;//stop timer
                    _ResetAmSip();
                }

                break;
            default:
                break;
        }


        if (fSoftphoneCallListener != null) {
            fSoftphoneCallListener.DoOnCallEvent(pNoaSipSysnc, pCall, pSession, pCallEvent);
        }
    }

    /**
     * Applies settings to the terminal with pOldRegID, creating one if allowed, and returns its
     * id, or 0 when there is none.
     */
    private final int _createTerminal(int pOldRegID, String pCommunity, String pServer, String proxy, int pProxyPort, String pLogin, String pPassword, int pExpire, int pSecureMode,
                                      boolean pAvancedCodecs, boolean pCreateNew) {
        int lID = 0;
        SoftphoneTerminal lTerminal;

        lTerminal = findSoftphoneTerminalByID(pOldRegID, pCreateNew);

        if (lTerminal != null) {

            lTerminal.setCnxSettings(pLogin, pPassword, pServer, pCommunity, proxy, pProxyPort, pSecureMode, pAvancedCodecs, pExpire);

            lID = lTerminal.getID();
        }

        return lID;
    }

    /**
     * Looks up id 0 with creation allowed, so a terminal is built unless one already has id 0; it
     * joins the list when it reports eSession_Create.
     */
    public final int createTerminal(String pCommunity, String pServer, String proxy, int pProxyPort, String pLogin, String pPassword, int pExpire, int pSecureMode,
                                    boolean pAvancedCodecs) {
        return (_createTerminal(0, pCommunity, pServer, proxy, pProxyPort, pLogin, pPassword, pExpire, pSecureMode, pAvancedCodecs, true));
    }

    /**
     * Changes login and password of an existing terminal, keeping its other settings; returns
     * false for an unknown id.
     */
    public final boolean changeTerminalSettings(int pID, String pLogin, String pPassword) {
        SoftphoneTerminal lTerminal = null;

        lTerminal = findSoftphoneTerminalByID(pID, false);
        if (lTerminal != null) {
            _createTerminal(pID, lTerminal.getCommunity(), lTerminal.getServer(), lTerminal.getProxyFullAdd(), 0, pLogin, pPassword, lTerminal.getExpireInterval(), lTerminal.getSecureMode(),
                    lTerminal.getAdvancedCodecsEnabled(), false);

        }
        return lTerminal != null;
    }

    public final void setIPMode(int pMode) {
        fIPMode = pMode;
    }

    public final SoftphoneTerminal getTerminalByID(int pID) {
        return (findSoftphoneTerminalByID(pID, false));
    }

    /**
     * Exact, case-sensitive login match; a null login returns null without walking the list.
     */
    public final SoftphoneTerminal getTerminalByLogin(String pLogin) {
        SoftphoneTerminal lNoaSipSysnc = pLogin != null ? fTerminalLst : null;
        while ((lNoaSipSysnc != null) && (!lNoaSipSysnc.getLogin().equals(pLogin))) {
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        return (lNoaSipSysnc);
    }


    /**
     * True only with a connected active network the flags allow: Wi-Fi needs fNetworkAcceptWiFi,
     * any other type needs fNetworkAcceptGSMData and, when roaming, fNetworkAcceptRoaming. Mobile
     * data while roaming with roaming refused gives false; no context gives false.
     */
    public boolean getCanConnect() {
        boolean lRoaming = false;
        boolean lWiFi = false;
        boolean lIsConnectedToInternet = false;
        if (fContext != null) {
            TelephonyManager lTelephonyManager = (TelephonyManager) fContext.getSystemService(Context.TELEPHONY_SERVICE);
            lRoaming = lTelephonyManager.isNetworkRoaming();
            ConnectivityManager lConnectivityManager = (ConnectivityManager) fContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (lConnectivityManager != null) {
                NetworkInfo lNetworkInfo = lConnectivityManager.getActiveNetworkInfo();
                if (lNetworkInfo != null) {
                    lIsConnectedToInternet = lNetworkInfo.isConnected();
                    if (lIsConnectedToInternet) {
                        lWiFi = lNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                        if (lWiFi) {
                            lIsConnectedToInternet = true;
                        } else {
                            lIsConnectedToInternet = true;
                        }
                    }
                }
            }
            return ((lIsConnectedToInternet) && ((lWiFi && fNetworkAcceptWiFi) || ((!lWiFi) && fNetworkAcceptGSMData && ((!lRoaming) || (fNetworkAcceptRoaming)))));
        }
        return false;
    }


    /**
     * Snapshots the list into an array, counting first and then filling in list order.
     */
    protected final SoftphoneTerminal[] geTerminals() {
        SoftphoneTerminal lNoaSipSync = fTerminalLst;
        int lCountServers = 0;

        while (lNoaSipSync != null) {
            lCountServers++;
            lNoaSipSync = lNoaSipSync.fNext;
        }
        SoftphoneTerminal[] lNoaSipSyncTab = new SoftphoneTerminal[lCountServers];
        if (lCountServers != 0) {
            lNoaSipSync = fTerminalLst;
            lCountServers = 0;
            while (lNoaSipSync != null) {
                lNoaSipSyncTab[lCountServers] = lNoaSipSync;
                lNoaSipSync = lNoaSipSync.fNext;
                lCountServers++;
            }
        }
        return lNoaSipSyncTab;
    }


    /**
     * Flattens every terminal's calls into one array sized by summing size() first.
     */
    protected final AmSipCall[] getCallLst() {
        int lCountCall = 0;

        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
        while (lNoaSipSysnc != null) {
            lCountCall += lNoaSipSysnc.size();
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        AmSipCall[] lSoftphoneCallList = new AmSipCall[lCountCall];
        lCountCall = 0;
        if (lSoftphoneCallList.length != 0) {
            lNoaSipSysnc = fTerminalLst;
            while (lNoaSipSysnc != null) {
                for (AmSipCall lAmSipCall : lNoaSipSysnc) {
                    lSoftphoneCallList[lCountCall] = lAmSipCall;
                    lCountCall++;
                }
                lNoaSipSysnc = lNoaSipSysnc.fNext;
            }
        }
        return lSoftphoneCallList;
    }


    protected final AmSipCall getCallByID(int pID) {
        return findCallByID(pID);
    }

    /**
     * Stops at the first terminal reporting an active call.
     */
    final public boolean hasActiveCall() {
        boolean lHasActiveCall = false;

        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
        while ((lNoaSipSysnc != null) && (!lHasActiveCall)) {
            lHasActiveCall = lNoaSipSysnc.hasActiveCall();
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        return lHasActiveCall;
    }

    final public int getNbValidCall() {
        int lNbCall = 0;

        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
        while (lNoaSipSysnc != null) {

            lNbCall += lNoaSipSysnc.getNbValidCall();
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        return lNbCall;
    }

    final public int getNbActiveCalls() {
        int lNbCall = 0;

        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
        while (lNoaSipSysnc != null) {

            lNbCall += lNoaSipSysnc.getNbActiveCalls();
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        return lNbCall;
    }


    /**
     * First non-zero active call id in list order, or 0.
     */
    final public int getCurrentCallID() {
        int lCallID = 0;
        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
        while ((lNoaSipSysnc != null) && (lCallID == 0)) {
            lCallID = lNoaSipSysnc.getCurrentActiveCallId();
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        return (lCallID);
    }

    /**
     * First non-zero ringing call id in list order, or 0.
     */
    final public int getInRingingCallID() {
        int lCallID = 0;
        SoftphoneTerminal lNoaSipSysnc = fTerminalLst;
        while ((lNoaSipSysnc != null) && (lCallID == 0)) {
            lCallID = lNoaSipSysnc.getInRingingCallId();
            lNoaSipSysnc = lNoaSipSysnc.fNext;
        }
        return (lCallID);
    }

    // the GSM call state is not tracked: always idle
    private final sGSMCommStatus getGSMInComm() {
        return sGSMCommStatus.eGSMIdle;
    }

    final public boolean getInRing() {
        return fInRing;
    }

    /**
     * Silences the ringer until _updateTone finds no ringing session and clears the mute.
     */
    public final void muteRinger() {
        fRingerMuted = true;
        _tonePlayRinger(true, false);
    }

    /**
     * Acts only on a real change. API 4 and below use setRouting; newer ones set speaker or
     * in-call mode during an active call, normal otherwise, when those two modes differ, then
     * toggle the speakerphone. The static AudioInput source follows, which getSpeakerEnabled
     * reads; routing is reclaimed for an active call and the system listener told.
     */
    public final void setSpeakerEnabled(boolean pEnable) {
        if ((fAudioManager != null) && (getSpeakerEnabled() != pEnable)) {
            if (pEnable) {
                if (Build.VERSION.SDK_INT <= 4) {
                    fAudioManager.setRouting(AudioCompatibility.mAudiomanager_mode_internal, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);
                } else {

                    if ((AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)) {
                        if (hasActiveCall()) {
                            fAudioManager.setMode(AudioCompatibility.mAudiomanager_mode_speakermode);
                        } else {
                            fAudioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }


                    fAudioManager.setSpeakerphoneOn(true);
                }
                if (AudioCompatibility.mAudiomanager_audio_source_speakermode != AudioInput.mAudiomanager_audio_source) {
                    AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_speakermode;
                }
                if (hasActiveCall()) {
                    setVolumeControlToApp(true);
                }
            } else {
                if (Build.VERSION.SDK_INT <= 4) {
                    fAudioManager.setRouting(AudioCompatibility.mAudiomanager_mode_internal, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
                } else {
                    if ((AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)) {
                        if (hasActiveCall()) {
                            fAudioManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
                        } else {
                            fAudioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }
                    fAudioManager.setSpeakerphoneOn(false);
                }
                if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source) {
                    AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
                }
                if (hasActiveCall()) {
                    setVolumeControlToApp(true);
                }
            }
            if (fSoftphoneSystemListener != null) {
                fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eSpeakerMode);
            }
        }
    }

    /**
     * True when the input source is the speaker one and, after API 4, the speakerphone is on;
     * false without an audio manager.
     */
    final public boolean getSpeakerEnabled() {
        return (fAudioManager != null) && (AudioInput.mAudiomanager_audio_source == AudioCompatibility.mAudiomanager_audio_source_speakermode) && ((Build.VERSION.SDK_INT <= 4) || (fAudioManager.isSpeakerphoneOn()));
    }

    final public boolean getInBluetoothStream() {
        return (fBluetoothStartedOn);
    }

    /**
     * Places a call on the given terminal; 0 when the terminal is unknown, else the terminal's
     * result.
     */
    final public int placeCall(String pNumberToDial, int pTerminalID) {
        int lSessionID = 0;
        SoftphoneTerminal lSoftphoneTerminal;

        lSoftphoneTerminal = findSoftphoneTerminalByID(pTerminalID, false);
        if (lSoftphoneTerminal != null) {
            lSessionID = lSoftphoneTerminal.placeCall(pNumberToDial);
        }
        return (lSessionID);
    }


    /**
     * Adds a party to a call, -1 meaning the current call; an empty number, no call or a call with
     * no owner gives false.
     */
    final public boolean addCall(String pNumberToDial, int pCallID) {
        AmSipCall lSoftphoneCall;
        SoftphoneTerminal lSoftphoneTerminal;

        if ((pNumberToDial != null) && (pNumberToDial.length() != 0)) {
            if (pCallID == -1) {
                pCallID = getCurrentCallID();
            }
            if (pCallID != 0) {
                lSoftphoneCall = findCallByID(pCallID);

                if (lSoftphoneCall != null) {
                    lSoftphoneTerminal = lSoftphoneCall.getTerminalOwner();
                    if (lSoftphoneTerminal != null) {
                        return (lSoftphoneTerminal.addCall(pNumberToDial, pCallID));
                    }

                }
            }
        }
        return (false);
    }


    /**
     * -1 lets every terminal answer; any other id answers only that call.
     */
    final public void answer(int pCallID) {
        SoftphoneTerminal lSoftphoneTerminal;

        if (pCallID != -1) {
            AmSipCall lSoftphoneCall = findCallByID(pCallID);

            if (lSoftphoneCall != null) {
                lSoftphoneCall.answer();
            }
        } else {
            lSoftphoneTerminal = fTerminalLst;
            while (lSoftphoneTerminal != null) {
                lSoftphoneTerminal.answer(pCallID);
                lSoftphoneTerminal = lSoftphoneTerminal.fNext;
            }
        }
    }

    /**
     * Drops one call unless it is already dropping and returns true; -1 drops on every terminal
     * and returns false.
     */
    final public boolean dropCall(int pCallID) {
        SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;

        if (pCallID != -1) {
            AmSipCall lSoftphoneCall = findCallByID(pCallID);
            if ((lSoftphoneCall != null) && (!lSoftphoneCall.getInDrop())) {
                lSoftphoneCall.drop();
                return true;
            }
        } else {
            while (lSoftphoneTerminal != null) {
                lSoftphoneTerminal.dropCall(pCallID);
                lSoftphoneTerminal = lSoftphoneTerminal.fNext;
            }

        }
        return false;
    }

    final public void dropSession(int pSessionID) {
        AmSipCall.AmSipSession lSoftphoneSession = findSessionByID(pSessionID);
        if (lSoftphoneSession != null) {
            lSoftphoneSession.drop();
        }

    }

    /**
     * -1 mutes on every terminal; any other id mutes only that call.
     */
    public final void muteCall(int pCallID, boolean pMute) {
        SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;

        if (pCallID != -1) {
            AmSipCall lSoftphoneCall = findCallByID(pCallID);

            if (lSoftphoneCall != null) {
                lSoftphoneCall.mute(pMute);
            }
        } else {
            while (lSoftphoneTerminal != null) {
                lSoftphoneTerminal.muteCall(pCallID, pMute);
                lSoftphoneTerminal = lSoftphoneTerminal.fNext;
            }

        }
    }

    public final void muteSession(int pSessionID, boolean pMute) {
        AmSipCall.AmSipSession lAmSipSession = findSessionByID(pSessionID);
        if (lAmSipSession != null) {
            lAmSipSession.mute(pMute);
        }
    }


    /**
     * Session operations look the session up by id and hand the work to its call; unknown ids do
     * nothing.
     */
    public final void isolateSession(int pSessionID) {
        AmSipCall.AmSipSession lAmSipSession = findSessionByID(pSessionID);
        if (lAmSipSession != null) {
            lAmSipSession.getAmSipCall().isolateSession(pSessionID);
        }
    }

    public final void startVideo(int pSessionID, boolean pIsHD) {
        AmSipCall.AmSipSession lAmSipSession = findSessionByID(pSessionID);
        if (lAmSipSession != null) {
            lAmSipSession.getAmSipCall().startVideo(pSessionID, pIsHD);
        }

    }

    public final void stopVideo(int pSessionID) {
        AmSipCall.AmSipSession lAmSipSession = findSessionByID(pSessionID);
        if (lAmSipSession != null) {
            lAmSipSession.getAmSipCall().stopVideo(pSessionID);
        }
    }


    /**
     * -1 holds on every terminal; any other id holds only that call.
     */
    public final void holdCall(int pCallID, boolean pHold) {
        SoftphoneTerminal lSoftphoneTerminal = fTerminalLst;

        if (pCallID != -1) {
            AmSipCall lSoftphoneCall = findCallByID(pCallID);

            if (lSoftphoneCall != null) {
                lSoftphoneCall.hold(pHold);
            }
        } else {
            while (lSoftphoneTerminal != null) {
                lSoftphoneTerminal.holdCall(pCallID, pHold);
                lSoftphoneTerminal = lSoftphoneTerminal.fNext;
            }

        }
    }

    public final void holdSession(int pSessionID, boolean pHold) {
        AmSipCall.AmSipSession lAmSipSession = findSessionByID(pSessionID);
        if (lAmSipSession != null) {
            lAmSipSession.hold(pHold);
        }
    }

    public final void sendDTMF(int pCallID, String pRawTone, boolean pForNewSession) {
        AmSipCall lSoftphoneCall = findCallByID(pCallID);
        if (lSoftphoneCall != null) {
            lSoftphoneCall.sendDTMFs(pRawTone, pForNewSession);
        }

    }

    /**
     * Merges call 1 with call 2, then frees call 1; a second id of 0 or less picks the active call
     * of call 1's terminal.
     */
    public final void mergeCall(int pCallID1, int pCallID2) {
        AmSipCall lSoftphoneCall1 = getCallByID(pCallID1);
        if (lSoftphoneCall1 != null) {
            AmSipCall lSoftphoneCall2;

            if (pCallID2 <= 0) {
                lSoftphoneCall2 = lSoftphoneCall1.getTerminalOwner().getActiveCall();
            } else {
                lSoftphoneCall2 = getCallByID(pCallID2);
            }
            if (lSoftphoneCall2 != null) {
                lSoftphoneCall1.mergeWithCall(lSoftphoneCall2.getCallId());
                lSoftphoneCall1.Free();
            }
        }
    }

    public final void unmergeSession(int pSessionID) {
        AmSipCall.AmSipSession lAmSipSession = findSessionByID(pSessionID);
        if (lAmSipSession != null) {
            lAmSipSession.getAmSipCall().unmergeSession(pSessionID);
        }
    }

    /**
     * Empty destinations and unknown calls are ignored; the owning terminal performs the redirect.
     */
    public final void redirectCall(int pCallID, String pDestination) {
        if (pDestination != null && pDestination.length() != 0) {
            AmSipCall lAmSipCall = getCallByID(pCallID);
            if (lAmSipCall != null) {
                lAmSipCall.getTerminalOwner().redirectCall(pCallID, pDestination);
            }
        }
    }

    /**
     * Transfers call 1 to call 2, passing null when call 2 is unknown.
     */
    public final void transfertCall(int pCallId1, int pCallID2) {
        AmSipCall lSoftphoneCall1 = getCallByID(pCallId1);
        if (lSoftphoneCall1 != null) {
            lSoftphoneCall1.transfertCallTo(getCallByID(pCallID2));
        }

    }

    public final void switchToGSM(int pSessionID) {
    }


    /**
     * Turns headset, SCO, adapter and vendor-event broadcasts into Bluetooth state and button
     * requests; answering and dropping wait for housekeeping.
     */
    private class SoftphoneEngineBluetoothReceiver extends BroadcastReceiver {
        /**
         * Parses a vendor "+XEVENT" command whose first argument names the event: AUDIO sets the
         * vendor flag, BUTTON with second argument 2 applies the button action, DON and DOFF
         * reclaim routing for an active call.
         */
        private PlantronicsXEventMessage generateMessageFromEvent(Intent pIntent) {
            String lCommand;
            PlantronicsXEventMessage lMessage = null;

            Bundle lExtras = pIntent.getExtras();
            lCommand = lExtras.getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
            if (lCommand != null) {
                if (lCommand.equalsIgnoreCase("+XEVENT")) {
                    Object[] lArgs = (Object[]) lExtras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                    String lEventName = "";
                    // A missing first argument leaves the event name empty.
                    try {
                        lEventName = (String) lArgs[0];
                    } catch (Exception e) {

                    }
                    lMessage = new PlantronicsXEventMessage(lEventName);
                    Log.d("Audio", "Event from Plantronics headset = " + lEventName);
                    if (PlantronicsXEventMessage.AUDIO_EVENT.equals(lEventName)) {
                        fBluetoothIsPlantronics = true;
                    } else if (PlantronicsXEventMessage.BUTTON_EVENT.equals(lEventName)) {

                        int arg1 = ((Integer) lArgs[1]);
                        Integer arg2 = ((Integer) lArgs[2]);
                        if (arg1 == 2) {//short press
                            _ApplyButtonAction();
                        }
                    } else if (PlantronicsXEventMessage.DON_EVENT.equals(lEventName)) {
                        if (hasActiveCall()) {
                            setVolumeControlToApp(true);
                        }
                    } else if (PlantronicsXEventMessage.DOFF_EVENT.equals(lEventName)) {
                        if (hasActiveCall()) {
                            setVolumeControlToApp(true);
                        }
                    }

                }
            }
            return lMessage;
        }

        /**
         * Acts only with the button enabled and a device connected. While ringing with no active
         * call, routing is released and an answer requested; with an active call and the speaker
         * off, a drop is requested. A ring during an active call therefore requests a drop.
         */
        private void _ApplyButtonAction() {
            if ((fEnableBluetoothButton) && (fBluetoothDeviceIsConnected)) {
                boolean lHasActiveCall = hasActiveCall();

                if (fInRing) {
                    AmSipCall lAmSipCall = null;
                    SoftphoneTerminal lNoaSipSync = fTerminalLst;
                    while (lNoaSipSync != null && lAmSipCall == null) {
                        lAmSipCall = lNoaSipSync.getActiveCall();
                        lNoaSipSync = lNoaSipSync.fNext;
                    }
                    if (lAmSipCall == null) {
                        setVolumeControlToApp(false);
                        lHasActiveCall = false;
                        fBluetoothNeedAnswer = true;
                        fBluetoothNeedDrop = false;
                    }
                }

                if (lHasActiveCall && !getSpeakerEnabled()) {
                    fBluetoothNeedAnswer = false;
                    fBluetoothNeedDrop = true;
                }
            }
        }

        /**
         * Handlers run on API 11 and later only: adapter on and off open and close Bluetooth, ACL
         * broadcasts set the connection flags, and SCO broadcasts track SCO state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Build.VERSION.SDK_INT >= 11) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int lStateOfBtAdapter = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: " + intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0) + " -> " + lStateOfBtAdapter);

                    switch (lStateOfBtAdapter) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
                            BluetoothDeviceClose();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
                            BluetoothDeviceOpen(context);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
                            break;
                    }
                    return;
                }

                if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                    switch (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1)) {
                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            Log.d("Audio", "Bluetooth: Audio connected");
                            break;
                        // Headset audio loss counts as a button press without the vendor flag;
                        // with it, routing is reclaimed for an active call instead.
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            if (!fBluetoothIsPlantronics) {
                                _ApplyButtonAction();
                            } else {
                                if (hasActiveCall()) {
                                    setVolumeControlToApp(true);
                                }
                            }
                            Log.d("Audio", "Bluetooth: Audio disconnected");
                            break;
                        default:
                            break;
                    }
                }

                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                    // Find the active device.
                    BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.i("Audio", "Bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + tempDevice + ") connected!");
                    // Any ACL connection counts as a connected device; housekeeping acts on the
                    // changed flag.
                    fBluetoothDeviceIsConnected = true;
                    fBluetoochConnectionChanged = true;
                }

                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    // Find the active device.
                    BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.i("Audio", "Bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + tempDevice + ") disconnected!");
                    fBluetoothIsPlantronics = false;
                    fBluetoothDeviceIsConnected = false;
                    fBluetoochConnectionChanged = true;
                }

                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                    BluetoothDevice lAdapterDevice;
                    int lCurrentState;
                    int lPreviosState;

                    lAdapterDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (lAdapterDevice == null) {
                        return;
                    }
                    lCurrentState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                    lPreviosState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
                    Log.i("Audio", "Bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + lAdapterDevice.getName() + " state " + lPreviosState + " -> " + lCurrentState);
                    return;
                }

                if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intent.getAction())) {
                    generateMessageFromEvent(intent);
                }
                if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {

                    switch (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
                        case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                            fBluetoothScoOn = true;
                            break;
                        // SCO loss stops routing only when no button request is pending.
                        case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                            if (!fBluetoothNeedDrop && !fBluetoothNeedAnswer) {
                                stopRoutingAudioToBluetooth();
                            }
                            break;
                        case AudioManager.SCO_AUDIO_STATE_ERROR:
                            stopRoutingAudioToBluetooth();
                            break;
                        default:
                            break;
                    }
                }


            }
        }
    }

    private enum sGSMCommStatus {
        eGSMUnkown, eGSMIdle, eGSMRinging, eGSMBlabla
    }


    /**
     * Holds one vendor headset event name with optional properties.
     */
    public class PlantronicsXEventMessage {

        public static final String BUTTON_EVENT = "BUTTON";
        public static final String AUDIO_EVENT = "AUDIO";
        public static final String HEADSET_CONNECTED_EVENT = "HEADSET_CONNECTED";
        public static final String HEADSET_DISCONNECTED_EVENT = "HEADSET_DISCONNECTED";
        public static final String USER_AGENT_EVENT = "USER-AGENT";
        public static final String LANG_EVENT = "LANG";
        public static final String BATTERY_EVENT = "BATTERY";
        public static final String DON_EVENT = "DON";
        public static final String DOFF_EVENT = "DOFF";
        public static final String VOCALYST_EVENT = "VOCALYST";
        public static final String SENSOR_STATUS_EVENT = "SENSORSTATUS";
        public static final String A2DP_EVENT = "A2DP";
        public static final String CALL_STATUS_CHANGED_EVENT = "CALL_STATUS_CHANGED_EVENT";
        public static final String CONNECTED_EVENT = "CONNECTED";

        private String eventType;
        private Map<String, Object> messageProperties;

        public PlantronicsXEventMessage(String eventType) {
            messageProperties = new HashMap<String, Object>();
            this.eventType = eventType;
        }

        public String getEventType() {
            return eventType;
        }

        public void addProperty(String key, Object value) {
            messageProperties.put(key, value);
        }

        public Map<String, Object> getProperties() {
            return messageProperties;
        }

        /**
         * Lists properties after the event name, each prefixed by the bullet entity.
         */
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("Plantronics Event ").append(eventType);
            if (!messageProperties.isEmpty()) {
                buf.append("Event Properties:");
                Iterator<String> it = messageProperties.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    buf.append("&#8226;").append(key).append(":").append(messageProperties.get(key)).append("");
                }
            }
            return buf.toString();
        }
    }
}
