/*
 * Wraps the Matrix session's device list for the signed-in account and turns each asynchronous SDK
 * call into an EventBus post. fetch asks the server for the account's devices, merges each one
 * with the crypto store's verification state and posts the result as a DevicesList. revoke and
 * verify act on a single MtrxDevice and post an MtrxDeviceEvent for success or failure. The static
 * devicesList holds the last merged result, and synchronizerFetch keeps at most one list request
 * in flight; both are shared by all callers.
 */
package com.galvevik.vera.core.models.mtrx;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.data.MXDeviceInfo;
import org.matrix.androidsdk.crypto.model.rest.DeviceInfo;
import org.matrix.androidsdk.crypto.model.rest.DevicesListResponse;

public class MtrxDevices {

    /**
     * Set while a getDevicesList request is pending. compareAndSet in fetch lets only one caller
     * start a request, and every exit after that point clears the flag again, including all three
     * error callbacks.
     */
    private static AtomicBoolean synchronizerFetch = new AtomicBoolean(false);
    /**
     * Last merged list, starting empty. fetch replaces it with a new instance on success rather
     * than clearing it, so a list already posted to subscribers is not changed afterwards.
     */
    private static DevicesList devicesList = new DevicesList();


    /**
     * One device of the signed-in account, built from the server's device record; the three flags
     * are filled in afterwards by fetch from the crypto store.
     */
    public static final class MtrxDevice {
        public final String deviceID;
        public final String displayName;
        public final String userID;
        public final long lastConnectionTimestamp;
        public final String lastIPAddress;
        public boolean isVerified = false;
        /**
         * Stays true, and isVerified stays false, when the crypto store holds no entry for this
         * device id.
         */
        public boolean isUnknwon = true;
        public boolean isMine = false;

        public MtrxDevice(String mDeviceID, String mDisplayName, String mUserID, long mLastConnectionTimestamp, String mLastIPAddress){
            deviceID = mDeviceID;
            displayName = mDisplayName;
            userID = mUserID;
            lastConnectionTimestamp  = mLastConnectionTimestamp;
            lastIPAddress = mLastIPAddress;
            // True only when this id equals the device id in the current session's credentials.
            isMine = mDeviceID.equals(MtrxControl.getInstance().getMXSession().getCredentials().deviceId);
        }

