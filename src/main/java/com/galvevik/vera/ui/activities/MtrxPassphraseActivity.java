/*
 * Form for setting a first Matrix key passphrase or changing an existing one, driven by sticky
 * MtrxControl state events. The mode from getBeysBackupLoadedMode (20 or 21) chooses the form: in
 * mode 21 the current passphrase is shown and required and submission calls
 * MtrxKeys.updatePassPhrase, while any other mode calls MtrxKeys.setupManualPassphrase. isSubmited
 * marks a pending submission, so the next READY or WAIT_MANUAL_PASSPHRASE_SETUP state is read as
 * success and an ERROR state hands the form back. showLoading switches between the input fields
 * and the progress group.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Set up or update the Matrix keys passphrase
 */
public class MtrxPassphraseActivity extends BaseActivity {

    /**
     * Set true by a valid submission; cleared when an ERROR state arrives or when the user closes
     * the success screen.
     */
    private boolean isSubmited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_passphrase);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_popup_passphrase_title);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxState event) {
        // loaded mode 20: manual passphrase setup, 21: manual passphrase verification
        int modeLoaded = MtrxControl.getInstance().getBeysBackupLoadedMode();
        Logger.in("RCV mtrxState " + event.state.name() + " getLoadedSucessKeysMode " + modeLoaded);

        switch (event.state) {
            // Shows the progress group while keys are loading.
            case LOADING_CRYPTO_KEYS:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_popup_passphrase_update_in_progress);
                showLoading(true);
                break;
            case READY:
            case WAIT_MANUAL_PASSPHRASE_SETUP:
                // A pending submission followed by one of these states means success: the progress
                // group is replaced by a confirmation text.
                if (isSubmited) {
                    // the change passphrase has been successfull
                    findViewById(R.id.group_mtrx_state).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.explanation_text)).setText(R.string.mtrx_popup_passphrase_change_confirmed);
                    findViewById(R.id.explanation_text).setVisibility(View.VISIBLE);
                    // Replaces the submit listener set in initDisplayMode, so tapping save now
                    // closes the screen instead of submitting again.
                    findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isSubmited = false;
                            MtrxPassphraseActivity.this.finish();
                        }
                    });
                    findViewById(R.id.save).setVisibility(View.VISIBLE);
                    break;
                } else if (event.state == MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP) {
                    // Force load manual setup mode
                    modeLoaded = 20;
                }

                // For any other mode the form is left as it is.
                if (modeLoaded == 20 || modeLoaded == 21) {
                    // Display according to loaded mode
                    initDisplayMode(modeLoaded);
                }
                break;

            default:
                if (event.state == MtrxControl.State.ERROR) {
                    // Only a failed submission restores the form; in every non-success case the
                    // generic error popup is shown.
                    if (isSubmited) {
                        // the submission failed, give the form back to the user
                        isSubmited = false;
                        showLoading(false);
                    }
                    displayError();
                } else {
                    // other states are not expected here, so show an error
                    displayError();
                }
        }
    }

    /**
     * Mode 21 gets the manual explanation text; any other value gets the auto text and the
     * first-setup path on submit.
     */
    private void initDisplayMode(int mode) {
        ((TextView) findViewById(R.id.explanation_text)).setText(
                mode == 21
                        ? R.string.mtrx_popup_passphrase_mode_manual_explanation_text
                        : R.string.mtrx_popup_passphrase_mode_auto_explanation_text);

        showLoading(false);

        /**
         * Hide the error text as soon as an input changes
         */
        TextWatcher hideErrorTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing in any of the three fields hides a previous validation error.
                if (findViewById(R.id.passphrase_error).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.passphrase_error).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        ((TextView) findViewById(R.id.current_passphrase)).addTextChangedListener(hideErrorTextWatcher);
        ((TextView) findViewById(R.id.passphrase)).addTextChangedListener(hideErrorTextWatcher);
        ((TextView) findViewById(R.id.confirm_passphrase)).addTextChangedListener(hideErrorTextWatcher);

        // Submit handler; mode is captured from initDisplayMode.
        View.OnClickListener mOnShowLink = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are read trimmed and then the fields are cleared, so the passphrases
                // stay on screen only until submit.
                Ui.hideSoftKeyboard(v);
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_popup_passphrase_update_in_progress);
                // check inputs
                String oldPassPhrase = ((TextView) findViewById(R.id.current_passphrase)).getText().toString().trim();
                String passPhrase = ((TextView) findViewById(R.id.passphrase)).getText().toString().trim();
                String confirmedPassPhrase = ((TextView) findViewById(R.id.confirm_passphrase)).getText().toString().trim();

                // hide sensitive inputs
                ((TextView) findViewById(R.id.current_passphrase)).setText("");
                ((TextView) findViewById(R.id.passphrase)).setText("");
                ((TextView) findViewById(R.id.confirm_passphrase)).setText("");

                // Mode 21 requires a non-empty current passphrase; every mode requires non-empty,
                // equal new and confirm values after trimming. For example "abc " and "abc" pass,
                // while "abc" and "abd" show the error.
                if (mode != 21 || !TextUtils.isEmpty(oldPassPhrase)) {

                    if (!TextUtils.isEmpty(passPhrase) && !TextUtils.isEmpty(confirmedPassPhrase) && passPhrase.equals(confirmedPassPhrase)) {
                        showLoading(true);
                        isSubmited = true;
                        if (mode != 21) {
                            MtrxKeys.setupManualPassphrase(passPhrase);
                        } else {
                            MtrxKeys.updatePassPhrase(passPhrase, oldPassPhrase);
                        }
                        // Returning skips the error display; the outcome arrives later as a state
                        // event.
                        return;
                    }
                }

                // On failure the fields are already empty, so focus goes to the first field the
                // mode shows and the keyboard opens for retyping.
                findViewById(R.id.passphrase_error).setVisibility(View.VISIBLE);
                if (mode != 21) {
                    findViewById(R.id.passphrase).requestFocus();
                } else {
                    findViewById(R.id.current_passphrase).requestFocus();
                }
                Ui.showSoftKeyboard(MtrxPassphraseActivity.this);

            }
        };
        // submit form
        findViewById(R.id.save).setOnClickListener(mOnShowLink);
    }

    /**
     * Displays common error popup to hide an error that the user
     * cannot understand (internal error)
     */
    private void displayError() {
        // Uses the application context rather than this activity.
        ErrorManager.showPopup(
                App.getAppContext(),
                R.string.mtrx_popup_passphrase_error, "", ErrorManager.ErrorLevel.WARNING);
    }

    /**
     * Reads the mode again from MtrxControl; the current passphrase field is visible only when not
     * loading and that mode is 21.
     */
    private void showLoading(boolean showLoading) {
        int modeLoaded = MtrxControl.getInstance().getBeysBackupLoadedMode();

        findViewById(R.id.explanation_text).setVisibility(showLoading ? View.GONE : View.VISIBLE);
        // The validation error is hidden on every switch between form and progress.
        findViewById(R.id.passphrase_error).setVisibility(View.GONE);
        findViewById(R.id.current_passphrase).setVisibility(showLoading || modeLoaded != 21 ? View.GONE : View.VISIBLE);
        findViewById(R.id.passphrase).setVisibility(showLoading ? View.GONE : View.VISIBLE);
        findViewById(R.id.confirm_passphrase).setVisibility(showLoading ? View.GONE : View.VISIBLE);
        findViewById(R.id.save).setVisibility(showLoading ? View.GONE : View.VISIBLE);
        findViewById(R.id.group_mtrx_state).setVisibility(showLoading ? View.VISIBLE : View.GONE);
    }
}
