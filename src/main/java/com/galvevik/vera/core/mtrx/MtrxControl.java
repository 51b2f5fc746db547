/*
 * Runs one process-wide Matrix client session and exposes it to the rest of the app through static
 * helpers and EventBus events. A UserProfile event either restores credentials saved in a private
 * SharedPreferences file or starts a password login. On success it builds the file store, data
 * handler and MXSession, registers an HTTP pusher and starts the event stream. A State value
 * tracks progress and is republished as a sticky MtrxState on each change. Key export and import,
 * sync actions and the two logout paths all work on the single instance, and each logout swaps in
 * a fresh instance that must be registered again through intialize.
 */
package com.galvevik.vera.core.mtrx;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.ContentManager;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.listeners.ProgressListener;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.data.ImportRoomKeysResult;
import org.matrix.androidsdk.crypto.model.rest.DeleteDeviceAuth;
import org.matrix.androidsdk.crypto.model.rest.DeleteDeviceParams;
import org.matrix.androidsdk.crypto.rest.CryptoRestClient;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.data.store.MXFileStore;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.client.LoginRestClient;
import org.matrix.androidsdk.rest.client.PushersRestClient;
import org.matrix.androidsdk.rest.model.login.Credentials;
import org.matrix.androidsdk.rest.model.login.PasswordLoginParams;
import org.matrix.androidsdk.ssl.UnrecognizedCertificateException;

/**
 * Matrix Session.
 */

public class MtrxControl {


    /**
     * The singleton is replaced by a fresh object on every logout, so a reference kept from an
     * earlier getInstance call can point to a discarded session.
     */
    private static MtrxControl instance = new MtrxControl();
    /**
     * Private preferences file shared by credentials, the prefix and the backup-key modes;
     * resetCredentials clears all of them together.
     */
    private static final String KEY_STORAGE_FILE = "mtrx-storage";
    private static final String KEY_CREDENTIALS = "credentials";
    /**
     * Used on its own for the latest mode, and as a prefix joined to a key ID for per-key modes.
     */
    private static final String KEY_VERSION_LOADEDMODE = "backupKeysLoadedMode";

    /**
     * One-shot flag: activeOnNewRoom arms it, and the next onNewRoom callback clears it whether or
     * not it was armed, so only the first new room after arming triggers the delayed refresh.
     */
    private static boolean onNewRoomIsActive = false;


    /**
     * The isRegistered check makes repeated calls harmless. It must be called again after either
     * logout, because the replacement instance is not registered and would otherwise miss
     * UserProfile and MtrxSyncAction events.
     */
    public static void intialize() {

        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
    }

    /**
     * Stops streaming and detaches listeners without a server logout and without clearing stored
     * credentials, so a later profile for the same user restores the session from those
     * credentials instead of logging in again.
     */
    public static void lazyLogout() {

        Logger.in("Start lazyLogout Matrix");

        MtrxDraft.reset(App.getAppContext());
        if (instance != null) {

            MXDataHandler dh = instance.getMXDataHandler();
            if (dh != null) {
                dh.setRequestNetworkErrorListener(null);
                dh.removeListener(instance.mtrxEventListener);
                // Reaching here means the session is non-null, because getMXDataHandler returns
                // null when there is no session.
                instance.mtrxSession.stopEventStream();
            }
            if (EventBus.getDefault().isRegistered(instance)) {
                EventBus.getDefault().unregister(instance);
            }
            MtrxNotifications.destroy();

            // The new instance starts IDLE with no session, so isReady is false and isIdle is true
            // until a profile event arrives.
            instance = new MtrxControl();
        }

    }

