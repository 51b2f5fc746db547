/*
 * Builds the account settings screen with three collapsible sections: password change, name
 * display order and IVR language. Password input is checked locally against PasswordPolicy and
 * then sent through UserProfile.updatePassword. The answer arrives later as a PasswordUpdateStatus
 * event, which hides the loader, shows a popup and updates stored biometric credentials using the
 * password kept in passForBiometric. IVR languages arrive as an event after LanguagesIVR.fetch;
 * each becomes a radio button whose view id is its list index, and languageMap maps that index
 * back to the language code. Sections without data are hidden through showDisplayName and showIvr.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.models.LanguagesIVR;
import com.galvevik.vera.core.models.PasswordPolicy;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsAccountActivity extends BaseActivity {

    /**
     * Maps each IVR radio button id, which is the language's index in the received array, to its
     * language code. The languages event fills it and the radio group listener reads it.
     */
    HashMap<Integer, String> languageMap = new HashMap<>();
    /**
     * Password last sent for update, held until the result event so stored biometric credentials
     * can take it; empty until a save is sent.
     */
    private String          passForBiometric = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_account_activity_title);

        // Init changing password layout
        findViewById(R.id.new_password).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the new-password field wipes both fields and hides the error, so each
                // new attempt starts from empty input.
                if (hasFocus) {
                    clearPasswordFields();
                }
            }
        });

        // The keyboard "send" action on the confirmation field saves the password
        EditText confirmPass = ((EditText) findViewById(R.id.confirm_new_password));
        confirmPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSavePasswordClicked(v);
                }
                // Returning false reports the action as not consumed, so the default handling
                // still runs after the save.
                return false;
            }
        });

        // The explanation resource takes the application name as its format argument.
        String ivrExplanation = String.format(getString(R.string.settings_account_ivr_language_explanation), getString(R.string.application_name));
        ((TextView)findViewById(R.id.ivr_language_explanation)).setText(ivrExplanation);

        // Init display name
        showDisplayName(false);
        // The section starts hidden; this call shows it again only when a current user exists.
        initRadioGroupDisplayName();

        // Loads the policy that onSavePasswordClicked later checks against and reads the minimum
        // length from.
        PasswordPolicy.fetch(this, false);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Asked once the screen listens on EventBus (BaseActivity.onStart), so a fast answer is
        // not dropped.
        LanguagesIVR.fetch(this, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile.PasswordUpdateStatus result) {
        // The loader is hidden before the null check, so the form comes back even when the event
        // carries no result.
        showSavePasswordLoader(false);

        if(null == result) {
            return;
        }

        // Success maps to the success message; a failure maps istraException to a string resource
        // through Strings.
        int errMsg = result.success ? R.string.settings_account_pwd_update_success : Strings.getResourcesOnUpdatePasswordError(result.istraException);

        // On success, stored biometric credentials keep their login and phone number but take the
        // new password. With no stored credentials nothing is rewritten.
        if (result.success && BiometricUtils.canDisplayLoginByBiometrics()) {
            Biometric.Credentials credentials = Biometric.getCredentials();
            if (credentials != null) {
                Biometric.saveUserCredentials(new Biometric.Credentials(credentials.login, passForBiometric, credentials.phoneNumber));
            }
        }
        // When credentials are stored but biometric login can no longer be shown, they are deleted
        // instead of rewritten, as they would still hold the old password.
        if (result.success && !BiometricUtils.canDisplayLoginByBiometrics() && Biometric.getCredentials() != null) {
            Biometric.deleteUserCredentials();
        }

        // A too-short error is filled with the minimum length, as the local check does.
        if (errMsg == R.string.settings_account_pwd_error_tooshort) {
            // Example: with a minimum length of 8, the too-short resource is formatted with 8
            // before it is shown, and the plain popup below is skipped.
            ErrorManager.showPopup(this, getString(errMsg, PasswordPolicy.getCurrent().getMinLength()), "", ErrorManager.ErrorLevel.INFO);
            return;
        }
        ErrorManager.showPopup(this, errMsg, "", ErrorManager.ErrorLevel.INFO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final LanguagesIVR.Language[] languages) {

        UserProfile currentUser = UserProfile.getCurrent();

        // An empty array or no current user hides the whole IVR section rather than showing an
        // empty group.
        if(languages.length != 0 && currentUser != null){

            int i = 0;
            // Radio button ids are array indexes: for three languages the buttons get ids 0, 1 and
            // 2, and languageMap uses the same keys, so a checked id leads straight to its code.
            for (final LanguagesIVR.Language language : languages) {
                languageMap.put(i, language.code);
                // A language is preselected only when its code equals the user's specificLanguage;
                // a null user record leaves every button unchecked.
                boolean checked = currentUser.user != null && language.code.equals(currentUser.user.specificLanguage);
                addIvrLanguageRadioButton(i, language.label, language.labelCurrent, checked);
                i++;
            }
            // The listener is attached only after all buttons are added and preselected, so the
            // initial setChecked calls do not reach updateIVRLanguage.
            initRadioGroupIvrLanguage();

        }
        else {
            showIvr(false);
        }

    }

    /**
     * Wires the display-order radio group: each change calls updateDisplayFisrtNameFirst with
     * whether first-name-first was picked and rewrites the current label.
     */
    private void initRadioGroupDisplayName() {
        final UserProfile userProfile = UserProfile.getCurrent();
        if(userProfile == null){
            showDisplayName(false);
            return;
        }

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radio_group_display_name);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The profile is read again at click time rather than using the one captured when
                // the group was set up.
                UserProfile.getCurrent().updateDisplayFisrtNameFirst(checkedId == R.id.radio_button_firstname_lastname);
                ((TextView) findViewById(R.id.display_name_current_label)).setText(
                        checkedId == R.id.radio_button_firstname_lastname ? R.string.settings_account_display_name_firstname_lastname
                                : R.string.settings_account_display_name_lastname_firstname);

            }
        });

        // The group is checked after its listener is set, so this initial check also runs the
        // listener and calls updateDisplayFisrtNameFirst with the stored value.
        if (userProfile.user != null) {
            radioGroup.check(userProfile.user.displayFirstNameFirst? R.id.radio_button_firstname_lastname : R.id.radio_button_lastname_firstname);
            ((TextView) findViewById(R.id.display_name_current_label)).setText(
                    userProfile.user.displayFirstNameFirst ? R.string.settings_account_display_name_firstname_lastname
                                                        : R.string.settings_account_display_name_lastname_firstname);
        }

        // Shown even when userProfile.user is null, in which case no option is checked.
        showDisplayName(true);

    }

    /**
     * Called by the save button and by the confirm field's send action. It builds one message from
     * every failed rule and sends the update only when that message stays empty; the outcome comes
     * back through the PasswordUpdateStatus handler.
     */
    public void onSavePasswordClicked(View view) {
        UserProfile userProfile = UserProfile.getCurrent();
        if(userProfile == null){
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        String password = ((EditText)findViewById(R.id.new_password)).getText().toString();
        String confirm = ((EditText)findViewById(R.id.confirm_new_password)).getText().toString();
        StringBuilder errorMsg = new StringBuilder();

        // checkPolicy returns a string resource id for each broken rule, and each becomes one line
        // of the message.
        List<Integer> errorTypes = PasswordPolicy.getCurrent().checkPolicy(password);
        if(errorTypes.size() > 0) {
            for (int errorType : errorTypes) {
                if(errorType == R.string.settings_account_pwd_error_tooshort) {
                    // The too-short resource needs the minimum length filled in; other resources
                    // are used as they are.
                    errorMsg.append(String.format(getString(R.string.settings_account_pwd_error_tooshort), PasswordPolicy.getCurrent().getMinLength()));
                    errorMsg.append("\n");
                }
                else {
                    errorMsg.append(getResources().getString(errorType));
                    errorMsg.append("\n");
                }
            }
        }
        // The mismatch check runs even when the policy already failed, so both kinds of error can
        // be listed together.
        if(!password.equals(confirm)) {
            errorMsg.append(getResources().getString(R.string.settings_account_pwd_error_not_equal));
            errorMsg.append("\n");
        }

        if(errorMsg.length() > 0) {
            ((TextView) findViewById(R.id.change_password_error)).setText(errorMsg.toString());
            findViewById(R.id.change_password_error).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.new_password).clearFocus();
            findViewById(R.id.confirm_new_password).clearFocus();
            Ui.hideSoftKeyboard(findViewById(R.id.new_password));
            // Fields are emptied before the request goes out, so the typed password remains only
            // in the local variable and passForBiometric.
            clearPasswordFields();
            showSavePasswordLoader(true);
            // Kept for the result handler, which writes it into the stored biometric credentials
            // on success.
            passForBiometric = password;
            userProfile.updatePassword(password);
        }

    }

    /**
     * While loading, the fields and button become INVISIBLE rather than GONE, so the layout keeps
     * its size around the loader. When loading ends the error view is GONE and only a new failed
     * validation shows it again.
     */
    private void showSavePasswordLoader(boolean visible) {
        findViewById(R.id.change_password_error).setVisibility(visible ? View.INVISIBLE : View.GONE);

        findViewById(R.id.new_password).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.confirm_new_password).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.save_change_password).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.change_password_loader).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void clearPasswordFields() {
        ((TextView) findViewById(R.id.change_password_error)).setText("");
        ((EditText)findViewById(R.id.new_password)).setText("");
        ((EditText)findViewById(R.id.confirm_new_password)).setText("");
        findViewById(R.id.change_password_error).setVisibility(View.GONE);
    }


    /**
     * display_name_expanded is collapsed whatever the flag, so the section always reopens closed.
     */
    private void showDisplayName(boolean visible) {
        findViewById(R.id.display_name_label).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.expand_display_name).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.display_name_current_label).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.line_separator_display_name).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.display_name_expanded).setVisibility(View.GONE);
    }

    private void showIvr(boolean visible) {
        findViewById(R.id.ivr_language_label).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.expand_ivr_language).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.line_separator_ivr_language).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivr_language_explanation).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    public void expandChangePassword(View view) {
        toggleLayout(R.id.change_password_expanded, R.id.expand_change_password);
    }

    public void expandDisplayName(View view) {
        toggleLayout(R.id.display_name_expanded, R.id.expand_display_name);
    }

    public void expandIvrLanguage(View view) {
        toggleLayout(R.id.ivr_language_expanded, R.id.expand_ivr_language);
    }

    /**
     * id1 is the content to show or hide and id2 its arrow. The arrow turns 180 degrees on each
     * call, so two calls bring it back; example: an arrow at 0 goes to 180 while the content goes
     * from GONE to VISIBLE.
     */
    private void toggleLayout(int id1, int id2){
        Ui.hideSoftKeyboard(findViewById(id1));
        boolean visible = findViewById(id1).getVisibility() == View.VISIBLE;
        findViewById(id2).setRotation( findViewById(id2).getRotation() + 180);
        findViewById(id1).setVisibility(visible ? View.GONE : View.VISIBLE);
        // Passes the content to its parent's requestChildFocus, which a scrolling parent uses to
        // bring it into view.
        findViewById(id1).getParent().requestChildFocus(findViewById(id1), findViewById(id1));
    }

    private void initRadioGroupIvrLanguage() {

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radio_group_ivr_language);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                UserProfile userProfile = UserProfile.getCurrent();
                if(userProfile == null){
                    ErrorManager.showPopup(group.getContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                    return;
                }
                // checkedId is the index set in addIvrLanguageRadioButton, so languageMap yields
                // the code to send.
                userProfile.updateIVRLanguage(languageMap.get(checkedId));
                // The button's full label, bracketed name included, is copied to the
                // current-language label.
                int index = group.indexOfChild(group.findViewById(checkedId));
                RadioButton button = (RadioButton) group.getChildAt(index);
                String selectedLanguage = (String) button.getText();
                ((TextView) findViewById(R.id.ivr_language_current_label)).setText(selectedLanguage);
            }
        });

        // The loader is hidden only once the group is filled and listening.
        findViewById(R.id.ivr_language_loader).setVisibility(View.GONE);
        showIvr(true);

    }

    private void addIvrLanguageRadioButton(int id, String name, String labelCurrent, boolean checked) {
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radio_group_ivr_language);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with radioGroup as root attaches the template to the group and returns the
        // group itself. The lookup below finds the newly added button because earlier buttons
        // already had their id replaced by their index.
        View item = inflater.inflate(R.layout.radio_button_template, radioGroup);
        RadioButton radioBouton = (RadioButton)item.findViewById(R.id.radio_button);
        // Example: labelCurrent "Français" and name "French" give "Français (French)"; a null
        // labelCurrent gives "French (French)".
        String title = (null == labelCurrent ? name : labelCurrent) + " (" + name + ")";
        radioBouton.setId(id);
        radioBouton.setText(title);
        radioBouton.setVisibility(View.VISIBLE);
        radioBouton.setChecked(checked);
        if(checked) {
            ((TextView) findViewById(R.id.ivr_language_current_label)).setText(title);
        }
    }

}
