/*
 * Sets up end-to-end encryption for the Matrix session and keeps the server-side backup of room
 * keys in step with MtrxControl's state. setupCrypto reads the user profile and picks either basic
 * crypto or crypto with key backup. With backup, a shared state listener reacts to each
 * KeysBackupState: it creates a backup version, restores one with a passphrase, verifies the
 * devices that signed it, or marks the session ready. The pending mode is held in
 * control.keysLoadingMode and goes back to MODE_NA once setReady succeeds. Public entry points let
 * UI code supply passphrases and let room code mark members' devices verified.
 */
package com.galvevik.vera.core.mtrx;

import android.app.Activity;
import android.text.TextUtils;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.mtrx.MtrxPopupPassphrase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.callback.SuccessErrorCallback;
import org.matrix.androidsdk.core.listeners.StepProgressListener;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.IncomingRoomKeyRequest;
import org.matrix.androidsdk.crypto.IncomingRoomKeyRequestCancellation;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.crypto.RoomKeysRequestListener;
import org.matrix.androidsdk.crypto.data.ImportRoomKeysResult;
import org.matrix.androidsdk.crypto.data.MXDeviceInfo;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackup;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackupStateManager;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackupVersionTrust;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackupVersionTrustSignature;
import org.matrix.androidsdk.crypto.keysbackup.MegolmBackupCreationInfo;
import org.matrix.androidsdk.crypto.model.keys.KeysVersion;
import org.matrix.androidsdk.crypto.model.keys.KeysVersionResult;
import org.matrix.androidsdk.crypto.model.rest.DeviceInfo;
import org.matrix.androidsdk.crypto.model.rest.DevicesListResponse;

/**
 * Every member is static, so the listeners and the restoreOngoing flag are shared by all sessions
 * that go through this class.
 */
public class MtrxKeys {
    /**
     * Loading modes are kept in MtrxControl.keysLoadingMode and passed to initializeBackupKeys.
     * MODE_NA means no mode is pending, and getServerPassphrasePolicyAsLoadingMode also returns it
     * when there is no usable policy.
     */
    public static final int MODE_AUTO = 20;
    public static final int MODE_MANUAL = 21;
    public static final int MODE_RESET = 22;
    public static final int MODE_NA = 23;

    /**
     * Progress listener that both restore paths pass to restoreKeyBackupWithPassword. It logs only
     * the steps whose text contains one of the listed markers and drops all other steps.
     */
    private static final StepProgressListener stepListener = new StepProgressListener() {
        @Override
        public void onStepProgress(Step step) {
            String s = step.toString();
            if (s.contains("s=0") || s.contains("s=25") || s.contains("s=50") || s.contains("s=100")) {
                Logger.i(s);
            }
        }
    };
    /**
     * Has no overrides of its own. It is passed wherever the result of a verification or a device
     * deletion is not acted on, so only MtrxApiCallback's default handling runs.
     */
    private static final MtrxApiCallback callbackForNothing = new MtrxApiCallback<Void>("callbackForNoting") {
    };

