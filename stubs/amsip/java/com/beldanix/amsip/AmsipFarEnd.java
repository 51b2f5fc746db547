/*
 * Not a class of the amsip SIP/media engine: the host's handle on the far end of the stand-in
 * engine (stubs/amsip/native/amsip_stub.c, loaded by AmsipTask as vbyantisip-*). Tests and the
 * start use it to play the other party of a call, since no SIP network exists here.
 *
 * What the far end does by itself:
 *  - a REGISTER is accepted at once (registration success, the contact echoed with its expires);
 *    an unregister likewise;
 *  - an outgoing INVITE gets 100 Trying and 180 Ringing at once, then after setAnswer's delay
 *    (1000 ms unless changed) 200 OK, or the failure code given to setAnswer, or nothing (0);
 *  - hold, unhold and "inactive" re-INVITEs are answered 200; SIP INFO (DTMF) is answered 200 and
 *    RTP DTMF is recorded; a REFER is accepted (202), NOTIFY'd, and the transferred party then
 *    hangs up (BYE);
 *  - a local hang-up is answered (BYE 200 and release, or release only before an answer).
 *
 * What the host asks for here:
 *  - incomingCall(number, name): an INVITE from number to a registered account. With none
 *    registered yet, the call waits and the INVITE follows the next registration success, as the
 *    platform does after its push notification. Returns the new call's id (cid), or 0 if it waits.
 *  - hangUp(cid): the far end ends the call (cid 0: every call): BYE on an answered call, CANCEL on
 *    an incoming call still ringing, 603 Decline on an outgoing call not answered yet.
 *  - calls(), state(cid), from(cid), to(cid), digits(cid), referTo(cid), registrations(): what
 *    the far end sees.
 *
 * The natives live in the same library as AmsipTask's, so this class makes sure AmsipTask (whose
 * static block loads the library) is initialised first, in the same class loader.
 */
package com.beldanix.amsip;

public final class AmsipFarEnd {

    static {
        try {
            Class.forName("com.beldanix.amsip.AmsipTask");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private AmsipFarEnd() {
    }

    /**
     * An incoming call from number (display name optional) to the first registered account.
     *
     * @return the call id (cid) the INVITE carries, or 0 when no account is registered yet and the
     * call waits for the next registration.
     */
    public static native int incomingCall(String number, String displayName);

    /**
     * The far end ends a call, or every call with cid 0.
     *
     * @return how many calls it ended.
     */
    public static native int hangUp(int cid);

    /**
     * How the far end answers the next outgoing calls: code 200 answers, 400-699 refuses with that
     * status (486 busy, 603 decline…), 0 lets it ring until someone hangs up; after delayMs.
     */
    public static native void setAnswer(int code, int delayMs);

    /** The ids of the calls the far end still has. */
    public static native int[] calls();

    /**
     * "calling", "ringing" (incoming, not answered yet), "answered", "held" or "ended"; null for an
     * unknown call.
     */
    public static native String state(int cid);

    /** The user part of the caller (the account for an outgoing call, the number for an incoming one), or null. */
    public static native String from(int cid);

    /** The user part of the callee (the dialled number for an outgoing call, the account for an incoming one), or null. */
    public static native String to(int cid);

    /** The DTMF digits the far end received on the call ("" if none, null if unknown call). */
    public static native String digits(int cid);

    /** Where the call was transferred to (the REFER's Refer-To), or null. */
    public static native String referTo(int cid);

    /** How many accounts are registered. */
    public static native int registrations();
}
