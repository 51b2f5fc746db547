/*
 * Integer codes for registration status, call states, call actions, audio device states, error
 * types and call-quality levels, gathered as static constants.
 */
package com.galvevik.vera.softphone.amsip;

public class SoftphoneConstants {
    public static final int PHONE_STATUS_REGISTERED = 1;
    public static final int PHONE_STATUS_UNREGISTERED = 2;
    public static final int PHONE_STATUS_ERROR = 3;

    /**
     * Call states continue numbering after the phone status codes, so the values 1 to 13 do not
     * collide between these two groups.
     */
    public static final int CALL_STATE_CREATED = 4;
    public static final int CALL_STATE_DESTROYED = 5;
    public static final int CALL_STATE_DIALING = 6;
    public static final int CALL_STATE_TALKING = 7;
    public static final int CALL_STATE_RINGING = 8;
    public static final int CALL_STATE_ALERTING = 9;
    public static final int CALL_STATE_SECURECHANGE = 10;
    public static final int CALL_STATE_QUALITYCHANGE = 11;
    public static final int CALL_STATE_HELD = 12;
    public static final int CALL_STATE_ERROR = 13;

    /**
     * Call action codes sit in the 400 range; DISCONNECT takes 401 even though it is declared
     * after TRANSFER.
     */
    public static final int ANSWER = 402;
    public static final int DROP = 403;
    public static final int HOLD = 404;
    public static final int UNHOLD = 405;

    public static final int REDIRECT = 406;
    public static final int DTMF = 407;
    public static final int TRANSFER = 408;

    public static final int DISCONNECT = 401;

    /**
     * Audio device states sit in the 300 range as on/off pairs; 303 is not assigned.
     */
    public static final int MICROPHONE_MUTED = 301;
    public static final int MICROPHONE_ACTIF = 302;
    public static final int HEADSET_ON = 304;
    public static final int HEADSET_OFF = 305;
    public static final int SPEAKER_ON = 306;
    public static final int SPEAKER_OFF = 307;
    public static final int BLUETOOTH_STREAM_ON = 308;
    public static final int BLUETOOTH_STREAM_OFF = 309;

    /**
     * Error types reuse 1 to 9, overlapping the status and call-state codes above (TYPE_UNKNOWN
     * and CALL_STATE_CREATED are both 4), so the kind of code must be known before a value is
     * compared.
     */
    public static final int TYPE_UNKNOWN = 4;
    public static final int TYPE_ERROR_PARAMETERS = 1;
    public static final int TYPE_ERROR_SERVER_NOT_FOUND = 2;
    public static final int TYPE_ERRORCONNECTION_REFUSED = 3;
    public static final int TYPE_ERROR_INTERNAL = 5;
    public static final int TYPE_ERROR_LOGIN_FAILED = 6;
    public static final int TYPE_ERROR_END = 7;
    public static final int TYPE_ERROR_PROTOCOL_TIMEOUT = 8;
    public static final int TYPE_NO_MEMORY = 9;


    public static final int ERROR_ERROR_NO = 0;


    /**
     * Network quality values work as bit flags: UPLOAD 2 combined with DOWNLOAD 4 gives
     * UP_AND_DOWN 6.
     */
    public static final int CALL_QUALITY_NET_UNKNOWN = 0;
    public static final int CALL_QUALITY_NET_NONE = 1;
    public static final int CALL_QUALITY_NET_UPLOAD = 2;
    public static final int CALL_QUALITY_NET_DOWNLOAD = 4;
    public static final int CALL_QUALITY_NET_UP_AND_DOWN = 6;

    /**
     * Audio quality is an ordered scale where a larger value means better audio and 0 means
     * unknown.
     */
    public static final int CALL_QUALITY_AUDIO_UNKNWON = 0;
    public static final int CALL_QUALITY_AUDIO_BAD = 1;
    public static final int CALL_QUALITY_AUDIO_MEDIUM = 2;
    public static final int CALL_QUALITY_AUDIO_GOOD = 3;
}