    /**
     * Removes the saved credentials before sending the server logout, so the next profile event
     * fails isSameUser and goes through a password login. The logout result is only logged and
     * does not change state.
     */
    public static void trueLogout() {
        Logger.in("Start Logout Matrix. session exists ? " + instance.getMXSession());
        MtrxNotifications.destroy();
        if (instance.getMXSession() != null) {

            SharedPreferences prefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
            prefs.edit().remove(KEY_CREDENTIALS).apply();
            instance.getMXDataHandler().setRequestNetworkErrorListener(null);
            // The rest client is built from hsConfig, which still carries the session's
            // credentials bound in startMtrxSession.
            new LoginRestClient(instance.hsConfig).logout(new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void info) {
                    Logger.d("Logout Matrix sucessfull.");
                }

                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("Logout Matrix Network error " + e.getMessage());
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    Logger.w("Logout Matrix MatrixError " + e.mErrorBodyAsString);

                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w("Logout Matrix Unexpected " + e.getMessage());
                    Logger.w(e.getMessage());
                }
            });
        }
        // Unregistering happens even when no session existed, so the old instance stops receiving
        // events in every case.
        if (EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
        instance = new MtrxControl();

    }

    /**
     * READY alone is not enough; a session object must also exist.
     */
    public static boolean isReady() {
        return (null != instance && instance.state == State.READY && instance.mtrxSession != null);
    }

    /**
     * A missing instance counts as idle.
     */
    public static boolean isIdle() {
        return (null == instance || instance.state == State.IDLE);
    }

    public static MtrxControl getInstance() {
        return instance;
    }


    /**
     * Close failures are logged and swallowed so the caller's success or error path still runs;
     * null is ignored.
     */
    private static void closeStream(Closeable cs) {
        if (cs != null) {
            try {
                cs.close();
            } catch (Exception e) {
                Logger.w("Error:" + e.getMessage());
            }
        }
    }

    /*
     * Export keys from store.
     */
    public static boolean exportRoomKeys(final String password, final String keyFileName) {

        // A true result only means the export request was submitted. The outcome arrives later as
        // an MtrxKeysExportSuccess or MtrxKeysExportError event.
        if (!isReady()) {
            Logger.w("Cannot export keys. MtrxControl not ");
            return false;
        }


        if (instance.getMXSession().getCrypto() == null) {
            Logger.w("Crypto not enabled. Unexptectd");
            return false;
        }

        // The crypto module encrypts the room keys with the password and hands back the file
        // bytes, which onSuccess writes to disk.
        instance.mtrxSession.getCrypto().exportRoomKeys(password, new ApiCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] info) {
                Logger.i("Key is correctly generated!");
                Logger.d("Start to save.");

                // create a dump file
                BufferedOutputStream bos = null;

                try {

                    // Any failure while resolving or writing the public Downloads file is caught
                    // below and reported as an export error event.
                    File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // For example, keyFileName "keys.txt" gives "<Downloads>/keys.txt".
                    // FileOutputStream without append overwrites an existing file of that name.
                    String path = sdCard.toString() + "/" + keyFileName;

                    File file = new File(path);

                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    bos.write(info);
                    bos.flush();


                    // The stream is flushed and closed before the success event, so listeners
                    // given the path see a complete file.
                    MtrxControl.closeStream(bos);

                    Logger.i("Key is correctly exported!");
                    Logger.d("Path " + path);

                    MtrxControl.MtrxKeysExportSuccess evt = new MtrxControl.MtrxKeysExportSuccess(path);

                    EventBus.getDefault().post(evt);

                } catch (Exception e) {
                    Logger.w("ERROR " + e.getLocalizedMessage());
                    // closeStream accepts null, so this also works when the failure happened
                    // before the stream was opened.
                    MtrxControl.closeStream(bos);
                    EventBus.getDefault().post(new MtrxControl.MtrxKeysExportError());
                }

            }


            @Override
            public void onNetworkError(Exception e) {
                Logger.w("Key error " + e.getMessage());
                EventBus.getDefault().post(new MtrxControl.MtrxKeysExportError());
            }


            @Override
            public void onMatrixError(MatrixError e) {
                Logger.w("Key error " + e.mErrorBodyAsString);
                EventBus.getDefault().post(new MtrxControl.MtrxKeysExportError());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Logger.w("Key device error " + e.getMessage());
                EventBus.getDefault().post(new MtrxControl.MtrxKeysExportError());
            }


        });

        return true;


    }


    /**
     * Same contract as exportRoomKeys: true means the import was submitted and the result arrives
     * as an MtrxKeysImportSuccess or MtrxKeysImportError event. The data array must be non-null,
     * and an empty array is rejected with false.
     */
    public static boolean importRoomKeys(final byte[] data, final String password) {

        if (!isReady()) {
            Logger.w("MtrxControl not ready. Unexpected");
            return false;
        }
        if (data.length == 0) {
            Logger.w("Cannot import. array of keys in empty. Unexpected.");
            return false;
        }

        if (instance.getMXSession().getCrypto() == null) {
            Logger.w("Crypto not enabled. Unexptectd");
            return false;
        }

        try {


            Logger.d("Start importRoomKeys size" + data.length);

            // The progress listener only logs.
            ProgressListener pl = new ProgressListener() {
                @Override
                public void onProgress(int total, int progress) {
                    Logger.d("Import key in progress " + total + "/" + progress);

                }
            };
            instance.mtrxSession.getCrypto().importRoomKeys(data, password, pl, new ApiCallback<ImportRoomKeysResult>() {
                @Override
                public void onSuccess(ImportRoomKeysResult info) {
                    Logger.i("Key is correctly imported. " + info);
                    EventBus.getDefault().post(new MtrxControl.MtrxKeysImportSuccess());

                }

                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("Key import error " + e.getMessage());
                    EventBus.getDefault().post(new MtrxControl.MtrxKeysImportError());
                }


                @Override
                public void onMatrixError(MatrixError e) {
                    Logger.w("Key import error " + e.mErrorBodyAsString);
                    EventBus.getDefault().post(new MtrxControl.MtrxKeysImportError());
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w("Key import device error " + e.getMessage());
                    EventBus.getDefault().post(new MtrxControl.MtrxKeysImportError());
                }

            });
        } catch (Exception e) {
            // Only exceptions thrown while submitting the import are caught here; asynchronous
            // failures come through the callback above.
            Logger.w("Cannot import keys ", e);
        }

        return true;


    }


    /**
     * Arms the one-shot flag read by onNewRoom; passing false disarms it.
     */
    public static void activeOnNewRoom(boolean was) {
        onNewRoomIsActive = was;
    }


    /**
     * Posted after the key file has been written; the file name field holds the full path built in
     * exportRoomKeys.
     */
    public static class MtrxKeysExportSuccess {
        String fileName;

        public MtrxKeysExportSuccess(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

    }


    public static class MtrxKeysImportSuccess {


    }

    public static class MtrxKeysImportError {

    }

    public static class MtrxKeysExportError {


    }


    /**
     * Preferences key for the prefix taken from the Matrix profile.
     */
    private static final String KEY_ISTRAPREFIX = "istraPrefix";

    /**
     * Carries one of the START, STOP or ONE_SHOT codes to the background subscriber; any other
     * value is logged and discarded there.
     */
    public static class MtrxSyncAction {

        public final static int START = 1;
        public final static int STOP = 2;
        public final static int ONE_SHOT = 3;

        final int action;

        public MtrxSyncAction(int action) {
            this.action = action;
        }
    }

    /**
     * The subscriber calls mtrxSession without a null check, so posting through this method, which
     * drops the action unless isReady, keeps that call from seeing a missing session.
     */
    public static void synch(MtrxControl.MtrxSyncAction action) {

        if (!isReady()) {
            return;
        }
        EventBus.getDefault().post(action);
    }


    /**
     * IDLE is the initial state and the state after a bad-token reset; login failures move to
     * ERROR.
     */
    public enum State {

        IDLE, WAIT_MANUAL_PASSPHRASE_VERIFICATION, WAIT_MANUAL_PASSPHRASE_SETUP, LOADING_CRYPTO_KEYS, ERROR, READY
    }


    /***************************************************************************************************************
     * Instance
     ****************************************************************************************************************/

    private HomeServerConnectionConfig hsConfig = null;
    private MXSession mtrxSession = null;
    private ContentManager mtrxContentManager = null;
    /**
     * Blocks a second login while one is in flight. It is set before login or restore and cleared
     * when startMtrxSession finishes or when the login callback fails.
     */
    private boolean loginPending = false;
    private State state = State.IDLE;
    /**
     * Captured from the store's own user once the store is opened in startMtrxSession.
     */
    private String mtrxUserID = null;
    /**
     * Same default the preference readers return when nothing is stored.
     */
    int keysLoadingMode = 23;

    /**
     * Track backup key id used to read/write in shared preference
     */

    void setBackupKeysLoadedMode(String keyID, int mode) {

        // Both entries are written in one edit. For example, keyID "v2" with mode 1 stores
        // backupKeysLoadedModev2=1 and backupKeysLoadedMode=1, so the unsuffixed entry always
        // holds the last mode written for any key.
        SharedPreferences prefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(KEY_VERSION_LOADEDMODE + keyID, mode);
        ed.putInt(KEY_VERSION_LOADEDMODE, mode).apply();

    }

    /**
     * Returns 23 when nothing was stored for this key ID.
     */
    int getBackupKeysLoadedMode(String keyID) {
        SharedPreferences prefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_VERSION_LOADEDMODE + keyID, 23);
    }

    /**
     * Reads the unsuffixed entry, which holds the mode last written for any key ID.
     */
    public int getBeysBackupLoadedMode() {
        SharedPreferences prefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_VERSION_LOADEDMODE, 23);
    }

    /**
     * Lets a session restore keep an existing prefix rather than overwrite it.
     */
    private boolean containsIstraprefix() {

        SharedPreferences prefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
        return prefs.contains(KEY_ISTRAPREFIX);
    }


    public String getKeyIstraprefix() {

        SharedPreferences prefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ISTRAPREFIX, "");
    }

    private void setKeyIstraprefix(String prefix) {
        SharedPreferences prefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_ISTRAPREFIX, prefix).apply();
    }


    /**
     * Sets the state even when the current state is READY.
     *
     * @param s
     */
    void forceState(State s) {
        // Still a no-op when the requested state equals the current one, because setState checks
        // equality before the force flag.
        setState(s, true);
    }

    /**
     * Only the transition rule depends on force. For example, when the state is READY and
     * LOADING_CRYPTO_KEYS is requested without force, the state stays READY, yet the rooms fetch
     * still runs and MtrxState(READY) is posted again.
     */
    private void setState(State aState, boolean force) {

        // The equality check avoids reposting a duplicate sticky event and refetching rooms.
        if (state == aState) {
            Logger.i("Mtrx discard " + state.name());
            return;
        }

        String prevState = state.name();
        // Unless a state is explicitly force by doing it through the forceState(..) , the state leaves READY
        // only to go to ERROR
        if (force || (state != State.READY || aState == State.ERROR)) {
            state = aState;
        }

        // Automatically superseed the rooms fetch
        if (state == State.READY) {
            // Checks the resulting state, so it also fires when a blocked transition left the
            // state at READY.
            MtrxRooms.fetch(true);

        }
        Logger.in("state current " + prevState + " to : " + aState.name());
        // Posting as sticky replaces the previous MtrxState, so a subscriber that registers later
        // immediately gets the latest state.
        EventBus.getDefault().postSticky(new MtrxState(state));
    }

    /**
     * Returns a fresh wrapper holding the current value; later changes do not affect it.
     */
    public MtrxState getState() {
        return new MtrxState(state);
    }

    void setState(State aState) {

        setState(aState, false);
    }

    /**
     * Requires hsConfig to be set and credentials to be non-null, because the credentials' device
     * ID is read after binding. The order matters: credentials are bound before the store is
     * built, the store is opened before the user ID is read, and loginPending is cleared only
     * after the stream has started, so profile events that arrive meanwhile are ignored.
     */
    private void startMtrxSession(Credentials credentials) {


        Logger.in();
        Context ctx = App.getAppContext();

        if (ctx == null) {
            Logger.e("Unexpected error App context is null. Cannot proceed");
            return;
        }
        // bind the credentials to the home server config
        final ContextWrapper cwrap = new ContextWrapper(ctx);
        // Rest clients built later from hsConfig, such as the pusher and logout clients, carry
        // these credentials.
        hsConfig.setCredentials(credentials);
        MXFileStore dataStore = new MXFileStore(hsConfig, false, cwrap);


        final MXDataHandler dataHandler = new MXDataHandler(dataStore, credentials);
        // The store and the data handler reference each other, so this link is needed before the
        // session is built.
        dataStore.setDataHandler(dataHandler);
        mtrxSession = new MXSession.Builder(hsConfig, dataHandler, cwrap).build();
        dataHandler.setRequestNetworkErrorListener(new MXDataHandler.RequestNetworkErrorListener() {
            @Override
            public void onConfigurationError(String matrixErrorCode) {

                Logger.e("On StartMtrxSession. Matrix cannot be started? " + matrixErrorCode);
                // Only an unknown token is handled. It wipes the session and every stored
                // preference, then refetches the profile, which re-enters onMessageEvent and, with
                // no saved credentials, performs a password login.
                if (TextUtils.equals(matrixErrorCode, "M_UNKNOWN_TOKEN")) {
                    Logger.e("On start Session . UNKNOWN_TOKEN. Should we login again ? ");

                    resetOnBadToken(true);
                }


            }

            @Override
            public void onSSLCertificateError(UnrecognizedCertificateException e) {

                Logger.w("on StartMtrxSession Error SSL certificate " + e.getMessage());


            }
        });
        // Crypto is enabled only when the credentials include a device ID; the login callback
        // rejects credentials without one.
        if (!TextUtils.isEmpty(hsConfig.getCredentials().deviceId)) {
            mtrxSession.enableCryptoWhenStarting();
        }
        dataHandler.addListener(mtrxEventListener);


        // Opening the store loads cached data, including the user and the sync token read below.
        dataStore.open();
        mtrxUserID = mtrxSession.getMyUser().user_id;

        UserProfile.Matrix mtrx = null;

        if (UserProfile.getCurrent() != null)
            mtrx = UserProfile.getCurrent().externalServices.Matrix;


        // The pusher is registered on every session start whose current profile has a Matrix
        // block, using the push key and gateway URL from that profile.
        if (mtrx != null) {
            // Automatically add the pusher. TODO state should be consntrained by matrix ?


            String profileName = "mobile_" + UserProfile.getCurrent().userId;
            PushersRestClient pushClient = new PushersRestClient(hsConfig);

            String url = mtrx.istraPushGwURL;
            String match = mtrx.istraPushKey;
            pushClient.addHttpPusher(match//pusherKey
                    , "com.galvevik.vera" //appId
                    , profileName //profilTag
                    , "en" //language
                    , "app.example" // app name
                    , Build.MANUFACTURER + "-" + Build.MODEL // deviceName
                    , url
                    , false
                    , true
                    , new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void info) {
                            Logger.d("Pusher OK");
                        }

                        @Override
                        public void onNetworkError(Exception e) {
                            Logger.w("Unexpected network error " + e.getMessage());
                        }

                        @Override
                        public void onMatrixError(MatrixError e) {
                            Logger.w("Matrix error on adding pushRules.  " + e.mErrorBodyAsString);
                        }

                        @Override
                        public void onUnexpectedError(Exception e) {
                            Logger.w("Matrix error on adding pushRules.  " + e.getMessage());
                        }
                    });
        }


        // Starts the event stream from the sync token kept in the file store.
        String tk = mtrxSession.getCurrentSyncToken();
        mtrxSession.startEventStream(tk);
        loginPending = false;
        Logger.out();

    }


    /**
     * Sticky event carrying the current state.
     */
    public class MtrxState {

        /**
         * MtrxState is an inner class, so each event holds a reference to the MtrxControl instance
         * that created it.
         */
        public final State state;

        public MtrxState(State s) {
            state = s;
        }
    }


    /**
     * Singleton event listener to capture events.
     * TODO externalize.
     */
    private MXEventListener mtrxEventListener = new MXEventListener() {

        private static final String TAG = "RCV Event MXEventListner";
        // Stays false until the initial sync completes, so notification counters are not set up
        // from earlier chunks.
        private boolean isLive = false;


        @Override
        public void onInitialSyncComplete(String s) {
            Logger.i("RCV Event MXEventListnerInital Sync is complete. Ready. Version: " + getMXSession().getVersion(true));
            // Crypto setup waits for the initial sync, when the session's data is loaded.
            MtrxKeys.setupCrypto(mtrxSession);
            isLive = true;
        }

        private static final String MTRX_RCV_ONCREATE = "Mtrx RCV onNewRoom";


        @Override
        public void onNewRoom(String roomId) {

            Logger.i(MTRX_RCV_ONCREATE + " onNewRoomIsActive ? " + onNewRoomIsActive + " roomId " + roomId);
            // new Handler() binds to the calling thread's Looper and throws if that thread has
            // none, which the catch below logs. The refresh and NewRoomCreated event run 3000 ms
            // later on that Looper.
            if (onNewRoomIsActive) {
                try {

                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            MtrxRooms.fetch(true);
                            MtrxRooms.NewRoomCreated evt = new MtrxRooms.NewRoomCreated(roomId);
                            EventBus.getDefault().post(evt);

                        }
                    }, 3000);
                } catch (Exception e) {
                    Logger.e("Unexpected exception, e");
                }
            }
            onNewRoomIsActive = false;

        }


        @Override
        public void onLiveEventsChunkProcessed(String s, String s1) {
            super.onLiveEventsChunkProcessed(s, s1);

            // Chunks processed before the initial sync completes are ignored.
            if (!isLive) return;
            MtrxNotifications.initCounters();

        }

    };


    /**
     * On success the credentials are validated, saved as JSON and used to start the session. Each
     * failure clears loginPending and moves to ERROR, so a later profile event can retry.
     */
    private SimpleApiCallback<Credentials> mtrxLoginCallBack = new SimpleApiCallback<Credentials>() {
        @Override
        public void onSuccess(Credentials credentials) {


            Context ctx = App.getAppContext();

            if (ctx == null) {
                Logger.w("Login Matrix App context is null. This is unexpected. Cannot proceed.");

                return;
            }
            if (credentials == null) {
                Logger.e("Login Matrix return credentials null. This is unexpected. Cannot proceed.");

                loginPending = false;
                setState(State.ERROR);

                return;
            }

            // Credentials without a device ID are treated as a failed login.
            if (credentials.deviceId == null) {
                Logger.w("Login Matrix Matrix device ID is null. Unexpected");


                loginPending = false;
                setState(State.ERROR);
                return;
            }


            SharedPreferences prefs = ctx.getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();

            // A failure to save does not stop the session from starting. The next profile event
            // then finds no stored credentials and logs in again.
            try {
                JSONObject o = credentials.toJson();
                String s = o.toString();
                Logger.d("Save JSON credential");
                ed.putString(KEY_CREDENTIALS, s).apply();
            } catch (Exception ex) {

                Logger.w("Unexpected error unable to save mtrx credentials");
            }

            startMtrxSession(credentials);

        }

        @Override
        public void onNetworkError(Exception e) {
            loginPending = false;
            setState(State.ERROR);
            Logger.w("NetworkError " + e.getMessage());
        }

        @Override
        public void onMatrixError(MatrixError e) {
            loginPending = false;

            Logger.e("Login Matrix Error " + e.errcode + "/" + e.getMessage() + "/" + e.error + "/" + e.mReason + "/" + e.mErrorBodyAsString);

            setState(State.ERROR);
        }

        @Override
        public void onUnexpectedError(Exception e) {
            loginPending = false;
            setState(State.ERROR);
            Logger.w("UnexpectedError " + e.getMessage());
        }
    };


    /**
     * Instances come only from the static field, at class load and on each logout.
     */
    private MtrxControl() {

    }


    /**
     * Parses the stored credentials JSON, null when absent or unreadable.
     */
    private Credentials getCredentials(String json) {

        // Returns null for null input or JSON that cannot be parsed; callers treat null as no
        // usable credentials.
        Credentials cred = null;
        if (json == null)
            return null;
        try {

            JSONObject o = new JSONObject(json);
            cred = Credentials.fromJson(o);
            Logger.d("Credentials " + cred);
        } catch (JSONException e) {
            Logger.w("Unexpected error. cannot parse the credentials. Cannot login to matrix");
        }

        return cred;

    }


    private void resetCredentials() {
        // Clears the whole preferences file, not just the credentials: the prefix and backup-key
        // modes go too.
        App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * When permanent inconsistency happen, used by logout and issue inn establishing the client.
     */

    private void resetOnBadToken(boolean andReload) {
        // The state is assigned directly rather than through setState, so no MtrxState event is
        // posted and no rooms fetch runs.
        Logger.i("Reset on bad token!");
        state = State.IDLE;
        mtrxSession = null;
        hsConfig = null;
        resetCredentials();
        loginPending = false;
        if (andReload) {
            Logger.i("get fresh credentials");
            UserProfile.fetch(App.getAppContext(), true /*force process*/);
        }
    }

    /**
     * Returns true only when stored credentials parse and their user ID equals the profile's
     * userID or its userName. If either matches, the saved session is reused.
     */
    private boolean isSameUser(UserProfile.Matrix mtrxUserProfile) {

        // retrieve the credentials. If none of them present consider it is not the same user

        Context ctx = App.getAppContext();
        SharedPreferences prefs = ctx.getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
        String s = prefs.getString(KEY_CREDENTIALS, null);
        if (s == null) {
            return false;
        }
        Credentials c = getCredentials(s);
        if (c == null) {
            return false;
        }


        if (!(c.userId.equals(mtrxUserProfile.userID) || c.userId.equals(mtrxUserProfile.userName))) {

            Logger.w("User has switched. Credentials mismatch! lazy logout then login ? " + c.userId + "/" + mtrxUserProfile.userName);
            return false;
        }

        return true;
    }


    /**
     * Action when receiving the user Profile.
     */

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onMessageEvent(final UserProfile prof) {

        // Runs on an EventBus async thread and is synchronized on the instance, so concurrent
        // profile events are handled one at a time.
        if (!prof.isMatrixSupported) {
            Logger.w("RCV userprofile. Not allowed to use Mtrx Chat. Matrix not started. ");
            return;
        }
        UserProfile.Matrix mtrxUserProfile = prof.externalServices.Matrix;

        // case loginPending. Then switched to true.
        if (loginPending) {
            Logger.d("RCV userprofile Mtrx login already ongoing");
            return;
        }

        boolean sameUser = isSameUser(mtrxUserProfile);


        // An alive session for the same user is kept as is. For a different user, the session is
        // logged out on the server and reset locally without refetching, and the flow continues
        // into a fresh login below.
        if (hsConfig != null && mtrxSession != null && mtrxSession.isAlive()) {

            if (sameUser) {
                Logger.i("RCV userProfile. Matrix already logged session alive. Considers credentials remains valid");
                return;
            }
            Logger.w("User has changed on the fly? unexpected.");
            // lazy logout. Actually not that lazy but first utilisation. Light logout so that the device remains attached to matrix service
            mtrxSession.logout(App.getAppContext(), new MtrxApiCallback<Void>("Mtrx Session logout") {

            });
            resetOnBadToken(false);
            // case unexpected . Current user has switched
        }

        // At this point:
        // case not logged or start Intial session with loging or whatdever. Different use case.
        loginPending = true;
        // hsConfig is rebuilt from the profile's homeserver URL on every pass. The content manager
        // created with it is what resolveURL depends on.
        hsConfig = new HomeServerConnectionConfig.Builder().withHomeServerUri(Uri.parse(prof.externalServices.Matrix.urlHomeServer)).build();
        mtrxContentManager = new ContentManager(hsConfig, null);

        if (sameUser) {
            SharedPreferences prefs = App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE, Context.MODE_PRIVATE);
            String s = prefs.getString(KEY_CREDENTIALS, null);
            // On a restore, a stored prefix is kept. On a fresh login below, it is always
            // overwritten with the profile's value.
            if (!containsIstraprefix()) {
                setKeyIstraprefix(mtrxUserProfile.istraASPrefix);
            }

            // isSameUser has just parsed this same stored string successfully, so the credentials
            // passed here are normally non-null.
            startMtrxSession(getCredentials(s));

        } else {
            Logger.d("Start Login Matrix Initial " + prof.externalServices.Matrix.urlHomeServer + " " + prof.externalServices.Matrix.userName);
            setKeyIstraprefix(mtrxUserProfile.istraASPrefix);
            PasswordLoginParams params = new PasswordLoginParams();
            params.setUserIdentifier(mtrxUserProfile.userName, mtrxUserProfile.password);
            params.type = mtrxUserProfile.loginType;
            LoginRestClient client = new LoginRestClient(hsConfig);
            // The login is asynchronous; mtrxLoginCallBack continues with startMtrxSession or
            // moves to ERROR.
            client.login(params, mtrxLoginCallBack);

        }


    }


    public Collection<Room> getRoomsList() {

        // Returns an empty collection when not ready or when the store returns null, so callers
        // never receive null.
        Collection<Room> rooms = isReady() ? mtrxSession.getDataHandler().getStore().getRooms() : Collections.<Room>emptyList();
        return rooms == null ? Collections.<Room>emptyList() : rooms;

    }

    public Collection<RoomSummary> getRoomsSummaries() {

        // Same fallback as getRoomsList, for room summaries.
        Collection<RoomSummary> summaries = isReady() ? mtrxSession.getDataHandler().getStore().getSummaries() : Collections.<RoomSummary>emptyList();
        return summaries == null ? Collections.<RoomSummary>emptyList() : summaries;
    }


    /*
     * Data handler when engine is ready.
     *
     */

    public MXDataHandler getMXDataHandler() {
        // Null until a session has been built, and after a logout swaps the instance.
        return mtrxSession == null ? null : mtrxSession.getDataHandler();
    }

    public MXSession getMXSession() {
        return mtrxSession;
    }

    public String getMyMtrxUserId() {
        return mtrxUserID;
    }

    /**
     * A null mxc URL gives null. Otherwise the content manager must exist, which means a profile
     * event has already been handled.
     */
    public String resolveURL(String mxcUrl) {
        return mxcUrl != null ? mtrxContentManager.getDownloadableUrl(mxcUrl) : null;
    }


    /**
     * Chunk of reciving event mechanism
     */

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(final MtrxSyncAction evt) {

        // Arrives on an EventBus background thread; synch only posts actions when isReady.
        if (evt == null) {
            Logger.w("Action event is null. Unexpected");
            return;
        }
        switch (evt.action) {
            case MtrxSyncAction.ONE_SHOT:

                // ONE_SHOT calls catchupEventStream while the app is in the background and
                // resumeEventStream otherwise.
                if (LifeCycleFactory.isAppBackground()) {
                    mtrxSession.catchupEventStream();
                } else {
                    mtrxSession.resumeEventStream();
                }

                break;
            case MtrxSyncAction.STOP:
                mtrxSession.pauseEventStream();
                break;
            case MtrxSyncAction.START:

                mtrxSession.resumeEventStream();
                break;
            default:
                Logger.w("actionEvent not managed." + evt.action + " Discarded.");
                break;
        }


    }


    /**
     * Deletes a device through the crypto rest client, authenticating with the profile password.
     *
     * @param deviceId
     * @param devicesListCallback
     */
    public void deleteDevice(String deviceId, ApiCallback<Void> devicesListCallback) {

        // Builds password authentication from the current profile, using the session's access
        // token as the auth session value. Requires a current profile and a session with
        // credentials.
        DeleteDeviceParams params = new DeleteDeviceParams();
        params.auth = new DeleteDeviceAuth();
        params.auth.password = UserProfile.getCurrent().externalServices.Matrix.password;
        params.auth.session = hsConfig.getCredentials().accessToken;
        params.auth.type = UserProfile.getCurrent().externalServices.Matrix.loginType;
        params.auth.user = UserProfile.getCurrent().externalServices.Matrix.userID;

        // Without crypto there is no rest client, so nothing is sent and the callback is never
        // invoked.
        CryptoRestClient r = getMXSession().getCrypto() != null ? getMXSession().getCrypto().getCryptoRestClient() : null;

        if (r != null) {
            r.deleteDevice(deviceId, params, devicesListCallback);
        }


    }


    /***
     *
     * Use the SDK rest client to delete the device.
     * @param deviceId
     * @param callback
     */

    public void simpleDeleteDevice(String deviceId, ApiCallback<Void> callback) {
        // Requires an existing session and a current profile; the profile password is passed to
        // the session's own delete call.
        String userPassword = UserProfile.getCurrent().externalServices.Matrix.password;
        mtrxSession.deleteDevice(deviceId, userPassword, callback);
    }


}
