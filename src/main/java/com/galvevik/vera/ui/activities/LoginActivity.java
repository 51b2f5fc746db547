/*
 * Drives the login screen from EventBus events. On a rooted device it shows a blocking notice,
 * skips registration here, and its state handler returns early, so no login flow starts. Otherwise
 * sticky Authentication.State events choose between showing a progress bar, leaving for the main,
 * restricted or onboarding screen, returning to the first login step, or starting a second
 * verification step in LoginFragment. The activation-code form maps a typed code to a stored
 * domain, then posts an event that hides the form and shows the first login step.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.ApplicationRestricted;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Sspr;
import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.ui.fragments.LoginFragment;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login activity for user authentication
 */
public class LoginActivity extends BaseActivity {
    private Biometric.Credentials biometricCredentials = null;
    /**
     * Copied from the App instance in onCreate. When true, onStart shows the rooted notice and the
     * state handler ignores every event.
     */
    boolean rooted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.in();
        super.onCreate(savedInstanceState);
        rooted = ((App) this.getApplication()).isRooted;
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onStart() {
        Logger.in();
        super.onStart();
        if (rooted) {
            Logger.i("This Device is detected as Rooted!");
            findViewById(R.id.rootedLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rootedLayout).setVisibility(View.GONE);

            // Registering delivers any already-posted sticky events, such as the current
            // Authentication.State, right away.
            EventBus.getDefault().register(this);
        }
    }

    private void hookActivationCode() {
        final View okButton = findViewById(R.id.activationCode_button);
        final EditText activationCode = findViewById(R.id.activationCode);
        // The keyboard's send action triggers the same handler as tapping OK. Returning false lets
        // the default editor handling run as well.
        activationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    okButton.callOnClick();
                }
                return false;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = activationCode.getText().toString();
                if (!TextUtils.isEmpty(code)) {
                    // The code must match a key in the fixed RestTarget table exactly. An empty or
                    // unknown code falls through to the warning popup.
                    String domain = RestTarget.ACTIVATION_CODES_LIST.get(code);
                    if (domain != null) {
                        Domain.storeDomain(getApplicationContext(), domain);
                        Ui.hideSoftKeyboard(v);
                        // The onMessageEvent subscriber for this message closes the form and shows
                        // the login fragment.
                        EventBus.getDefault().post(new ActivationSuccessMessage());
                        return;
                    }
                }
                ErrorManager.showPopup(getApplicationContext(), R.string.prelogin_activationcode_error, "",ErrorManager.ErrorLevel.WARNING);
            }
        });
        findViewById(R.id.activationCodeLayout).setVisibility(View.VISIBLE);


    }

    /**
     * Marker event with no data that signals a valid activation code.
     */
    static final class ActivationSuccessMessage {
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActivationSuccessMessage e) {
        findViewById(R.id.activationCodeLayout).setVisibility(View.GONE);
        displayLoginFragment();
    }

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Authentication.State e) {
        Logger.in("auth state " + e);
        if (rooted) {
            Logger.i("Device detected rooted!.");
            return;
        }
        Logger.d("RCV authentication.state " + e.getState() + " " + e.codeError);
        int state = e.getState();
        // Error code 30 deletes the saved biometric credentials, whatever the state.
        if (e.codeError == 30) {
            Biometric.deleteUserCredentials();
        }
        if (state == 14 && ConnectivityReceiver.isDataNetworkConnected()) {
            findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
        } else if (state == 10) {
            // The restricted path navigates without calling finish(). The normal path finishes
            // inside displayApplicationOrOnBoarding.
            if(ApplicationRestricted.isApplicationRestricted(this)){
                NavigateTo.mainRestrictedActivity(this);
                FirebaseHandler.logAnalytics(this, "loginRestrictedApp");
            }else {
                FirebaseHandler.logAnalytics(this, "login");
                displayApplicationOrOnBoarding();
            }
        } else if (state == 11) {
            findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
            Logger.d("User logged off. display login ");
            // Code 31 with state 11 adds an error popup before the login form is shown again.
            if (e.codeError == 31) {
                ErrorManager.showPopup(App.getAppContext(), R.string.toast_login_failed_noFirebaseToken, "", ErrorManager.ErrorLevel.ERROR);
            }
            this.displayLoginFragment();
        }
        // second authentication step: SMS, USSD or manual input
        if (state == 12) {
            int twoStepMode = e.getTwoStepMode();
            // 1201 starts SMS verification, 1202 starts USSD, and any other mode falls back to the
            // manual input field. Each case expects a LoginFragment in the layout under this id.
            switch (twoStepMode) {
                case 1201:
                    ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsSMS();
                    break;
                case 1202:
                    ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsUSSD();
                    break;
                default:
                    ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsInputField();
                    break;
            }
        }
    }

    private void displayLoginFragment() {
        // Starts the Sspr fetch, then moves LoginFragment to its first step on the UI thread. That
        // makes the method usable from non-UI threads.
        Sspr.fetch(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start1Step();
            }
        });
    }


    /**
     * Goes to onboarding when BiometricUtils asks for it, otherwise to the main screen. Either way
     * this activity finishes, so back does not return to login.
     */
    private void displayApplicationOrOnBoarding() {
        if (BiometricUtils.shouldDisplayOnBoarding()) {
            BiometricUtils.displayOnBoarding();
        } else {
            NavigateTo.mainActivity(this);
        }
        finish();
    }
}
