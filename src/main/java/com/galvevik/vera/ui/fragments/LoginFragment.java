/*
 * Drives the login screen: one-step login with username, password and, on devices with a SIM card,
 * a phone number; two-step login either by a typed PIN code or by waiting for USSD; and an
 * optional biometric login that refills saved credentials and clicks the login button. Every text
 * field feeds this TextWatcher, which enables the login button only when the required fields are
 * filled and no attempt is pending. A submit goes through onLoginButtonClicked, which locks the
 * fields and passes the password (or the PIN once a two-step flow has started) to sendLogin and
 * the application's Authentication object. The start1Step and start2Steps methods switch the
 * visible containers, sharing the twoStepStarted and authPending flags.
 */
package com.galvevik.vera.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Sspr;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment which displays the Login UI
 */
public class LoginFragment extends EventBusSubscriberFragment
                           implements View.OnClickListener, TextWatcher {

    EditText usernameEditText;
    EditText passwordEditText;
    EditText pstnEditText;
    Button loginButton;
    /**
     * Set when a two-step flow begins. It is cleared by start1Step and by a submit, makes
     * onLoginButtonClicked send the PIN instead of the password, and stops start2StepsUSSD and
     * start2StepsSMS from running twice.
     */
    private boolean twoStepStarted = false;
    /**
     * True from the moment a login is sent until start1Step or a two-step start clears it; while
     * it is true, onTextChanged keeps the login button disabled.
     */
    private boolean authPending = false;
    boolean hasBeenSeen = false;
    private TextView linkPasswordIssues;
    private View layoutPstn;
    private EditText pincodeEditText;

    //SIM card detection is computed only once, on first use
    private boolean hasSimCardComputed = false;
    /**
     * Cached result of DeviceProperties.hasASimCard, valid only once hasSimCardComputed is true.
     */
    private boolean hasSimCard = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.in();
        initComponents(getView());
    }


    /**
     * The device is queried only on the first call; later calls return the cached value, so a
     * change in SIM state goes unseen for the life of this fragment instance.
     */
    private boolean askForPhoneNumber() {
        if(!hasSimCardComputed) {
            hasSimCard = DeviceProperties.hasASimCard();
            hasSimCardComputed = true;
        }
        Logger.out("hasSimCard ? " + hasSimCard);
        return hasSimCard;
    }

    private void initComponents(View result) {
        Logger.d("init components biometrics ? " + BiometricUtils.canDisplayLoginByBiometrics());

        usernameEditText=(EditText) result.findViewById(R.id.username);
        usernameEditText.addTextChangedListener(this);

        passwordEditText=(EditText) result.findViewById(R.id.password);
        passwordEditText.addTextChangedListener(this);

        pincodeEditText = (EditText) result.findViewById(R.id.pin_code);
        pincodeEditText.addTextChangedListener(this);

        pstnEditText = result.findViewById(R.id.pstn);
        pstnEditText.addTextChangedListener(this);
        pstnEditText.setHint(R.string.pstn_hint);
        layoutPstn = result.findViewById(R.id.layout_pstn);
        // The phone field starts hidden. On a SIM device it is revealed almost immediately,
        // because hasUserNameAndPassword on the next lines calls initPstnView.
        layoutPstn.setVisibility(View.GONE);

        loginButton = (Button) result.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        // This is not a pure check: on a SIM device hasUserNameAndPassword also shows and may
        // prefill the phone field through initPstnView.
        loginButton.setEnabled(hasUserNameAndPassword() || hasPincode());

        // Keeps the password field in the same typeface as the username field.
        passwordEditText.setTypeface(usernameEditText.getTypeface());

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Logger.in("Click send on password askForPhoneNumber ? " + askForPhoneNumber());
                    // On a SIM device, Send on the password reveals the phone field instead of
                    // submitting. initPstnView then turns the password action into Next and gives
                    // the phone field its own Send listener, which submits.
                    if (askForPhoneNumber()) {
                        initPstnView();
                    } else {
                        onLoginButtonClicked(passwordEditText);
                    }
                }
                // Returning false lets the system's default editor-action handling run as well.
                return false;
            }
        });
        pincodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // The view argument only feeds Ui.hideSoftKeyboard; the PIN itself is read in
                    // onLoginButtonClicked, because twoStepStarted is set in the PIN flow.
                    onLoginButtonClicked(passwordEditText);
                }
                return false;
            }
        });

        linkPasswordIssues = (TextView) result.findViewById(R.id.link_password_issues);
        linkPasswordIssues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSsprUrl();
            }
        });


        View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focusing any of these fields scrolls the ScrollView so that the welcome text
                    // sits at its top.
                    softKeyboardEvent(result);
                }
            }
        };
        usernameEditText.setOnFocusChangeListener(changeListener);
        passwordEditText.setOnFocusChangeListener(changeListener);
        pstnEditText.setOnFocusChangeListener(changeListener);
        result.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                result.getWindowVisibleDisplayFrame(r);
                // This is the root view height minus the visible window frame height. For example,
                // a root of 2000 and a visible frame of 1300 give 700, which is above 500 and
                // triggers the scroll; a difference of 200 does not.
                int heightDiff = result.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 500) {
                    softKeyboardEvent(result);
                }
            }
        });

        if (BiometricUtils.canDisplayLoginByBiometrics()) {
            result.findViewById(R.id.biometric_login_container).setVisibility(View.VISIBLE);
            result.findViewById(R.id.biometric_login_button).setOnClickListener(loginByBiometricView -> {
                Biometric.authenticateBiometrics(getActivity(), new Biometric.BiometricPromptCallBack() {
                    @Override
                    public void onSuccess() {
                        // If no credentials were saved, a successful prompt does nothing and the
                        // form stays as it is.
                        Biometric.Credentials credentials = Biometric.getCredentials();
                        if (credentials != null) {
                            FirebaseHandler.logAnalytics(loginByBiometricView.getContext(), "biometrics_login");
                            result.findViewById(R.id.one_step_login_container).setVisibility(View.GONE);
                            result.findViewById(R.id.login_button).setVisibility(View.GONE);
                            loginByBiometricView.setVisibility(View.GONE);
                            usernameEditText.setText(credentials.login);
                            passwordEditText.setText(credentials.password);
                            // Credentials saved on a device without a SIM carry no phone number,
                            // so the phone field is left untouched.
                            if (credentials.phoneNumber != null) {
                                pstnEditText.setText(credentials.phoneNumber);
                            }
                            // The click goes through onClick and onLoginButtonClicked, the same
                            // path as a manual login, so the credentials are saved again in
                            // sendLogin.
                            loginButton.callOnClick();
                        }
                    }

                    @Override
                    public void onError() {
                        // After a biometric error only the biometric button is hidden; start1Step
                        // shows it again.
                        loginByBiometricView.setVisibility(View.GONE);
                    }
                });
            });
        } else {
            result.findViewById(R.id.biometric_login_container).setVisibility(View.GONE);
        }
    }

    private void softKeyboardEvent(View result) {
        focusOnView((ScrollView) result.findViewById(R.id.scrollView),
                (View) result.findViewById(R.id.welcome_text));
    }

    private void focusOnView(final ScrollView scroll, final View focus) {
        // Scrolls vertically only, bringing the top edge of the focus view to the top of the
        // scroll area.
        scroll.smoothScrollTo(0, focus.getTop());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Sspr sspr) {
        // The password-issues link is shown only while the broadcast Sspr value holds a non-empty
        // URL.
        linkPasswordIssues.setVisibility(TextUtils.isEmpty(sspr.sspr) ? View.GONE : View.VISIBLE);
    }

    /**
     * Three checks in turn, each showing the same warning popup: empty URL, a URL that parses
     * without a scheme (such as a bare host name), and no browser on the device. Only when all
     * three pass is the URL opened in a browser, and ActivityNotFoundException is only logged.
     */
    private void openSsprUrl() {
        String ssprUrl = Sspr.getInstance().sspr;

        if (TextUtils.isEmpty(ssprUrl)) {
            ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            Logger.w("url is empty");
        } else {
            Uri uri = Uri.parse(ssprUrl);
            if (uri.getScheme() == null) {
                ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                Logger.w("scheme uri is null " + uri);
            } else {
                if (!Ui.hasBrowser(getContext())) {
                    ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                    Logger.w("No browser on device !");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.w(e.getLocalizedMessage());
                    }
                }

            }
        }
    }

    /**
     * Can be called repeatedly. The first call on a SIM device shows and configures the phone
     * field, and later calls only make sure it is enabled.
     */
    private void initPstnView() {
        Logger.in();
        // Without a SIM card the phone field is hidden, emptied and disabled, so no number can be
        // sent.
        if (!askForPhoneNumber()) {
            layoutPstn.setVisibility(View.GONE);
            pstnEditText.setText("");
            pstnEditText.setEnabled(false);
            return;
        }

        if (TextUtils.isEmpty(pstnEditText.getText().toString())) {
            // Prefilling happens only while the field is empty, so a number the user typed or one
            // restored from biometrics is never overwritten.
            String pstn = DeviceProperties.getPhoneNumber(getContext());
            if (!TextUtils.isEmpty(pstn)) {
                pstnEditText.setText(pstn);
            }
        }

        // An early return once the field is visible keeps the IME options and the listener from
        // being set up again on every keystroke.
        if (layoutPstn.getVisibility() == View.VISIBLE) {
            if (!pstnEditText.isEnabled())
                pstnEditText.setEnabled(true);
            return;
        }

        pstnEditText.setEnabled(true);
        // The password key becomes Next, moving focus to the phone field, and the phone field's
        // key becomes Send.
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        pstnEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        layoutPstn.setVisibility(View.VISIBLE);
        pstnEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onLoginButtonClicked(pstnEditText);
                }
                return false;
            }
        });
    }

    /**
     * Passing true sets the flag and disables the button. Passing false only clears the flag, and
     * the button is re-enabled by the next onTextChanged or by start1Step.
     */
    public void setAuthenticationPending(boolean isPending) {
        if (isPending) {
            this.authPending = true;
            this.loginButton.setEnabled(false);
        } else {
            if (this.authPending) {
                this.authPending = false;
            }
        }
    }

    /**
     * Returns the screen to the one-step form after a two-step flow or a failed attempt. It clears
     * the PIN and re-enables the fields locked by onLoginButtonClicked, including the phone field
     * only if it is visible.
     */
    public void start1Step() {
        twoStepStarted = false;
        setAuthenticationPending(false);
        getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.GONE);
        pincodeEditText.setText("");
        loginButton.setEnabled(hasUserNameAndPassword() || hasPincode());
        passwordEditText.setEnabled(true);
        usernameEditText.setEnabled(true);
        if (layoutPstn.getVisibility() == View.VISIBLE) {
            pstnEditText.setEnabled(true);
        }
        setFieldsandButtonVisible(true);
        String appName = getString(R.string.application_name);
        String welcomeText = String.format(getString(R.string.text_welcome), appName);
        ((TextView) (getActivity().findViewById(R.id.welcome_text)))
                .setText(welcomeText);
        getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.VISIBLE);

        View view = getView();
        // The view is null once the fragment's view has been destroyed; the containers above are
        // reached through the activity instead.
        if (view == null) {
            Logger.w("Unexpected. View is null");
            return;
        }
        view.findViewById(R.id.biometric_login_container).setVisibility(
                BiometricUtils.canDisplayLoginByBiometrics() ? View.VISIBLE : View.GONE);
        // The biometric button may have been hidden by onSuccess or onError, so it is shown again
        // here.
        view.findViewById(R.id.biometric_login_button).setVisibility(View.VISIBLE);

    }

    /**
     * Both flags change at once on the calling thread, while the view changes are posted through
     * Ui.runOnUiThread, so this method can be called from a background thread.
     */
    public void start2StepsInputField() {
        twoStepStarted = true;
        authPending = false;

        Ui.runOnUiThread(getContext(), new Runnable() {
            @Override
            public void run() {
                getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.GONE);
                getActivity().findViewById(R.id.loadingProgressBar).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.VISIBLE);
                ((EditText) (getActivity().findViewById(R.id.pin_code))).setText("");
                getActivity().findViewById(R.id.pin_code).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.login_button).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.pin_code).setEnabled(true);
                TextView welcomeTxt = (TextView) (getActivity().findViewById(R.id.welcome_text));
                welcomeTxt.setText(getResources().getString(R.string.text_2_step_InputField_login));
            }
        });
    }

    /**
     * Does nothing if a two-step flow is already running. It clears the password and PIN and hides
     * both the PIN field and the login button, so the user only sees the wait message.
     */
    public void start2StepsUSSD() {

        if (twoStepStarted) {
            return;
        }
        twoStepStarted = true;
        authPending = false;

        getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.GONE);
        getActivity().findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
        passwordEditText.setText("");
        pincodeEditText.setText("");
        getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.VISIBLE);
        pincodeEditText.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        TextView welcomeTxt = (TextView) (getActivity().findViewById(R.id.welcome_text));
        welcomeTxt.setText(getResources().getString(R.string.text_2_step_USSD_login_wait));

    }

    public void start2StepsSMS() {
        if (twoStepStarted) {
            return;
        }
        // Unlike a direct call to start2StepsInputField, this entry point ignores repeated calls
        // while a two-step flow is running.
        start2StepsInputField();
    }

    /**
     * On a SIM device all three of username, password and phone number must be non-empty;
     * otherwise username and password are enough.
     */
    private boolean hasUserNameAndPassword() {
        if (askForPhoneNumber()) {
            initPstnView();
            return !(!hasUsername() || !hasPassword() || !hasPstnNumber());
        } else {
            return !(!hasUsername() || !hasPassword());
        }
    }

    private boolean hasUsername() {
        return !TextUtils.isEmpty(usernameEditText.getText().toString());
    }

    private boolean hasPassword() {
        return !TextUtils.isEmpty(passwordEditText.getText().toString());
    }

    private boolean hasPstnNumber() {
        return !TextUtils.isEmpty(pstnEditText.getText().toString());
    }

    private boolean hasPincode() {
        return !TextUtils.isEmpty(pincodeEditText.getText().toString());
    }


    private void setFieldsandButtonVisible(boolean isVisible) {

        if (isVisible) {
            // Hiding affects the whole fragment view, not only the fields, with the login button
            // toggled along with it.
            getView().setVisibility(View.VISIBLE);
            getView().findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        } else {
            getView().setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.login_button).setVisibility(View.INVISIBLE);
        }

    }

    public void onLoginButtonClicked(View v) {
        Logger.in();
        // Fields are locked for the duration of the attempt; start1Step unlocks them.
        passwordEditText.setEnabled(false);
        usernameEditText.setEnabled(false);
        pincodeEditText.setEnabled(false);
        linkPasswordIssues.setVisibility(View.GONE);
        // The phone number stays null on devices without a SIM card.
        String pstn = null;
        if (askForPhoneNumber()) {
            pstnEditText.setEnabled(false);
            pstn = pstnEditText.getText().toString();
        }

        Ui.hideSoftKeyboard(v);

        String password = passwordEditText.getText().toString();
        // In a two-step flow the PIN replaces the password. The flag is cleared so that a submit
        // after start1Step sends the password again.
        if (twoStepStarted) {
            password = pincodeEditText.getText().toString();
            pincodeEditText.setEnabled(false);
            twoStepStarted = false;
        }
        sendLogin(usernameEditText.getText().toString(), password, pstn);
    }

    private void sendLogin(String userName, String authenticator, String pstn) {
        // The button is disabled before the request starts, so a second tap cannot send a
        // duplicate login.
        setAuthenticationPending(true);
        Authentication auth = ((App) getActivity().getApplicationContext()).getAuthentication();
        if (pstn == null) {
            // On a SIM device a missing number is sent as an empty string rather than null.
            pstn = "";
        }
        if (askForPhoneNumber()) {
            // Credentials are stored for biometric login before the attempt, whatever its result,
            // unless a PIN code is sent instead of the password.
            if (authenticator.equals(passwordEditText.getText().toString())) {
                Biometric.saveUserCredentials(
                        new Biometric.Credentials(trimAndReplace(userName), trimAndReplace(authenticator), trimAndReplace(pstn)));
            }
            auth.loginByUser(trimAndReplace(userName), trimAndReplace(authenticator), trimAndReplace(pstn));
        } else {
            if (authenticator.equals(passwordEditText.getText().toString())) {
                Biometric.saveUserCredentials(
                        new Biometric.Credentials(trimAndReplace(userName), trimAndReplace(authenticator), null));
            }
            // Without a SIM card the phone number goes to loginByUser as null.
            auth.loginByUser(trimAndReplace(userName), trimAndReplace(authenticator), null);
        }
    }

    //Trims the value and removes every space from it
    private String trimAndReplace(String s) {
        // For example, " jo hn " becomes "john"; only space characters are removed from inside the
        // value, while tabs inside it remain.
        return s.trim().replace(" ", "");
    }

    /************************* Implements View.OnClickListener *********************************/

    @Override
    public void onClick(View view) {
        // Only the login button is registered with this listener, in initComponents; other ids
        // fall through with no effect.
        switch (view.getId()) {
            case R.id.login_button:
                onLoginButtonClicked(view);
                break;
        }
    }


    /************************* Implements TextWatcher *********************************/

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        if (!hasBeenSeen) {
            hasBeenSeen = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Re-evaluated on every keystroke in any field. For example, on a SIM device with username
        // and password filled but the phone field and PIN empty, the button stays disabled, while
        // a non-empty PIN alone enables it unless an attempt is pending.
        loginButton.setEnabled((hasUserNameAndPassword() || hasPincode()) && !authPending);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