    /**
     * Shares room keys with other devices without asking the user, but only for the signed-in
     * user's own devices.
     */
    private static final RoomKeysRequestListener roomKeysRequestListener = new RoomKeysRequestListener() {
        @Override
        public void onRoomKeyRequest(IncomingRoomKeyRequest request) {
            Logger.d("Ask room key request " + request.mRequestId + " " + request.mDeviceId + " " + request.mRequestId);
            // A request with an empty user id, device id or request id is dropped, and so is one
            // from any other user. For example, a request from another account's device returns
            // here and shares nothing.
            if (TextUtils.isEmpty(request.mUserId) || TextUtils.isEmpty(request.mDeviceId) || TextUtils.isEmpty(request.mRequestId)
                    || !request.mUserId.equals(MtrxControl.getInstance().getMXSession().getMyUserId())) {
                return;
            }
            Logger.d("RCV incoming Room key verif request " + Thread.currentThread() + " automatic verif.");
            // The keys are shared first, and then the requesting device is marked verified. The
            // result of that verification goes to callbackForNothing and is not checked.
            request.mShare.run();
            MtrxControl.getInstance().getMXSession().getCrypto().setDeviceVerification(MXDeviceInfo.DEVICE_VERIFICATION_VERIFIED, request.mDeviceId, request.mUserId, callbackForNothing);
        }

        // Cancellations need no handling, because a shared key cannot be taken back.
        @Override
        public void onRoomKeyRequestCancellation(IncomingRoomKeyRequestCancellation request) {
        }
    };
    /**
     * Set to true just before restoreKeyBackupWithPassword in restoreBackupWithPassPhrase and
     * cleared in each of its callbacks. While it is true, the NotTrusted branch returns, so a
     * second restore does not start over a running one.
     */
    private static boolean restoreOngoing = false;
    /**
     * Central state machine of the key backup. setupCryptoWithBackupKeys registers it with the
     * SDK, and reset and a failed restore also call onStateChange on it directly with a state they
     * choose.
     */
    private static final KeysBackupStateManager.KeysBackupStateListener keysBackupStateListener = new KeysBackupStateManager.KeysBackupStateListener() {
        @Override
        public void onStateChange(final KeysBackupStateManager.KeysBackupState keysBackupState) {
            Logger.i("RCV general keysBackupState " + keysBackupState.name());
            final MtrxControl control = MtrxControl.getInstance();
            // Both guards return before any state change, so without a control or crypto object
            // the event is only logged.
            if (control == null) {
                Logger.w("Unexpected. Error! MtrxControl is null");
                return;
            }
            MXCrypto crypto = control.getMXSession() == null ? null : control.getMXSession().getCrypto();
            if (crypto == null) {
                Logger.w("Unexpected error! crypto is null");
                return;
            }
            switch (keysBackupState) {
                // While the backup is still being looked up, enabled or checked on the homeserver,
                // the app stays in LOADING_CRYPTO_KEYS.
                case Unknown: {
                    control.setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                }
                break;
                case CheckingBackUpOnHomeserver: {
                    control.setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                }
                break;
                // A wrong backup version is treated as fatal and moves the whole Matrix control to
                // ERROR.
                case WrongBackUpVersion: {
                    Logger.w("RCV keysBackupState " + keysBackupState.name() + " Matrix is in ERROR state.");
                    control.setState(MtrxControl.State.ERROR);
                }
                break;
                // With no backup in use, a new one is created in the mode the server policy
                // allows. If the mode is MODE_NA, initializeBackupKeys only logs and the state is
                // left as it is. reset() also enters here.
                case Disabled: {
                    int mode = getServerPassphrasePolicyAsLoadingMode();
                    Logger.i("keys backup -  initialize. apply mode:  " + mode);
                    initializeBackupKeys(mode);
                }
                break;
                case Enabling: {
                    control.setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                }
                break;
                case WillBackUp: {
                    // inboundGroupSessionsCount(false) counts all stored sessions and (true)
                    // counts the backed-up ones. For example, 40 total and 35 backed up gives 5
                    // remaining, so the state goes to loading. With 0 remaining, nothing changes
                    // here.
                    int keys = crypto.getCryptoStore().inboundGroupSessionsCount(false);
                    int backedUp = crypto.getCryptoStore().inboundGroupSessionsCount(true);
                    int remaining = keys - backedUp;
                    Logger.d("Will backup total/backuped/remaining:" + keys + "/" + backedUp + "/" + (remaining));
                    if (remaining > 0) {
                        control.setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                    }
                }
                break;
                case ReadyToBackUp: {
                    int keys = crypto.getCryptoStore().inboundGroupSessionsCount(false);
                    int backedUp = crypto.getCryptoStore().inboundGroupSessionsCount(true);
                    int remaining = keys - backedUp;
                    Logger.i("ready to backup total/backuped/remaining:" + keys + "/" + backedUp + "/" + (remaining));
                    // Only a fully backed-up store leads to ready; if any keys remain, this call
                    // does nothing. The device cleanup runs asynchronously, and setReady does not
                    // wait for it.
                    if (remaining == 0) { // everything is backed up
                        KeysVersionResult keysBackupVersion = crypto.getKeysBackup().getMKeysBackupVersion();
                        // "NA" is the placeholder version that setReady also uses for a missing
                        // version. It becomes the key under which the loaded mode is stored.
                        String backupVersion = keysBackupVersion == null ? "NA" : keysBackupVersion.getVersion();
                        cleanDevicesNotSeen(control.getMXSession());
                        setReady(backupVersion);
                    }
                }
                break;
                case BackingUp: {
                    control.setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                    KeysBackup keysBackup = crypto.getKeysBackup();
                    KeysVersionResult keysBackupVersion = keysBackup.getMKeysBackupVersion();
                    // Without a backup version, the trust check cannot run, so the method returns
                    // and leaves the loading state already set above.
                    if (keysBackupVersion == null) {
                        Logger.w("NO keys results. Shoud setup the backup keys ? ");
                        return;
                    }
                    // Trust is checked asynchronously, so the outcome is applied later in one of
                    // the two callbacks below.
                    keysBackup.getKeysBackupTrust(keysBackupVersion, new SuccessErrorCallback<KeysBackupVersionTrust>() {
                        @Override
                        public void onUnexpectedError(Exception e) {
                            Logger.w("Error get key backup trusted - key is wrong ???" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(KeysBackupVersionTrust obj) {
                            // An unusable backup keeps the app in the loading state and verifies
                            // no devices.
                            if (!obj.getUsable()) {
                                control.setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                                Logger.w("Get trusted backup keys  - Not usable - To ask for a passphrase. ? ");
                                return;
                            }
                            // verify the devices that signed the backup
                            List<KeysBackupVersionTrustSignature> signatures = obj.getSignatures();
                            for (KeysBackupVersionTrustSignature signature : signatures) {
                                final MXDeviceInfo deviceInfo = signature.getDevice();
                                if (deviceInfo != null) {
                                    Logger.d("Devices to verify verified ? " + deviceInfo.isVerified() + " is signature Valid " + signature.getValid() + " " + deviceInfo.displayName() + deviceInfo.userId + " " + deviceInfo.deviceId);
                                    // Only devices whose signature on the backup is valid and that
                                    // are not yet verified get marked verified. Signatures with no
                                    // device info are skipped.
                                    if (!deviceInfo.isVerified() && signature.getValid()) {
                                        crypto.setDeviceVerification(MXDeviceInfo.DEVICE_VERIFICATION_VERIFIED, deviceInfo.deviceId, deviceInfo.userId, new MtrxApiCallback<Void>("Verifcation device") {
                                            @Override
                                            public void onSuccess(Void info) {
                                                Logger.d("Device Verified! " + deviceInfo.displayName() + " " + deviceInfo.deviceId);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                }
                break;
                case NotTrusted: {
                    // a backup exists but is not trusted: restore it with the passphrase of the current mode
                    control.setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                    Logger.i("keys backup Not trusted. currentMode  " + control.keysLoadingMode);
                    // A restore already in progress means this event comes from that flow, so the
                    // event is dropped rather than starting a parallel restore.
                    if (restoreOngoing) {
                        Logger.i("restore key with passphrase already ongoing. discard state");
                        return;
                    }
                    // First NotTrusted with MODE_NA switches to AUTO and restores with the profile
                    // passphrase. If that fails with "Invalid recovery key", NotTrusted fires
                    // again with AUTO, which turns into MANUAL and waits for the user.
                    switch (control.keysLoadingMode) {
                        case MODE_RESET: {
                            Logger.w("WTF ? This cannot happen!");
                        }
                        break;
                        case MODE_AUTO:
                        // Both modes end in manual verification: the user enters the passphrase
                        // through startWithPassPhrase.
                        case MODE_MANUAL: { // manual
                            control.keysLoadingMode = MODE_MANUAL;
                            control.setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
                        }
                        return;
                        case MODE_NA: { // default auto mode
                            // If getPsp returns null, restoreBackupWithPassPhrase moves the
                            // control to ERROR instead of restoring.
                            control.keysLoadingMode = MODE_AUTO;
                            restoreBackupWithPassPhrase(getPsp());
                        }
                        return;
                        default: {
                            Logger.w("pending mode not handled. " + control.keysLoadingMode);
                            return;
                        }
                    }
                }

            }
        }
    };

    /**
     * Entry point once a session exists. The profile's two backup flags decide between crypto with
     * or without key backup, and if either flag is set the backup path is used.
     */
    static void setupCrypto(MXSession mtrxSession) {
        UserProfile.Matrix matrix = UserProfile.getCurrent().externalServices.Matrix;
        if (matrix == null) {
            Logger.w("WT? No matrix allowed. This should never happens.");
            return;
        }
        // without any backup keys policy, only the basic crypto is enabled
        if (!matrix.isBackupKeysAutomatedAllowed && !matrix.isBackupKeysManualAllowed) {
            setupBasicCrypto(mtrxSession);
        } else {
            setupCryptoWithBackupKeys(mtrxSession);
        }
    }

    /**
     * The ready state here is reached only later through keysBackupStateListener. This method only
     * puts the app in loading and registers the listeners.
     */
    private static void setupCryptoWithBackupKeys(final MXSession session) {
        MtrxControl control = MtrxControl.getInstance();
        control.setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
        if (session.getCrypto() != null) {
            session.getCrypto().addRoomKeysRequestListener(roomKeysRequestListener);
            KeysBackup keysBackup = session.getCrypto().getKeysBackup();
            // Removing before adding keeps repeated setups from registering the same listener
            // twice on the backup.
            keysBackup.removeListener(keysBackupStateListener);
            keysBackup.addListener(keysBackupStateListener);
        } else {
            // With no crypto yet, it is enabled first, and the listeners are attached only in the
            // success callback, once getCrypto() returns an instance.
            session.enableCrypto(true, new MtrxApiCallback<Void>("Enabling crypto - backup keys") {
                @Override
                public void onSuccess(Void unused) {
                    super.onSuccess(unused);
                    session.getCrypto().addRoomKeysRequestListener(roomKeysRequestListener);
                    session.getCrypto().getKeysBackup().removeListener(keysBackupStateListener);
                    session.getCrypto().getKeysBackup().addListener(keysBackupStateListener);
                }
            });
        }
    }

    /**
     * Without backup, nothing is left to wait for, so READY is set as soon as crypto exists.
     * Warnings about unknown devices are switched off, and room key requests are still answered.
     */
    private static void setupBasicCrypto(MXSession mtrxSession) {
        MXCrypto crypto = mtrxSession.getCrypto();
        if (crypto != null) {
            crypto.setWarnOnUnknownDevices(false);
            crypto.addRoomKeysRequestListener(roomKeysRequestListener);
            Logger.i("Crypto enabled. No backup keys");
            MtrxControl.getInstance().setState(MtrxControl.State.READY);
        } else {
            mtrxSession.enableCrypto(true, new MtrxApiCallback<Void>("Enabling basic crypto") {
                @Override
                public void onSuccess(Void unused) {
                    super.onSuccess(unused);
                    mtrxSession.getCrypto().setWarnOnUnknownDevices(false);
                    mtrxSession.getCrypto().addRoomKeysRequestListener(roomKeysRequestListener);
                    MtrxControl.getInstance().setState(MtrxControl.State.READY);
                }
            });
        }
    }

    // initialize the backup keys
    private static void initializeBackupKeys(int mode) {
        // Only MODE_AUTO and MODE_MANUAL start anything. MODE_NA and MODE_RESET reach the default
        // branch, which logs and leaves both the state and keysLoadingMode unchanged.
        Logger.in("Crate backup keys mode :" + mode);
        MtrxControl control = MtrxControl.getInstance();
        switch (mode) {
            // Auto mode builds the backup at once from the profile passphrase. Manual mode only
            // moves to WAIT_MANUAL_PASSPHRASE_SETUP and waits for setupManualPassphrase.
            case MODE_AUTO: {// automated
                control.keysLoadingMode = MODE_AUTO;
                control.forceState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                setupBackupKeys(getPsp());
            }
            break;
            case MODE_MANUAL: {// manual
                control.keysLoadingMode = MODE_MANUAL;
                control.setState(MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
            }
            break;
            default: {
                Logger.w("Something wrong here. What to do ? ");
            }
            break;
        }
    }

    // set ready due to verification/restoration success
    private static void setReady(String successVersion) {
        // A null version is stored as "NA", so getBackupKeysLoadedMode and setBackupKeysLoadedMode
        // always get a non-null key.
        String newVersion = successVersion == null ? "NA" : successVersion;
        final MtrxControl control = MtrxControl.getInstance();
        // Later ReadyToBackUp events return here, so the mode is not rechecked once the app is
        // ready.
        if (MtrxControl.State.READY == control.getState().state) {
            Logger.d("Alread ready. discard. ");
            return;
        }
        // If neither a pending mode nor a stored mode for this version is known, the mode is found
        // by test-restoring with the profile passphrase. checkAutomatedPassphrase then calls
        // setReady again with keysLoadingMode set.
        if (control.keysLoadingMode == MODE_NA && control.getBackupKeysLoadedMode(newVersion) == MODE_NA) {
            Logger.d("Loading mode unknown. Check with automted passphrase.");
            checkAutomatedPassphrase();
            return;
        }

        // A pending mode wins over the mode stored for this version.
        final int successMode = control.keysLoadingMode == MODE_NA ? control.getBackupKeysLoadedMode(newVersion) : control.keysLoadingMode;
        int expectedMode = successMode;
        if (UserProfile.getCurrent() != null) {
            UserProfile.Matrix matrix = UserProfile.getCurrent().externalServices.Matrix;
            // If both policies are allowed, any successful mode is accepted. Otherwise only the
            // allowed one is expected, and with neither allowed the expected mode is MANUAL. For
            // example, a manual restore with only automated allowed leads to
            // initializeBackupKeys(MODE_AUTO).
            if (!matrix.isBackupKeysManualAllowed || !matrix.isBackupKeysAutomatedAllowed) {
                expectedMode = matrix.isBackupKeysAutomatedAllowed ? MODE_AUTO : MODE_MANUAL;
            }
        }
        Logger.d("successMode " + successMode + " Expected mode " + expectedMode);
        // A mismatch builds a new backup in the expected mode instead of going ready.
        if (expectedMode != successMode) {
            initializeBackupKeys(expectedMode);
            return;
        }
        Logger.d("Move to ready. pendning mode: " + successMode);
        // The mode is stored under the version before keysLoadingMode is cleared, so later calls
        // for the same version can find it when nothing is pending.
        control.setBackupKeysLoadedMode(newVersion, successMode);
        control.keysLoadingMode = MODE_NA;
        MtrxControl.getInstance().setState(MtrxControl.State.READY);
    }

    /**
     * Finds out which mode produced the current backup by trying to restore it with the profile
     * passphrase. Only the result matters, and setReady is re-entered with the mode it found.
     */
    private static void checkAutomatedPassphrase() {
        final MtrxControl control = MtrxControl.getInstance();
        control.getMXSession().getCrypto();
        final KeysBackup keysBackup = control.getMXSession().getCrypto().getKeysBackup();
        final KeysVersionResult keysVersionResult = keysBackup.getMKeysBackupVersion();
        if (keysVersionResult == null) {
            Logger.e("Key backup version is null. But ready ? Unexpected.");
            return;
        }
        final String psp = getPsp();
        if (psp == null) {
            Logger.e("Unexpected error. Cannot get PSP. Restoring backup keys.");
            return;
        }
        keysBackup.restoreKeyBackupWithPassword(keysVersionResult, psp, null, MtrxControl.getInstance().getMXSession().getMyUserId(), stepListener, new MtrxApiCallback<ImportRoomKeysResult>("Check Automated Passphrase") {

            @Override
            public void onUnexpectedError(Exception e) {
                super.onUnexpectedError(e);
                // Only the "Invalid recovery key" message means manual mode. Any other error
                // leaves the mode and the state untouched, so the app does not become ready
                // through this path.
                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Invalid recovery key")) {
                    Logger.e("Manual Mode detected. Automated passphrase  is unrecoginized");
                    control.keysLoadingMode = MODE_MANUAL;
                    setReady(keysVersionResult.getVersion());
                    return;
                }
            }

            @Override
            public void onSuccess(ImportRoomKeysResult importRoomKeysResult) {
                super.onSuccess(importRoomKeysResult);
                Logger.d("Auto Mode detected.");
                control.keysLoadingMode = MODE_AUTO;
                setReady(keysVersionResult.getVersion());
            }
        });
    }

    /**
     * Shared by automatic setup, manual setup and updatePassPhrase. prepareKeysBackupVersion
     * derives the backup data from the passphrase, and createKeysBakup then creates the version on
     * the server.
     */
    private static void setupBackupKeys(String passPhrase) {
        Logger.in();
        final MXCrypto crypto = MtrxControl.getInstance().getMXSession().getCrypto();
        if (crypto == null) {
            Logger.w("Crypto is null. cannot setup the backup keys");
            return;
        }
        crypto.getKeysBackup().prepareKeysBackupVersion(passPhrase, null, new SuccessErrorCallback<MegolmBackupCreationInfo>() {
            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("Unexpected error setup keys backup ");
                // A failure to prepare the backup moves the control to ERROR, and no version is
                // created.
                MtrxControl.getInstance().setState(MtrxControl.State.ERROR);
            }

            @Override
            public void onSuccess(MegolmBackupCreationInfo megolmBackupCreationInfo) {
                // A null result with success is only logged, and the app stays in whatever loading
                // state the caller set.
                if (megolmBackupCreationInfo != null) {
                    createKeysBakup(crypto.getKeysBackup(), megolmBackupCreationInfo);
                } else {
                    Logger.w("Unexpected on success. megolmBackupCreationInfo is null.");
                }
            }
        });
    }

    /**
     * Only logs the new version on success. This method does not change the control state, so any
     * later step must come from the backup state listener.
     */
    private static void createKeysBakup(KeysBackup keysBackup, MegolmBackupCreationInfo megolmBackupCreationInfo) {
        // the key backup version
        keysBackup.createKeysBackupVersion(megolmBackupCreationInfo, new MtrxApiCallback<KeysVersion>(" creating Key backup") {
            @Override
            public void onSuccess(KeysVersion keysVersion) {
                Logger.d("Get a key version " + keysVersion.getVersion());
            }
        });
    }

    /**
     * Imports the keys of the current backup version using a passphrase, then trusts that version.
     * It is called from the NotTrusted branch with the profile passphrase, or from the passphrase
     * dialog with the user's input.
     */
    private static void restoreBackupWithPassPhrase(String passPhrase) {
        Logger.in();
        // A null passphrase, such as getPsp returning null, is treated as fatal and sets ERROR
        // before any network call.
        if (passPhrase == null) {
            Logger.e("Passphrase is null. This should never happen.");
            MtrxControl.getInstance().setState(MtrxControl.State.ERROR);
            return;
        }
        MXCrypto crypto = MtrxControl.getInstance().getMXSession().getCrypto();
        if (crypto == null) {
            Logger.w("WT? Crypto is null");
            return;
        }
        final KeysBackup kb = crypto.getKeysBackup();
        final KeysVersionResult keysVersionResult = kb.getMKeysBackupVersion();
        if (keysVersionResult == null) {
            Logger.w("NO keys results. Shoud setup the backup keys ? ");
            return;
        }
        // Set only after all the guards pass, so an early return never leaves the flag stuck at
        // true.
        restoreOngoing = true;
        String userId = MtrxControl.getInstance().getMXSession().getMyUserId();
        Logger.d("Start restoring!");
        kb.restoreKeyBackupWithPassword(keysVersionResult, passPhrase, null, userId, stepListener, new MtrxApiCallback<ImportRoomKeysResult>("Restoring backup keys") {
            @Override
            public void onNetworkError(Exception e) {
                // Each failure clears the flag, so the next NotTrusted event can start a new
                // restore.
                super.onNetworkError(e);
                restoreOngoing = false;
            }

            @Override
            public void onMatrixError(MatrixError e) {
                super.onMatrixError(e);
                restoreOngoing = false;
            }

            @Override
            public void onUnexpectedError(Exception e) {
                super.onUnexpectedError(e);
                restoreOngoing = false;
                // The flag is cleared before NotTrusted is fired again, so the listener does not
                // drop the event. The mode switch then asks the user for a passphrase. Other
                // unexpected errors only clear the flag.
                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Invalid recovery key")) {
                    // a wrong passphrase is only recognizable by the error message
                    Logger.e("Invalid recovery key has been detected. Ask for manual passphrase. Generate a new not trusted event.");

                    keysBackupStateListener.onStateChange(KeysBackupStateManager.KeysBackupState.NotTrusted);
                    return;
                }
            }

            @Override
            public void onSuccess(ImportRoomKeysResult importRoomKeysResult) {
                super.onSuccess(importRoomKeysResult);
                restoreOngoing = false;
                // After a successful import, the version is marked trusted. Ready is not set here,
                // and this callback only logs.
                kb.trustKeysBackupVersion(keysVersionResult, true, new MtrxApiCallback<Void>("trustKeyBackupVersion") {
                    @Override
                    public void onSuccess(Void unused) {
                        Logger.i("Restore key backup COMPLETE!");
                    }
                });
            }
        });
    }

    /**
     * Returns null when no profile is loaded or Matrix is not supported for it.
     * restoreBackupWithPassPhrase and checkAutomatedPassphrase check for that null.
     */
    private static String getPsp() {
        UserProfile profile = UserProfile.getCurrent();
        if (profile == null || !profile.isMatrixSupported) {
            Logger.w("UserProfile not ready or not allowed.!");
            return null;
        }
        return profile.externalServices.Matrix.psp;
    }

    // automatic verification
    public static void verifyDevices(List<String> membersIds) {
        // Marks every device of each given user as verified unless it already is, with no user
        // confirmation. Results go to callbackForNothing.
        MXCrypto crypto = MtrxControl.getInstance().getMXSession().getCrypto();
        for (String userId : membersIds) {
            for (MXDeviceInfo info : crypto.getUserDevices(userId)) {
                Logger.d("Device verified ?  " + info.isVerified() + " unknown ? " + info.isUnknown() + " displayName " + info.displayName() + " deviceID " + info.deviceId);
                if (info.isVerified()) {
                    continue;
                }
                crypto.setDeviceVerification(MXDeviceInfo.DEVICE_VERIFICATION_VERIFIED, info.deviceId, userId, callbackForNothing);
            }
        }
    }

    // automatic verification
    public static void handleUnknownDevices(String roomId) {
        // An unknown room id gives an empty member list, so no device is touched.
        MtrxRoom room = MtrxRooms.getRoom(roomId);
        MXCrypto crypto = MtrxControl.getInstance().getMXSession().getCrypto();
        List<String> membersIds = room == null ?
                new ArrayList<String>() :
                room.getMembersIds();
        for (String userId : membersIds) {
            for (MXDeviceInfo info : crypto.getUserDevices(userId)) {
                Logger.d("Device verified ?  " + info.isVerified() + " unknown ? " + info.isUnknown() + " displayName " + info.displayName() + " deviceID " + info.deviceId);
                if (info.isVerified()) {
                    continue;
                }
                crypto.setDeviceVerification(MXDeviceInfo.DEVICE_VERIFICATION_VERIFIED, info.deviceId, userId, callbackForNothing);
            }
        }
    }

    // start with user action
    public static void startWithPassPhrase(final Activity activity, boolean cancelable, int titleId) {
        // Acts only when the backup state is NotTrusted. In that case it shows the passphrase
        // dialog, and any other state is only logged.
        MXSession session = MtrxControl.getInstance().getMXSession();
        MXCrypto crypto = session.getCrypto();
        final KeysBackup keysBackup = crypto.getKeysBackup();
        switch (keysBackup.getState()) {
            case NotTrusted: {
                MtrxPopupPassphrase.showNotTrustedPassphrase(activity, cancelable, titleId, new MtrxPopupPassphrase.PassPhraseCallback() {
                    @Override
                    public void success(String passPhrase) {
                        Logger.d("Start restoring");
                        MtrxControl.getInstance().setState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                        restoreBackupWithPassPhrase(passPhrase);
                    }

                    @Override
                    public void cancel() {
                        Logger.i("Passphrase has been canceled. Do not setup");
                    }

                    @Override
                    public void error(int code) {
                        Logger.w("Error on dialop passphrase. Do not setup");
                    }
                });
            }
            break;
            default: {
                Logger.i("State not handled! Process stopped!" + keysBackup.getState().name());
            }
        }
    }

    /**
     * Allowed only while READY. It forces loading, sets manual mode and builds a new backup
     * version through setupBackupKeys with oldPassphrase. Any other state is only logged.
     */
    public static void updatePassPhrase(String oldPassphrase, final String passPhrase) {
        MtrxControl control = MtrxControl.getInstance();
        switch (control.getState().state) {
            case READY: {
                Logger.i("Will proceed to update passphrase!");
                control.forceState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                control.keysLoadingMode = MODE_MANUAL;
                setupBackupKeys(oldPassphrase);

            }
            break;
            default: {
                Logger.w("Update passphrase is not allowed in this state " + MtrxControl.getInstance().getState().state);
            }

        }
    }

    /**
     * Accepted from READY or WAIT_MANUAL_PASSPHRASE_SETUP. It creates a new backup version from
     * newPassphrase in manual mode, so a later setReady expects MODE_MANUAL.
     */
    public static void setupManualPassphrase(String newPassphrase) {
        MtrxControl control = MtrxControl.getInstance();
        if (control == null) {
            Logger.w("Unexpected Error MtrxControl is null !!");
            return;
        }
        switch (control.getState().state) {
            case READY:
            case WAIT_MANUAL_PASSPHRASE_SETUP: {
                Logger.i("Will proceed to setup the manual passphrase!");
                control.forceState(MtrxControl.State.LOADING_CRYPTO_KEYS);
                control.keysLoadingMode = MODE_MANUAL;
                setupBackupKeys(newPassphrase);
            }
            break;
            default: {
                Logger.w("Update passphrase is not allowed in this state " + MtrxControl.getInstance().getState().state);
            }

        }
    }

    /**
     * Replays the Disabled state through the listener, so the backup is rebuilt in the mode the
     * current policy allows.
     */
    public static void reset() {
        keysBackupStateListener.onStateChange(KeysBackupStateManager.KeysBackupState.Disabled);
    }

    /**
     * Automated wins when both are allowed. For example, automated false and manual true gives
     * MODE_MANUAL. A missing profile or no policy gives MODE_NA, and initializeBackupKeys does
     * nothing with that.
     */
    private static int getServerPassphrasePolicyAsLoadingMode() {
        UserProfile profile = UserProfile.getCurrent();
        if (profile == null) {
            Logger.w("Unexpected Error. UserProfile is null.! Process init keybackup stopped.");
            return MtrxKeys.MODE_NA;
        }
        if (profile.externalServices.Matrix.isBackupKeysAutomatedAllowed) {
            return MODE_AUTO;
        }
        if (profile.externalServices.Matrix.isBackupKeysManualAllowed) {
            return MODE_MANUAL;
        }
        Logger.w("Unexpected Error. Keys backup no Policy detected. Should start basic cryto ? .");
        return MtrxKeys.MODE_NA;
    }

    /**
     * Deletes this account's other devices that have been inactive too long. It runs after every
     * key has been backed up, and its result is not awaited.
     */
    private static void cleanDevicesNotSeen(final MXSession session) {
        Logger.in("clean devices");
        session.getDevicesList(new SimpleApiCallback<DevicesListResponse>() {
            @Override
            public void onSuccess(DevicesListResponse devicesListResponse) {
                String myDeviceId = session.getCredentials().deviceId;
                Logger.in("clean devices" + devicesListResponse.devices.size());

                DeviceInfo currentDevice = null;
                // Finds this device's entry by id, ignoring case. If the entry is absent,
                // currentDevice stays null, and only the 12-month rule can delete anything.
                for (DeviceInfo device : devicesListResponse.devices) {
                    if (device.device_id.equalsIgnoreCase(myDeviceId)) {
                        currentDevice = device;
                    }
                }
                // Both cutoffs are counted back from now on the local calendar. A device last seen
                // 8 months ago is inside the 12-month window, so it is deleted only through the
                // same-name rule below.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, -6);
                long olderSync6Month = cal.getTimeInMillis();

                Calendar cal2 = Calendar.getInstance();
                cal2.add(Calendar.MONTH, -12);
                long olderSync12Month = cal2.getTimeInMillis();
                Logger.d("will are deleted not seen < " + olderSync6Month + " or " + olderSync12Month);

                // other devices not seen for 12 months, or for 6 months with the same name as this one, are deleted
                for (DeviceInfo device : devicesListResponse.devices) {

                    // The current device is never deleted. Inactivity over 12 months deletes a
                    // device whatever its name is.
                    if (!device.device_id.equalsIgnoreCase(myDeviceId)
                            && device.last_seen_ts < olderSync12Month) {
                        MtrxControl.getInstance().simpleDeleteDevice(device.device_id, callbackForNothing);
                    } else if (!device.device_id.equalsIgnoreCase(myDeviceId)
                            && device.last_seen_ts < olderSync6Month
                            && currentDevice != null
                            && device.display_name != null
                            && device.display_name.equalsIgnoreCase(currentDevice.display_name)) {
                        // A device last seen between 6 and 12 months ago is deleted only if its
                        // display name matches this device's name, ignoring case. Devices with no
                        // name are kept.
                        MtrxControl.getInstance().deleteDevice(device.device_id, callbackForNothing);
                    }
                }

            }
        });
    }
}
