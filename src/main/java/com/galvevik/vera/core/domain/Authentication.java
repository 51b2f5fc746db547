package com.galvevik.vera.core.domain;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.USSDSender;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.ApplicationRestricted;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.SettingsCalendar;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
* Business rules class for login/logout process, managing logon of the devices subscribed to the server
* */

/**
 * Manage the authentication mechanism, == allow to retrieve the state of the current connection (normal, 2step, fail ...)
 * Take care of the USSD call detection.
 * Take care of the normal login/logout process.
 * Launch the full process after successful login =>
 *  - userprofile
 *  - listeners
 *  - phonecontrols
 *
 *  Remains Subscribed to
 * {@link Credentials.State} => check for login result, control the USSD part, then launch background full synchronization
 * {@link String } => USSD release and USSD detection
 *
 */
public class Authentication {

    /**
     * Posted by checkUSSD to start the USSD call. onMessageEvent(String) receives every String
     * posted on the bus and never looks at the value.
     */
    private final String goUSSD = "GO";
    private String userName = "";
    /**
     * Minimum gap between two white login renewals, in milliseconds: 10 * 1000 = 10000 ms.
     */
    private long WHITE_LOGIN_RENEW = 10 * 1000; //10 seconds

    /**
     * Time of the last white login sent, in milliseconds. With 0, currentTime - 0 is always above
     * the delay, so the next renewal goes through at once.
     */
    private long lastWhiteLogin = 0;

    /**
     * Login state posted sticky on the EventBus for the UI. state is fixed at construction;
     * reason, codeError and twoStepMode are set by Authentication before posting.
     */
    public class State {

         public static final int NO_MODE = 1002;
         public static final int TWO_STEP_MODE_SMS = 1201;
         public static final int TWO_STEP_MODE_USSD = 1202;
         public static final int TWO_STEP_MODE_INPUT_FIELD = 1203;

         public static final int STATE_LOGGED_IN = 10;
         public static final int STATE_LOGGED_OFF = 11;
         public static final int STATE_2STEPS = 12;
         public static final int STATE_IDLE = 13;
         public static final int STATE_LOADING = 14;

         /**
          * String resource id of the message to show, or -1 when there is nothing to show.
          */
         int reason = -1;
         public int codeError = -1;

        //Code error when user/profile refused the connection dues to further restrictions.
        public static final int CODE_ERROR_LOGINBYUSER_REFUSED=30;
        public static final int CODE_ERROR_NO_FIREBSASE_TOKEN=31;

        /**
         * Only set to a two-step mode when state is STATE_2STEPS.
         */
        int twoStepMode = NO_MODE;

        final int state;

        State(int state) {
            this.state = state;
        }

        State(int state, int reason) {
            this.state = state;
            this.reason = reason;
        }

        State(int state, int reason, int codeError) {
            this.state = state;
            this.reason = reason;
            this.codeError = codeError;
        }

        public int getState() {
            return state;
        }

        public int getTwoStepMode() {
            return twoStepMode;
        }

        public int getReason() {
            return reason;
        }

        public int getCodeError(){
            return codeError;
        }

    }

    /**
     * null until the first Credentials.State event. onMessageEvent reads null as "no previous
     * state" and shows no popup.
     */
    private State state = null;

    /**
     * Registers on construction and never unregisters in this class. The context argument is not
     * used.
     */
    public Authentication(Context context) {
        EventBus.getDefault().register(this);
    }

    public State getState() {
        return state;
    }

    /**
     * Process the normal login processing on the model side
     * Launch the following : entity control (userprofile), listeners creation, call control through phone process
     * @param credState
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(Credentials.State credState) {
        //Catch the credentials
        Credentials cr = new Credentials();
        // Runs on an EventBus background thread. The session credentials are read again from
        // storage instead of from the event, so the event only signals a change.
        Credentials.SessionCredentials currentCredentials = cr.getSessionCredentials(App.getAppContext());

        //Reminder on the previous state
        State previous = this.state;

        // Checked in order: logged in wins over two-step; anything else is handled as logged off.
        if (currentCredentials.isLogged()) {
            /*There is a normal login.*/
            Logger.d("RCV  new credentials state logged / start listeners and softphone");

            state = new  State(State.STATE_LOGGED_IN,R.string.toast_login_success);

            //Take care of profile
            if (!currentCredentials.isLoginByUser()) {
                // Skipped when isLoginByUser() is true.
                synchronizeUser();
            }
            //Take care of phontcontrols
            startPhoneControl();

