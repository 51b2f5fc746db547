/*
 * Maps SIP transaction state codes onto two partial wake locks that keep the CPU awake.
 * configureAmsipWakeLock must run first, because callback_sip_state gets PowerManager from the
 * stored Context. Both locks are created lazily on the first callback. The incoming lock is held
 * with no timeout until its idle state arrives. The outgoing lock only ever takes timed acquires.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks that keep the CPU from sleeping while SIP transactions are pending:
 * - one wake lock for pending incoming transactions
 * - one wake lock for pending outgoing transactions
 */
public class AmsipWakeLock {
	private static final String mTag = "AmsipWakeLock";

	private static PowerManager mPowerManager;
	private static PowerManager.WakeLock mIncomingWakeLock;
	private static PowerManager.WakeLock mOutgoingWakeLock;

	private static Context mContext;

	/**
	 * Codes 0 and 1 drive the incoming lock and codes 2 and 3 drive the outgoing lock. The
	 * switch's default ignores any other value.
	 */
	private static final int STATE_NO_ACTIVE_INCOMING_TRANSATION   =0;
	private static final int STATE_ACTIVE_INCOMING_TRANSATION_PENDING =1;
	private static final int STATE_NO_ACTIVE_OUTGOING_TRANSATION   =2;
	private static final int STATE_ACTIVE_OUTGOING_TRANSATION_PENDING =3;
	
	static private final String AMSIP_WAKELOCK_INCOMING_TRANSACTION = "com.beldanix.PENDING_INCOMING_TRANSACTION";
	static private final String AMSIP_WAKELOCK_OUTGOING_TRANSACTION = "com.beldanix.PENDING_OUTGOING_TRANSACTION";

    public static void configureAmsipWakeLock(Context context) {
    	
    	mContext = context;
    }
        
    /**
     * Does nothing until a callback_sip_state call has created the outgoing lock.
     */
    public static void acquireOutgoingWakeLock(int timeout) {
    	if (mOutgoingWakeLock != null) {
    		mOutgoingWakeLock.acquire(timeout);
     	}
    }
        
    /**
     * Always returns 0. A SecurityException, which is thrown when wake lock permission is missing,
     * is logged instead of propagated.
     */
    public static int callback_sip_state(int status) {
	    try {
            if (mPowerManager == null) {
            	mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            }
            // The locks are created once and made non-reference-counted, so repeated acquires do
            // not stack and a single release drops the incoming lock.
            if (mPowerManager != null && mIncomingWakeLock == null) {
            	mIncomingWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AMSIP_WAKELOCK_INCOMING_TRANSACTION);
        		if (mIncomingWakeLock != null) {
        			mIncomingWakeLock.setReferenceCounted(false);
        		} 
       	    }
            if (mPowerManager != null && mOutgoingWakeLock == null) {
            	mOutgoingWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AMSIP_WAKELOCK_OUTGOING_TRANSACTION);
        		if (mOutgoingWakeLock != null) {
        			mOutgoingWakeLock.setReferenceCounted(false);
        		} 
       	    }

            switch (status) {
	        	case STATE_ACTIVE_INCOMING_TRANSATION_PENDING:
	        		AmsipLog.i(mTag, "mIncomingWakeLock -> STATE_ACTIVE_INCOMING_TRANSATION_PENDING");
	        		if (mIncomingWakeLock != null) {
		        		mIncomingWakeLock.acquire();
	        		}
	        		break;
	        	case STATE_NO_ACTIVE_INCOMING_TRANSATION:
	        		AmsipLog.i(mTag, "mIncomingWakeLock -> STATE_NO_ACTIVE_INCOMING_TRANSATION");
	        		if (mIncomingWakeLock != null) {
		        		mIncomingWakeLock.release();
	        		}
	        		break;
	        		
	        	case STATE_ACTIVE_OUTGOING_TRANSATION_PENDING:
	        		AmsipLog.i(mTag, "mOutgoingWakeLock -> STATE_ACTIVE_OUTGOING_TRANSATION_PENDING");
	        		if (mOutgoingWakeLock != null) {
	        			// A pending outgoing transaction holds the CPU for up to 32 s, even if no
	        			// idle state follows.
	        			mOutgoingWakeLock.acquire(32000); /* 32 seconds */
	        		}
	        		break;
	        	case STATE_NO_ACTIVE_OUTGOING_TRANSATION:
	        		AmsipLog.i(mTag, "mOutgoingWakeLock -> STATE_NO_ACTIVE_OUTGOING_TRANSATION");
	        		if (mOutgoingWakeLock != null) {
		        		// The idle state does not release the lock. It re-acquires it for 1 s, so
		        		// the CPU stays awake briefly after the transaction ends.
		        		mOutgoingWakeLock.acquire(1000); /* 1 second */
	        		}
	        		break;
	        	default:
	        		break;
            }
            
       } catch (java.lang.SecurityException e) {
    		AmsipLog.e(mTag, "SecurityException occured // wake_lock support is not granted...", e);
       }
       
       return 0;
   }
}