        /**
         * Deletes this device on the server; every outcome, including a refused call, ends in
         * exactly one MtrxDeviceEvent post.
         */
        public void revoke() {
            if(!MtrxControl.isReady()) {
                Logger.w("MtrxControl Not ready . unexpected");
                EventBus.getDefault().post(new MtrxDeviceEvent(true , "isNotReady"));
                return;
            }
            if(UserProfile.getCurrent() == null || !UserProfile.getCurrent().isMatrixSupported) {
                EventBus.getDefault().post(new MtrxDeviceEvent(true , "isNotReady"));
                return;
            }
            // The current device cannot be revoked here: the request is refused with the label
            // "isMine" before any network call.
            if(MtrxControl.getInstance().getMXSession().getCredentials().deviceId.equals(deviceID)) {
                EventBus.getDefault().post(new MtrxDeviceEvent(true , "isMine"));
                return;
            }
            Logger.d("Ask to delete device " + deviceID);

            MtrxControl.getInstance().simpleDeleteDevice(deviceID, new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void info) {
                    Logger.i("Device is correctly revoked. Leave OK");
                    EventBus.getDefault().post(new MtrxDeviceEvent(false , null));
                }

                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("Revoke device error " + e.getMessage());
                    EventBus.getDefault().post(new MtrxDeviceEvent(true, e.getMessage()));
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    // A missing errcode becomes an empty label, so subscribers get a non-null
                    // error on every Matrix failure.
                    String detailLabel = e.errcode == null? "" : e.errcode;
                    Logger.w("Revoke matrix error " + e.mErrorBodyAsString  + " " + e.errcode);
                    EventBus.getDefault().post(new MtrxDeviceEvent(true,detailLabel));
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w("Unexpected revoke device error " + e.getMessage());
                    EventBus.getDefault().post(new MtrxDeviceEvent(true, e.getMessage()));
                }
            });

        }
        /**
         * Marks this device as verified in the crypto layer for userID. Unlike revoke, it checks
         * only readiness, not the user profile.
         */
        public void verify() {
            if(!MtrxControl.isReady()) {
                Logger.w("MtrxControl Not ready . unexpected");
                EventBus.getDefault().post(new MtrxDeviceEvent(true , "isNotReady"));
                return;
            }
            MtrxControl.getInstance().getMXSession().getCrypto().setDeviceVerification( MXDeviceInfo.DEVICE_VERIFICATION_VERIFIED, deviceID, userID, new SimpleApiCallback<Void>(){

                @Override
                public void onSuccess(Void info) {
                    Logger.d("Device verified.");
                    EventBus.getDefault().post(new MtrxDeviceEvent(false, null));
                }

                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("verify device error " + e.getMessage());
                    EventBus.getDefault().post(new MtrxDeviceEvent(true, e.getMessage()));
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    String detailLabel = e.errcode == null ? "" : e.errcode;
                    Logger.w("verify device matrix error " + e.mErrorBodyAsString + " " + e.errcode);
                    EventBus.getDefault().post(new MtrxDeviceEvent(true, detailLabel));
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w("verify device unexpected error " + e.getMessage());
                    EventBus.getDefault().post(new MtrxDeviceEvent(true, e.getMessage()));

                }
            });
        }
    }

    /**
     * With bypassCache false and a non-empty cache, the cached list is posted at once and a fresh
     * request still follows. Subscribers may then receive two DevicesList events: the cached one,
     * then the merged one.
     */
    public static void fetch(boolean bypassCache) {
        if(!bypassCache && !devicesList.isEmpty()) {
            EventBus.getDefault().post(devicesList);
        }

        // A second call while a request is pending returns here, after the cached post above if
        // any, and relies on the first request's result.
        if(!synchronizerFetch.compareAndSet(false,true)) {
            Logger.d("Get device list already pending");
            return;
        }

        if(!MtrxControl.isReady()) {
            Logger.w("MtrxControl Not ready . unexpected");
            // Releases the flag taken above; without this, every later fetch would stop at the
            // pending check.
            synchronizerFetch.set(false);
            return;
        }
        if(MtrxControl.getInstance().getMXSession().getCrypto()  == null) {
            Logger.w("Crypto not enabled. unexpected");
            synchronizerFetch.set(false);
            return;
        }
        MtrxControl.getInstance().getMXSession().getDevicesList(new SimpleApiCallback<DevicesListResponse>() {
            @Override
            public void onSuccess(DevicesListResponse devicesListResponse) {
                devicesList = new DevicesList();

                // Crypto-store entries for the signed-in user, keyed by device id, so each server
                // record is matched with one lookup.
                HashMap<String, MXDeviceInfo> sdkDevices = new HashMap<>();
                for(MXDeviceInfo sd : MtrxControl.getInstance().getMXSession().getCrypto().getUserDevices(MtrxControl.getInstance().getMXSession().getMyUserId())) {
                    Logger.d("MXDeviceInfo " + sd.deviceId + " " + sd.userId + " " + sd.displayName() + " " + sd.isVerified());

                    sdkDevices.put(sd.deviceId, sd);
                }

                for(DeviceInfo d : devicesListResponse.devices) {
                    MtrxDevice mtrxD = new MtrxDevice(d.device_id,d.display_name,d.user_id, d.last_seen_ts , d.last_seen_ip);
                    Logger.d("DeviceInfo" + d.device_id + " " + d.user_id + " " + d.display_name);
                    // Example: the server lists devices A and B, and the crypto store knows only
                    // A. A takes its unknown and verified state from the store, while B keeps
                    // isUnknwon true and isVerified false.
                    if(sdkDevices.containsKey(d.device_id)) {
                        MXDeviceInfo sd = sdkDevices.get(d.device_id);
                        mtrxD.isUnknwon = sd.isUnknown();
                        mtrxD.isVerified = sd.isVerified();
                    }
                    devicesList.add(mtrxD);
                }
                // The flag is cleared before posting, so a subscriber that calls fetch again from
                // its handler is not turned away.
                synchronizerFetch.set(false);
                EventBus.getDefault().post(devicesList);
            }

            @Override
            public void onNetworkError(Exception e) {
                // Errors only log and release the flag; no event is posted, so subscribers keep
                // whatever list they last received.
                synchronizerFetch.set(false);
                Logger.w("get devices error " + e.getMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                synchronizerFetch.set(false);
                Logger.w("get devices error " + e.mErrorBodyAsString);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                synchronizerFetch.set(false);
                Logger.w("get devices error " + e.getMessage());
            }
        });
    }

    /**
     * Result of revoke or verify. error is null on success, otherwise a label such as "isNotReady"
     * or "isMine", a Matrix errcode, or an exception message.
     */
    public static class MtrxDeviceEvent {
        public final boolean isFailed;
        public final String error;

        public MtrxDeviceEvent(boolean mIsFailed ,String mError ) {
            isFailed = mIsFailed;
            error = mError;
        }
    }

    /**
     * A named subclass so that EventBus, which dispatches by the posted object's class, can
     * deliver device lists to subscribers of this type alone.
     */
    public static class DevicesList extends ArrayList<MtrxDevices.MtrxDevice> {}
}