            // Sticky, so a subscriber that registers later still gets the latest state.
            EventBus.getDefault().postSticky(state);
            MtrxControl.intialize();
            //Start the automatic sync of the external Calendar
            startLocalCalendarSync();

        } else if (currentCredentials.isTwoStepsAuthentication()) {
            /*The process enter here = 2 steps login*/
            Logger.d("RCV  new credentials state two step " + currentCredentials.getMechanism2stepAuth());
            state = new  State(State.STATE_2STEPS);

            // Matching ignores case, so "SMS" and "sms" both match. Unknown mechanisms fall back
            // to the input field mode. The mechanism must not be null.
            switch (currentCredentials.getMechanism2stepAuth().toLowerCase()) {
                case "sms":
                    //UI doesn't need to be resent into this case, we just inform the UI that SMS will be received
                    state.twoStepMode = State.TWO_STEP_MODE_SMS;
                    break;

                case "ussd":
                    // checkUSSD replaces the state. It may be LOGGED_OFF when USSD cannot run, and
                    // that is posted without the logoff cleanup below.
                    state = checkUSSD(currentCredentials);
                    break;
                default:
                    state.twoStepMode = State.TWO_STEP_MODE_INPUT_FIELD;
            }
            EventBus.getDefault().postSticky(state);
            // Returns before the logoff cleanup, so listeners and phone controls stay as they
            // were.
            return;
        } else {
            /*Username / password login doesnt match =>errorstate*/
             state = new  State(State.STATE_LOGGED_OFF);
             Logger.i("Authentication Logged off " + currentCredentials.getAdditionalErrorCode());

             //Allow the next white login without waiting for the renew delay
             lastWhiteLogin = 0;

            // Maps the additional error code to a message. 40300 and 40102 also set
            // CODE_ERROR_LOGINBYUSER_REFUSED. Unlisted codes leave reason at -1, so no popup is
            // shown.
            switch (currentCredentials.getAdditionalErrorCode()) {
                case 40300:
                    // userName holds the value from the last loginByUser call. Digit-only
                    // usernames get their own message.
                    state.reason = TextUtils.isDigitsOnly(userName) ? R.string.toast_login_failed_username_digits : R.string.toast_login_failed;
                    state.codeError = State.CODE_ERROR_LOGINBYUSER_REFUSED;
                    break;
                case 40103:
                    state.reason = R.string.toast_login_failed_IMSI_NO_MATCH;
                    break;
                case 40104:
                    state.reason = R.string.toast_login_failed_PLNM_NO_MATCH;
                    break;
                case 40105:
                    state.reason = R.string.toast_login_failed_not_allowed;
                    break;
                case 40106:
                    state.reason = R.string.toast_login_failed_ACCOUNT_LOCKED;
                    break;
                case 40102:
                    state.reason = TextUtils.isDigitsOnly(userName) ? R.string.toast_login_failed_username_digits : R.string.toast_login_failed;
                    state.codeError = State.CODE_ERROR_LOGINBYUSER_REFUSED;
                    break;
                case 40900:
                    state.reason = R.string.error_dialog_uprade_required;
                    break;
                case 50300: //Server unavailable or NOT started
                    state.reason = R.string.toast_login_failed_server_notstarted;
                    break;
                case 50301: //Server timeout
                    state.reason = R.string.error_dialog_timeout;
                    break;
                case 49500:
                    state.reason = R.string.error_ssl_certificate_mismatch;
                    break;
                case Integer.MIN_VALUE:
                    state.reason = R.string.toast_login_failed_server_unreachable;
                    break;
                default:
                    //Any more descriptive error
                    state.reason = -1;
            }
            Logger.d("State logged off" + previous+" / "+state);

            //Due to the different state of the normal login/logoff , need to review when its possible to display a Toast.
            if (null != previous && state.reason != -1) {
                // No popup when previous is null, so the first logoff seen after start stays
                // silent.
                ErrorManager.showPopup(App.getAppContext(), state.reason, "", ErrorManager.ErrorLevel.INFO);
            }

            //Stop listeners
            RealtimeListeners listeners = ((App) App.getAppContext().getApplicationContext()).getRealtimeListeners();
            // Listeners may not exist yet when logging off before any login.
            if (null != listeners) {
                listeners.destroy();
            }
            //Stop phonecontrols
            stopPhoneControl();

            //Clear the local activity log
            Log.reset();
            MtrxControl.lazyLogout();

            //Stop the automatic sync of the external calendar
            stopLocalCalendarSync();

            //Log off from the current user profile
            UserProfile.reset();

            //Prepare the UI display
            EventBus.getDefault().postSticky(state);
        }
    }

    /**
     * Express the correct state of USSD process with the current state of USSD sender setup
     */
    private State checkUSSD(Credentials.SessionCredentials currentCredentials) {
        State returnState = null;

        // USSD needs device capability plus pattern, token and userName. Missing data gives
        // LOGGED_OFF with the internal error message; no capability gives the no-GSM message.
        if (new USSDSender().isUSSDCapable(App.getAppContext())) {
            if (currentCredentials.getUssdPattern() == null || currentCredentials.getUssdToken() == null || userName == null) {
                Logger.e("NO USSD pattern|token|username available " + currentCredentials.getUssdPattern() + " " + (currentCredentials.getUssdToken() != null ? "***" : null) + " " + userName);
                returnState = new State(State.STATE_LOGGED_OFF, R.string.toast_login_ussd_failed_internalError);
            } else {
                returnState = new State(State.STATE_2STEPS);
                returnState.twoStepMode = State.TWO_STEP_MODE_USSD;

                //Triggers the USSD call through onMessageEvent(String)
                EventBus.getDefault().post(goUSSD);
            }
        } else {
            returnState = new State(State.STATE_LOGGED_OFF, R.string.toast_login_ussd_failed_noGSMnetwork);
        }
        return returnState;
    }

    /**
     * Filter the subscribed {@link String} event to trigger the USSD process
     * @param eventAction
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(String eventAction) {
        // ASYNC mode runs this on its own thread, off the posting thread. The event carries no
        // data, so the credentials are read again here.
        Logger.d("Start USSD call!");
        //Catch the credentials
        Credentials cr = new Credentials();
        Credentials.SessionCredentials currentCredentials = cr.getSessionCredentials(App.getAppContext());


        if (currentCredentials.getUssdPattern() == null || currentCredentials.getUssdToken() == null || userName == null) {
            Logger.w("NO USSD pattern|token|username " + currentCredentials.getUssdPattern() + " " + (currentCredentials.getUssdToken() != null ? "***" : null) + " " + userName);
            return;
        }

        // Each "[token]" is replaced by the token. For example, pattern "*123*[token]#" with token
        // "42" gives "*123*42#".
        String pattern = currentCredentials.getUssdPattern().replace("[token]", currentCredentials.getUssdToken());


        USSDSender ussd = new USSDSender();
        ussd.startUSSDCall(App.getAppContext(), pattern);

        // After dialling, logs in with the USSD token as the password and no phone number.
        loginByUser(userName, currentCredentials.getUssdToken(),null);

    }


    /**
     * Renews the login of an already logged session, at most once per WHITE_LOGIN_RENEW delay
     */
    public void whiteLogin(){

        //Catch the credentials
        Credentials cr = new Credentials();
        Credentials.SessionCredentials currentCredentials = cr.getSessionCredentials(App.getAppContext());

        // Not logged in: only republishes the credentials state.
        if(!currentCredentials.isLogged()){
            //publish state
            cr.publishState();
            return;
        }

        String jsonfcm = null;
        // If the device JSON cannot be built, the stored credentials are reset, which ends the
        // session.
        try{
            DeviceProperties deviceProperties = new DeviceProperties();
            jsonfcm = deviceProperties.getAsJson(App.getAppContext());
        }catch (Exception pbg){
            Logger.e("Cannot log user, No firebase token available / no device.  this is unexpected.");
            cr.resetCredentials(App.getAppContext());
            cr.publishState();
            return;
        }

       long currentTime = System.currentTimeMillis();
       // The throttle is checked after building the device JSON. Example: last 100000, now 105000
       // gives a gap of 5000, which is below 10000, so nothing is sent.
       if((currentTime-lastWhiteLogin)<WHITE_LOGIN_RENEW){
            Logger.i("Last whiteLogin done less of 15 seconds before. Dont renew.");
            return;
       }
       // Stamped before the request runs. Logoff resets it to 0.
       lastWhiteLogin = currentTime;
       Logger.d("Processing whiteLogin.");
       //invoke async white login renew
       RestClient.getInstance().executeWhiteLogin(App.getAppContext(),jsonfcm);
    }

    /**
     * Start the login process from the API and accepts de { username, password, device id ...}
     * @param username
     * @param password
     * @param phoneNumber : stored as the device phone number when a SIM card is present, can be null
     */
    public void loginByUser(final String username, final String password, final String phoneNumber) {

        // Stored first, so the USSD flow and the logoff messages use it even when this call
        // returns early.
        userName = username;

        //No data network: publish a timeout error
        if(!ConnectivityReceiver.isDataNetworkConnected()){
            //Catch the credentials
            Credentials cr = new Credentials();
            // 50301 is the code onMessageEvent maps to the timeout message. publishState sends it
            // down that path.
            cr.getSessionCredentials(App.getAppContext()).setAdditionalErrorCode(50301);
            cr.publishState();
            //No need to go further.
            return;
        }

        //Store the phone number when a SIM card is present
        if(DeviceProperties.hasASimCard()) {
            // phoneNumber may be null.
            DeviceProperties.setPhoneNumber(App.getAppContext(), phoneNumber);
        }

        //Inform the UI that the things are loading
        EventBus.getDefault().postSticky(new State(State.STATE_LOADING));

        // A new single-thread executor per call keeps getAsJson and executeLogin off the caller's
        // thread.
        final ExecutorService executor =  Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {

                String jsonfcm = null;
                try{
                    DeviceProperties deviceProperties = new DeviceProperties();
                    jsonfcm = deviceProperties.getAsJson(App.getAppContext());
                }catch (Exception pbg){
                    Logger.e("Cannot log user, No firebase token available this is unexpected.");
                    Logger.e("Unexpected error get Devices",pbg);
                    // Posted straight to the bus without going through Credentials. reason stays
                    // -1, so only codeError tells the UI why.
                    State state = new State(State.STATE_LOGGED_OFF);
                    state.codeError = State.CODE_ERROR_NO_FIREBSASE_TOKEN;
                    EventBus.getDefault().postSticky(state);
                    return;
                }
                RestClient restClient = RestClient.getInstance();
                Logger.d("LOG, Will log in " + username);
                restClient.executeLogin(App.getAppContext(), username, password,jsonfcm);
            }
        });
        executor.shutdown();
    }


    /*Logout */
    public void logout() {
        Logger.i("Logout required");

        //Catch the credentials
        Credentials cr = new Credentials();
        Credentials.SessionCredentials currentCredentials = cr.getSessionCredentials(App.getAppContext());
        // Not logged in: republishes the state so the UI refreshes.
        if (!currentCredentials.isLogged()) {
            //process directly to a new publish state, in order to refresh the ui
            cr.publishState();
            return;
        }
        RestClient client = RestClient.getInstance();
        // Both callbacks only log; no state is posted from here.
        client.executeLogout(App.getAppContext(), new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Logger.d("Correctly logged off from server.");
            }

            @Override
            public void onError(Exception err) {
                Logger.w("Not correctly logged of from server." + err);
            }
        });

    }


    /*Resets the realtime listeners and refreshes the user profile after a login*/
    private void synchronizeUser() {

       // A restricted application skips the listener reset and the profile fetch.
       if(ApplicationRestricted.isApplicationRestricted(App.getAppContext())){
           return;
       }

        RealtimeListeners realtimeListeners = new RealtimeListeners(App.getAppContext());
        Logger.in("Re-synchronize permanents listeners / state network");
        realtimeListeners.destroy();

        //regenerate as soon as possible the default user information
        UserProfile.fetchAndPublishState(App.getAppContext(),true );
    }

    /**
     * Posts the log off events to the phone controls and the call control UI
     */
    private void stopPhoneControl() {
        // Plain posts, not sticky, so only subscribers registered now receive the log off.
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSLogOff", null));

        EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("cclogoff", true));
    }

    /**
     * Initializes the phone controls and posts the log in event
     */
    private void startPhoneControl() {

        if(ApplicationRestricted.isApplicationRestricted(App.getAppContext())){
            return;
        }

        Logger.i("Start PhoneControls");

        CallControlUIHelper.initialize();
        // Called only to create the instance before PCSLogIn is posted; the return value is not
        // used.
        PhoneControls.getInstance();

        EventBus.getDefault().post(new PhoneControls.EventControl("PCSLogIn", null));
    }

    /**
     * Start the calendar sync based on the information present on {@link  com.galvevik.vera.core.models.SettingsCalendar}
     */
    private void startLocalCalendarSync(){
        // Starts only when the user setting is on, while stopping is unconditional.
        if(SettingsCalendar.isAutomatedSyncEnabled( App.getAppContext())) {
            LocalCalendarSync.setAutomatedSync(App.getAppContext(), true);
        }
    }

    /**
     * Stop the calendar sync
     */
    private void stopLocalCalendarSync(){
        LocalCalendarSync.setAutomatedSync(App.getAppContext(), false);
    }

}
