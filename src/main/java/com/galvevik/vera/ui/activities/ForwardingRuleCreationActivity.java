/*
 * Creates, edits, shows or deletes one call forwarding rule. onCreate picks the mode from the rule
 * passed in the intent and from the app's capability settings. In editable mode the user picks a
 * trigger type on a main panel, then moves through a numbered wizard: updateView shows one panel
 * per step from a per-type list of view ids, and the last step offers save. Widget listeners write
 * straight into a WorkingForwardingRule, which formatDialogDetailRuleContent turns into a summary
 * for a confirmation overlay before saveForwarding creates or updates the rule and closes the
 * screen. Typing in a contact field starts a delayed contact search, and its results arrive
 * through an event subscriber that refills the shared autocomplete adapter.
 */
package com.galvevik.vera.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.ForwardingRule;
import com.galvevik.vera.ui.adapters.AutoCompleteContactAdapter;
import com.galvevik.vera.ui.views.StepNumbersView;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Nearly all state lives in fields shared by the listeners: the mode flags set once in onCreate,
 * the working rule every widget edits, and the step view whose current step decides which panel
 * and which bottom bar are shown.
 */
public class ForwardingRuleCreationActivity extends BaseActivity {
    /**
     * Values held in selectedRuleType. updateView switches on them to choose a step list, and
     * formatDialogDetailRuleContent switches on them to write the type line; -1 stands for no type
     * chosen yet.
     */
    private static final int RULE_TYPE_NO_ANSWER   = 0;
    private static final int RULE_TYPE_BUSY        = 1;
    private static final int RULE_TYPE_UNREACHABLE = 2;
    private static final int RULE_TYPE_ALWAYS      = 4;
    private static final int RULE_TYPE_SERVICES    = 5;

    /**
     * Wait in milliseconds between a keystroke in a contact field and the contact search. Each
     * keystroke cancels the pending search and restarts this wait, so only a pause of 0.8 s in
     * typing reaches Contacts.fetchSearchNoRealtime.
     */
    private static final long SEARCH_QUERY_TIMER = 800; // 0.8 seconds

    /**
     * Maps a stored filter code to its which-call radio button. It is also the set of codes
     * formatDialogDetailRuleContent accepts before writing a which-calls line; "S" points at the
     * specific-caller button.
     */
    private static HashMap<String, Integer> mapFwdFilterToWichRadioButton = new HashMap<>();
    /**
     * Maps each service radio button to the destination string sent for that service; every value
     * starts with "~".
     */
    private static HashMap<Integer,String> mapRadioButtonServicesToDestination =  new HashMap<>();

    static {
        mapFwdFilterToWichRadioButton.put("A", R.id.call_all);
        mapFwdFilterToWichRadioButton.put("X", R.id.call_anonymous);
        mapFwdFilterToWichRadioButton.put("E", R.id.call_external);
        mapFwdFilterToWichRadioButton.put("I", R.id.call_internal);
        mapFwdFilterToWichRadioButton.put("S", R.id.call_specific);


        mapRadioButtonServicesToDestination.put(R.id.service_AwayAttendant,"~AwayAttendant");
        mapRadioButtonServicesToDestination.put(R.id.service_AvailabilityAttendant,"~AvailabilityAttendant");
        mapRadioButtonServicesToDestination.put(R.id.service_BossSecretary,"~BossSecretary");
        mapRadioButtonServicesToDestination.put(R.id.service_CallBackOnBusy,"~CallBackOnBusy");
        mapRadioButtonServicesToDestination.put(R.id.service_CallBackOnNoAnswer,"~CallBackOnNoAnswer");
        mapRadioButtonServicesToDestination.put(R.id.service_CallQueuingService,"~CallQueuingService");
        mapRadioButtonServicesToDestination.put(R.id.service_CallScreeningService,"~CallScreeningService");
        mapRadioButtonServicesToDestination.put(R.id.service_PersonalAttendantService,"~PersonalAttendantService");
        mapRadioButtonServicesToDestination.put(R.id.service_RingBackTone,"~RingBackTone");


    }


    /**
     * Stays -1 until one of the four type actions runs; the step and summary code read it to
     * decide what to show.
     */
    private int selectedRuleType = -1;
    /**
     * One list per rule type, indexed by step number. Index 0 holds -1 so that step 1 maps to
     * index 1; initViewOrderList fills the lists.
     */
    private List<Integer> noAnswerViewList  = new ArrayList<>(0);
    private List<Integer> busyViewList = new ArrayList<>(0);
    private List<Integer> unreachableViewList = new ArrayList<>(0);
    private List<Integer> alwaysViewList = new ArrayList<>(0);
    private List<Integer> servicesViewList = new ArrayList<>(0);

    /**
     * Holds the current and maximum step; the back, next and save handlers and the keyboard layout
     * listener all read it.
     */
    private StepNumbersView stepNumbersView;
    private AutoCompleteContactAdapter autoCompleteAdapter;

    /**
     * Created on first search and cancelled in onDestroy. searchTask is the one pending search,
     * replaced on every keystroke.
     */
    private Timer timer         = null;
    private TimerTask searchTask  = null;


    /**
     * The rule being built or edited; all widget listeners write into it. The service variant is
     * created only in creation mode and otherwise stays null.
     */
    private ForwardingRule.WorkingForwardingRule workingForwardingRule = null;
    private ForwardingRule.WorkingForwardingRule workingServiceForwardingRule = null;
    /**
     * Rule passed in the intent under "fwdObject", or null when a new rule is being created.
     */
    private ForwardingRule mForwardingRule = null;
    /**
     * Set once in onCreate and read throughout to choose texts, initial widget states and whether
     * create or update is called on save.
     */
    private boolean isCreationMode = false;
    private boolean isUpdateMode = false;
    private boolean isDeleteMode = false;
    private boolean isFwdtoService= false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forwarding_rule_creation);

        // The rule arrives as a Serializable extra; without that key the screen starts in creation
        // mode.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("fwdObject")) {
            mForwardingRule = (ForwardingRule)bundle.getSerializable("fwdObject");
            // A rule that forwards to a service can't be edited in the wizard; this flag steers it
            // to read-only mode.
            isFwdtoService = mForwardingRule != null && mForwardingRule.forwardOnService;
        }else {
            mForwardingRule = null;
            isFwdtoService = false;
        }

        // CRUD support comes from ApplicationCapabilities. Without it, a passed rule can still be
        // viewed read-only.
        ApplicationCapabilities settings = new ApplicationCapabilities(this);
        boolean isForwardingCRUDSupported = settings.isForwardingCRUDSupported();
        // Without CRUD support there is nothing to create and no rule to show, so the screen warns
        // and closes.
        if(!isForwardingCRUDSupported && mForwardingRule == null) {
            Logger.w("WT?. Forwarding rule is null and CRUD not allowed. Should never enter to detail.");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500,"", ErrorManager.ErrorLevel.WARNING);
            finish();
            // The return stops setup after finish(); later steps would dereference the null rule.
            return;
        }

        // Example: rule present, update allowed, CRUD supported and not forwarding to a service
        // gives C:false U:true D:true. The same rule with forwardOnService gives U:false, and D
        // depends on whether its destination is a service.
        isCreationMode = mForwardingRule == null;
        isUpdateMode = !isCreationMode && mForwardingRule.isUpdateAllowed() && isForwardingCRUDSupported && !isFwdtoService;
        // isDeleteMode is true whenever isUpdateMode is. Beyond that, it also lets a service rule
        // that allows updates be deleted from the read-only view.
        isDeleteMode = isUpdateMode || (!isCreationMode && mForwardingRule.isUpdateAllowed() && isForwardingCRUDSupported && ForwardingRuleConverter.isDestinationAsService(mForwardingRule.destination));

        Logger.d("FWD C:"+isCreationMode + " U:"+isUpdateMode + " D:"+isDeleteMode + " isService:"+isFwdtoService);


        // Close is wired before the mode split, so it works in every mode.
        initCloseButton();
        if(isCreationMode){
            workingForwardingRule = new ForwardingRule.WorkingForwardingRule();
            workingServiceForwardingRule = new ForwardingRule.WorkingForwardingRule();
            setEditableMode();
        }else{
            // Because update mode implies delete mode, this branch runs exactly when isUpdateMode
            // is true. The working rule is a copy built from the passed rule, so edits touch the
            // original only through update().
            if(isUpdateMode && isDeleteMode){
                workingForwardingRule = mForwardingRule.createWorkingFowardingRule();
                setEditableMode();
            }else{
                workingForwardingRule = mForwardingRule.createWorkingFowardingRule();
                // Remaining existing rules (CRUD unsupported, update not allowed, or forwarding to
                // a service) get the static view.
                setReadOnlyMode(isForwardingCRUDSupported);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so a pending contact search doesn't run after the screen is gone.
        destroyTimer();
        mForwardingRule = null;
        workingForwardingRule = null;
    }


    /**
     * Wires every wizard panel. The order matters: the step lists and stepNumbersView must exist
     * before the buttons that use them, and the autocomplete adapter must exist before the three
     * panel initialisers attach it to their fields.
     */
    private void setEditableMode() {
        initViewOrderList();
        //DELETE FORWARDING
        findViewById(R.id.forwarding_delete).setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        // The delete button is shown only in delete mode but is wired regardless; it confirms
        // before deleting.
        findViewById(R.id.forwarding_delete).setOnClickListener(v -> confirmDeleteForwardingRule());

        ((TextView) findViewById(R.id.heading_forwarding)).setText(isCreationMode ? R.string.forwarding_activity_title_create : R.string.forwarding_activity_title_update);
        ((TextView) findViewById(R.id.question_new_forwarding)).setText(isCreationMode ? getString(R.string.forwarding_rule_create_description) : getString(R.string.forwarding_rule_edit_description,getLabelSelectedForwardType()));
        // The wizard opens on the main panel with its type buttons; step panels appear only after
        // a type is chosen.
        setMainViewVisible(true);

        stepNumbersView = findViewById(R.id.forwarding_step_numbers);
        initMainViewButtons();
        initBackNextButtons();
        initRingTimeView();

        // One adapter feeds all three contact fields. It starts with a null list and is refilled
        // by onMessageEvent.
        autoCompleteAdapter = new AutoCompleteContactAdapter(this, R.layout.autocomplete_contact_item, null);
        initWhichCallsView();
        initDestinationView();
        initOptionalSettingsView();
        initSaveRuleView();
    }

    /**
     * Shows the rule's label plus either the service label or the text summary. No wizard widgets
     * are initialised in this mode.
     */
    private void setReadOnlyMode(boolean isForwardingCRUDSupported) {

        // The not-allowed note appears only when CRUD is supported but this rule can be neither
        // updated nor deleted.
        findViewById(R.id.not_allowed_text).setVisibility(isForwardingCRUDSupported && !isCreationMode && !isUpdateMode && !isDeleteMode ? View.VISIBLE : View.GONE);

        findViewById(R.id.forwarding_rule_creation_read_only).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.forwarding_name)).setText(mForwardingRule.label);

        // Service rules show their destination label and may offer delete. Other rules show the
        // same summary text built for the save confirmation.
        if(isFwdtoService){
            findViewById(R.id.forwarding_delete).setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
            findViewById(R.id.forwarding_delete).setOnClickListener(v -> confirmDeleteForwardingRule());
            ((TextView) findViewById(R.id.forwarding_services)).setText(ForwardingRuleConverter.getForwardingDestinationLabel(this,mForwardingRule.destination));

        }else{
            ((TextView) findViewById(R.id.forwarding_detail)).setText(formatDialogDetailRuleContent());
        }
    }


    /**
     * Asks before deleting. On OK it dismisses the dialog, calls delete() on the passed rule and
     * closes the screen; Cancel only dismisses.
     */
    private void confirmDeleteForwardingRule() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.forwarding_dialog_delete_text, mForwardingRule.label));
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            dialog.dismiss();
            mForwardingRule.delete();
            finish();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Appends to the lists, so it relies on setEditableMode running once per activity. Example:
     * for no-answer, step 2 maps to the which-call panel and step 5 to the name panel; busy has no
     * ring-time panel, so its step 1 is which-call.
     */
    private void initViewOrderList() {
        noAnswerViewList.add(-1);
        noAnswerViewList.add(R.id.forwarding_rule_creation_ring_time);
        noAnswerViewList.add(R.id.forwarding_rule_creation_which_call);
        noAnswerViewList.add(R.id.forwarding_rule_creation_destination);
        noAnswerViewList.add(R.id.forwarding_rule_creation_optional_settings);
        noAnswerViewList.add(R.id.forwarding_rule_creation_name);

        busyViewList.add(-1);
        busyViewList.add(R.id.forwarding_rule_creation_which_call);
        busyViewList.add(R.id.forwarding_rule_creation_destination);
        busyViewList.add(R.id.forwarding_rule_creation_optional_settings);
        busyViewList.add(R.id.forwarding_rule_creation_name);

        unreachableViewList.add(-1);
        unreachableViewList.add(R.id.forwarding_rule_creation_which_call);
        unreachableViewList.add(R.id.forwarding_rule_creation_destination);
        unreachableViewList.add(R.id.forwarding_rule_creation_optional_settings);
        unreachableViewList.add(R.id.forwarding_rule_creation_name);

        alwaysViewList.add(-1);
        alwaysViewList.add(R.id.forwarding_rule_creation_which_call);
        alwaysViewList.add(R.id.forwarding_rule_creation_destination);
        alwaysViewList.add(R.id.forwarding_rule_creation_optional_settings);
        alwaysViewList.add(R.id.forwarding_rule_creation_name);

        // The service path has two steps: service choice, then name.
        servicesViewList.add(-1);
        servicesViewList.add(R.id.forwarding_rule_creation_services);
        servicesViewList.add(R.id.forwarding_rule_creation_name);
    }

    private void initCloseButton() {
        findViewById(R.id.forwarding_new_close).setOnClickListener(v -> finish());
    }

    /**
     * Clears the highlight on all four type buttons before a type's steps are shown.
     */
    private void unSelectAllButton() {
        findViewById(R.id.no_answer).setSelected(false);
        findViewById(R.id.busy).setSelected(false);
        findViewById(R.id.unreachable).setSelected(false);
        findViewById(R.id.always).setSelected(false);
    }

    /**
     * Only in update mode is the stored forward type highlighted; an unknown type code highlights
     * nothing.
     */
    private void initMainSelectedForwardType() {
        if(isUpdateMode){
            if("NA".equals(workingForwardingRule.forwardType)){
                findViewById(R.id.no_answer).setSelected(true);
            }else if("OB".equals(workingForwardingRule.forwardType)){
                findViewById(R.id.busy).setSelected(true);
            }else if("UR".equals(workingForwardingRule.forwardType)){
                findViewById(R.id.unreachable).setSelected(true);
            }else if("AL".equals(workingForwardingRule.forwardType)){
                findViewById(R.id.always).setSelected(true);
            }
        }
    }

    /**
     * Used only to fill the edit description; it returns "" in creation mode or for an unknown
     * type code.
     */
    private String getLabelSelectedForwardType() {
        if(isUpdateMode){
            if("NA".equals(workingForwardingRule.forwardType)){
                return getString(R.string.forwarding_rule_not_answer_button);
            }else if("OB".equals(workingForwardingRule.forwardType)){
                return getString(R.string.forwarding_rule_busy_button);
            }else if("UR".equals(workingForwardingRule.forwardType)){
                return getString(R.string.forwarding_rule_unreachable_button);
            }else if("AL".equals(workingForwardingRule.forwardType)){
                return getString(R.string.forwarding_rule_always_button);
            }
        }
        return "";
    }
    /**
     * Each type button starts its own step sequence. The next button, shown only in update mode,
     * replays the action that matches the stored type, so editing can continue without picking the
     * type again.
     */
    private void initMainViewButtons() {
        initMainSelectedForwardType();
        findViewById(R.id.no_answer).setOnClickListener(v -> setNoAnswerAction());
        findViewById(R.id.busy).setOnClickListener(v -> setBusyAction());
        findViewById(R.id.unreachable).setOnClickListener(v -> setUnreachableAction());
        findViewById(R.id.always).setOnClickListener(v -> setAlwaysAction());
        findViewById(R.id.forwarding_main_next).setVisibility(isUpdateMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.forwarding_main_next).setOnClickListener(v -> {
            if("NA".equals(workingForwardingRule.forwardType)){
                setNoAnswerAction();
            }else if("OB".equals(workingForwardingRule.forwardType)){
                setBusyAction();
            }else if("UR".equals(workingForwardingRule.forwardType)){
                setUnreachableAction();
            }else if("AL".equals(workingForwardingRule.forwardType)){
                setAlwaysAction();
            }
        });

    }

    /**
     * Writing forwardType here is what the saved rule uses; the button highlight is cleared, not
     * set.
     */
    private void setNoAnswerAction() {

        workingForwardingRule.forwardType = "NA";
        unSelectAllButton();
        selectedRuleType = RULE_TYPE_NO_ANSWER;
        setStepTitle(R.string.forwarding_rule_not_answer_button);
        // Five steps for no-answer, because it adds the ring-time panel before the four steps the
        // other types share.
        displayFirstStep(5);
    }

    private void setBusyAction() {
        workingForwardingRule.forwardType = "OB";
        unSelectAllButton();
        selectedRuleType = RULE_TYPE_BUSY;
        setStepTitle(R.string.forwarding_rule_busy_button);
        // Four steps: which calls, destination, optional settings, name.
        displayFirstStep(4);
    }

    private void setUnreachableAction() {
        workingForwardingRule.forwardType = "UR";
        unSelectAllButton();
        selectedRuleType = RULE_TYPE_UNREACHABLE;
        setStepTitle(R.string.forwarding_rule_unreachable_button);
        displayFirstStep(4);
    }

    private void setAlwaysAction() {
        workingForwardingRule.forwardType = "AL";
        unSelectAllButton();
        selectedRuleType = RULE_TYPE_ALWAYS;
        setStepTitle(R.string.forwarding_rule_always_button);
        displayFirstStep(4);
    }

    /**
     * Resets and redraws the step indicator for the chosen type, then swaps the main panel for the
     * step container and shows step 1.
     */
    private void displayFirstStep(int maxStep) {
        stepNumbersView.resetStepView();
        stepNumbersView.setMaxStep(maxStep);
        stepNumbersView.drawStepNumbers();

        setMainViewVisible(false);
        setStepViewVisible(true);
        setBackNextViewVisible(true);
        updateView(1);
    }

    /**
     * Ignores steps outside 1..max, so a stray step number leaves the current panel in place.
     */
    private void updateView(int step) {
        if(step == -1 || step > stepNumbersView.getMaxStep()) return;

        hideAllStep();
        // On the last step the back/save bar replaces back/next. Example: no-answer step 5 of 5
        // shows save; step 4 shows next.
        setBackNextViewVisible(step != stepNumbersView.getMaxStep());
        setBackSaveViewVisible(step == stepNumbersView.getMaxStep());

        // Only the panel for this step of the chosen type is made visible, after all panels were
        // hidden above.
        switch (selectedRuleType) {
            case RULE_TYPE_NO_ANSWER:
                findViewById(noAnswerViewList.get(step)).setVisibility(View.VISIBLE);
                break;
            case RULE_TYPE_BUSY:
                findViewById(busyViewList.get(step)).setVisibility(View.VISIBLE);
                break;
            case RULE_TYPE_UNREACHABLE:
                findViewById(unreachableViewList.get(step)).setVisibility(View.VISIBLE);
                break;
            case RULE_TYPE_ALWAYS:
                findViewById(alwaysViewList.get(step)).setVisibility(View.VISIBLE);
                break;
            case RULE_TYPE_SERVICES:
                findViewById(servicesViewList.get(step)).setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Hides every step panel, including the services panel, so no panel from an earlier step stays
     * visible.
     */
    private void hideAllStep() {
        findViewById(R.id.forwarding_rule_creation_ring_time).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_which_call).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_destination).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_optional_settings).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_services).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_name).setVisibility(View.GONE);
    }

    private void setMainViewVisible(boolean isVisible) {
        findViewById(R.id.forwarding_rule_creation_main).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setStepViewVisible(boolean isVisible) {
        findViewById(R.id.step_container).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setStepTitle(int title) { ((TextView) findViewById(R.id.step_description)).setText(title); }

    /**
     * Validates only the number fields that are visible on the current panel. A value passes when
     * it is non-empty and made only of digits and the characters + ( * ? ); for example "+331234"
     * passes, while "12-34" and "" fail.
     */
    private boolean isValidPhoneNumber() {
        boolean isInvalidPhoneNumber = false;
        AutoCompleteTextView exludeNumber = findViewById(R.id.edit_text_exclude_number);
        AutoCompleteTextView whichCallNumber = findViewById(R.id.edit_text_which_call_number);
        AutoCompleteTextView whereOtherContact = findViewById(R.id.edit_text_where_other_contact);
        // The exclude field is checked only while the optional-settings panel is shown and its
        // switch has made the field visible.
        if ((findViewById(R.id.forwarding_rule_creation_optional_settings).getVisibility() == View.VISIBLE && exludeNumber.getVisibility() == View.VISIBLE) &&
                (!exludeNumber.getText().toString().matches("^[+(*?)0-9]*$") || TextUtils.isEmpty(exludeNumber.getText().toString()))) {
            isInvalidPhoneNumber = true;
        }

        // a visible section decides on its own, overriding the previous result
        if (findViewById(R.id.forwarding_rule_creation_which_call).getVisibility() == View.VISIBLE && findViewById(R.id.layout_which_call_number).getVisibility() == View.VISIBLE) {
            isInvalidPhoneNumber = !whichCallNumber.getText().toString().matches("^[+(*?)0-9]*$") || TextUtils.isEmpty(whichCallNumber.getText().toString());
        }

        // The destination field is checked only when "other contact" is chosen, since only then is
        // its layout visible.
        if (findViewById(R.id.forwarding_rule_creation_destination).getVisibility() == View.VISIBLE && findViewById(R.id.layout_where_other_contact).getVisibility() == View.VISIBLE) {
            isInvalidPhoneNumber = !whereOtherContact.getText().toString().matches("^[+(*?)0-9]*$") || TextUtils.isEmpty(whereOtherContact.getText().toString());
        }

        // The warning popup uses the application context, and a false result stops the next button
        // from advancing.
        if (isInvalidPhoneNumber) {
            ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_rule_error_invalid_phone_number,"", ErrorManager.ErrorLevel.WARNING);
            return false;
        }

        return true;
    }


    /**
     * Back from step 1 returns to the type choice; from a later step it moves one step back. Both
     * hide the soft keyboard first.
     */
    private void initBackNextButtons() {
        findViewById(R.id.forwarding_step_back).setOnClickListener(v -> {
            Ui.hideSoftKeyboard(findViewById(R.id.forwarding_scrollview));
            if (stepNumbersView.getCurrentStep() == 1) {
                hideAllStep();
                setBackNextViewVisible(false);
                setStepViewVisible(false);
                setMainViewVisible(true);
                // Restores the highlight of the stored type in update mode, because
                // unSelectAllButton cleared it.
                initMainSelectedForwardType();
            } else {
                stepNumbersView.stepBack();
                updateView(stepNumbersView.getCurrentStep());
            }

        });

        findViewById(R.id.forwarding_step_next).setOnClickListener(v -> {
            Ui.hideSoftKeyboard(findViewById(R.id.forwarding_scrollview));
            // Next advances only when the visible number fields are valid; the step counter is
            // left unchanged otherwise.
            if (!isValidPhoneNumber()) {
                return;
            }

            // stepNext moves the counter, and updateView then shows the panel for the new step or,
            // past the maximum, nothing changes.
            stepNumbersView.stepNext();
            updateView(stepNumbersView.getCurrentStep());

        });
    }

    private void setBackNextViewVisible(boolean isVisible) { findViewById(R.id.bottom_back_next).setVisibility(isVisible ? View.VISIBLE : View.GONE); }

    private void setBackSaveViewVisible(boolean isVisible) { findViewById(R.id.bottom_back_save).setVisibility(isVisible ? View.VISIBLE : View.GONE); }

    /**
     * In update mode the stored delay is shown by checking its box before initCheckboxDuration
     * attaches listeners, so this preset doesn't run setNoAnswerDelay. A delay other than the six
     * listed values leaves every box unchecked.
     */
    private void initRingTimeView() {

        if (isUpdateMode) {
            uncheckAllDurations();
            switch (workingForwardingRule.noAnswerForwardingDelay) {
                case 15000:
                    ((CheckBox) findViewById(R.id.ring_duration_15)).setChecked(true);
                    break;
                case 30000:
                    ((CheckBox) findViewById(R.id.ring_duration_30)).setChecked(true);

                    break;
                case 45000:
                    ((CheckBox) findViewById(R.id.ring_duration_45)).setChecked(true);

                    break;
                case 60000:
                    ((CheckBox) findViewById(R.id.ring_duration_60)).setChecked(true);

                    break;
                case 90000:
                    ((CheckBox) findViewById(R.id.ring_duration_90)).setChecked(true);

                    break;
                case 120000:
                    ((CheckBox) findViewById(R.id.ring_duration_120)).setChecked(true);

                    break;
            }
        }

        // Listeners are attached last so the preset above stays out of the working rule's delay.
        initCheckboxDuration();
    }

    private void initCheckboxDuration() {
        ((CheckBox) findViewById(R.id.ring_duration_15)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView,isChecked,15000));
        ((CheckBox) findViewById(R.id.ring_duration_30)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView,isChecked,30000));
        ((CheckBox) findViewById(R.id.ring_duration_45)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView,isChecked,45000));
        ((CheckBox) findViewById(R.id.ring_duration_60)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView,isChecked,60000));
        ((CheckBox) findViewById(R.id.ring_duration_90)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView,isChecked,90000));
        ((CheckBox) findViewById(R.id.ring_duration_120)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView,isChecked,120000));
    }

    /**
     * Makes the duration boxes act like a radio group. Example: the 30 s box is checked and the
     * user taps it; isChecked is false, the delay stays 30000, and the last line re-checks the
     * box. Tapping 60 instead stores 60000 and clears the other boxes.
     */
    private void setNoAnswerDelay(CompoundButton buttonView, boolean isChecked, int delay) {
        // keep exactly one duration checked: the one matching the current delay
        if(isChecked){
            workingForwardingRule.noAnswerForwardingDelay = delay;
            uncheckAllDurations();
        }
        // Runs for both checks and unchecks, so a box ends checked exactly when its delay equals
        // the stored one.
        buttonView.setChecked(workingForwardingRule.noAnswerForwardingDelay == delay);
    }

    private void uncheckAllDurations(){
        ((CheckBox) findViewById(R.id.ring_duration_15)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_30)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_45)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_60)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_90)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_120)).setChecked(false);
    }

    /**
     * Sets up the which-calls panel: autocomplete on the specific-caller field, the radio choice
     * loaded from or defaulted into the working rule, and listeners that keep filter and caller in
     * step.
     */
    private void initWhichCallsView() {
        AutoCompleteTextView specificCaller = findViewById(R.id.edit_text_which_call_number);
        specificCaller.setThreshold(1); // will start working from first character
        specificCaller.setAdapter(autoCompleteAdapter);


        if (isUpdateMode) {
            RadioGroup radioGroupWhichCall = findViewById(R.id.radiogroup_which_call);
            // A filter code missing from the map leaves the radio group as the layout defines it.
            if (mapFwdFilterToWichRadioButton.containsKey(workingForwardingRule.filter)) {
                int checkedId;
                // A specific caller is stored as filter "A" with a non-empty caller, so that pair
                // is shown as the specific-caller choice. Example: filter "A" with caller "1234"
                // checks the specific button and fills the field.
                if (!TextUtils.isEmpty(workingForwardingRule.fromASpecificCaller) && "A".equals(workingForwardingRule.filter)) {
                    checkedId = mapFwdFilterToWichRadioButton.get("S");
                } else {
                    checkedId = mapFwdFilterToWichRadioButton.get(workingForwardingRule.filter);
                }
                radioGroupWhichCall.check(checkedId);

                if (checkedId == R.id.call_specific) {
                    findViewById(R.id.layout_which_call_number).setVisibility(View.VISIBLE);
                    specificCaller.setText(workingForwardingRule.fromASpecificCaller);
                }
            }
        } else {
            // init mode - Create rule
            ((RadioButton)findViewById(R.id.call_all)).setChecked(true);
            // New rules default to all calls with no caller, matching the checked radio button.
            workingForwardingRule.filter = "A";
            workingForwardingRule.fromASpecificCaller = "";
        }

        ((RadioGroup) findViewById(R.id.radiogroup_which_call)).setOnCheckedChangeListener((group, checkedId) -> {
            // Every choice other than specific writes its own code, clears the caller and hides
            // the number field.
            switch (checkedId) {
                case R.id.call_all:
                    workingForwardingRule.filter = "A";
                    workingForwardingRule.fromASpecificCaller = "";
                    findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);
                    break;
                case R.id.call_anonymous:
                    workingForwardingRule.filter = "X";
                    workingForwardingRule.fromASpecificCaller = "";
                    findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);
                    break;
                case R.id.call_external:
                    workingForwardingRule.filter = "E";
                    workingForwardingRule.fromASpecificCaller = "";
                    findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);
                    break;
                case R.id.call_internal:
                    workingForwardingRule.filter = "I";
                    workingForwardingRule.fromASpecificCaller = "";
                    findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);
                    break;
                case R.id.call_specific:
                    // Specific callers keep filter "A". Clearing the field triggers the text
                    // watcher, which empties fromASpecificCaller until a number is typed.
                    workingForwardingRule.filter = "A";
                    specificCaller.setText("");
                    findViewById(R.id.layout_which_call_number).setVisibility(View.VISIBLE);
                    break;
            }
        });

        // The watcher copies every edit into the working rule and then schedules a contact search.
        specificCaller.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typing in this field makes the rule a specific-caller rule, with filter "A"
                // and the field's text as caller.
                workingForwardingRule.filter = "A";
                workingForwardingRule.fromASpecificCaller = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change cancels the previous pending search; an empty field schedules none.
                String queryText = specificCaller.getText().toString().toLowerCase(Locale.getDefault());
                stopSearchContact();
                if (queryText.length() > 0) {
                    startSearchContact(queryText);
                }
            }
        });
    }

    /**
     * Sets up the destination panel: voicemail, receptionist or a typed contact, each written to
     * workingForwardingRule.destination.
     */
    private void initDestinationView() {
        AutoCompleteTextView whereOtherContact = findViewById(R.id.edit_text_where_other_contact);
        whereOtherContact.setThreshold(1); // will start working from first character
        whereOtherContact.setAdapter(autoCompleteAdapter);


        if (isUpdateMode) {
            RadioGroup radioGroupWhereCall = findViewById(R.id.radiogroup_where_call);
            // Known codes select their radio button. Any other value is treated as a number and
            // shown in the contact field, unless it is a service destination, which leaves the
            // radio group unchecked.
            switch (workingForwardingRule.destination) {
                case "ENT_VM":
                    radioGroupWhereCall.check(R.id.voicemail);
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    break;
                case "ENT_RCPT":
                    radioGroupWhereCall.check(R.id.receptionist);
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);

                    break;
                default:
                    if(!ForwardingRuleConverter.isDestinationAsService(workingForwardingRule.destination)) {
                        radioGroupWhereCall.check(R.id.other_contact);
                        whereOtherContact.setText(workingForwardingRule.destination);
                        findViewById(R.id.layout_where_other_contact).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    }
                    break;
            }
        } else {
            // init at creation - create rule mode
            ((RadioButton) findViewById(R.id.voicemail)).setChecked(true);
            // New rules default to voicemail, matching the checked radio button.
            workingForwardingRule.destination = "ENT_VM";
        }

        ((RadioGroup) findViewById(R.id.radiogroup_where_call)).setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.voicemail:
                    workingForwardingRule.destination = "ENT_VM";
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    break;
                case R.id.receptionist:
                    workingForwardingRule.destination = "ENT_RCPT";
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    break;
                case R.id.other_contact:
                    // Choosing other contact empties the field; its watcher then sets the
                    // destination to "" until a number is typed.
                    whereOtherContact.setText("");
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.VISIBLE);
                    break;
            }
        });

        whereOtherContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The destination is the raw typed text, as isValidPhoneNumber checks it on next.
                workingForwardingRule.destination = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String queryText = whereOtherContact.getText().toString().toLowerCase(Locale.getDefault());
                stopSearchContact();
                if (queryText.length() > 0) {
                    startSearchContact(queryText);
                }
            }
        });
    }

    /**
     * Sets up three optional filters, each behind a switch: excluded numbers, target number types
     * and presence states. Turning a switch off clears its widgets and the matching field in the
     * working rule.
     */
    private void initOptionalSettingsView() {

        AutoCompleteTextView excludeNumberEditText = findViewById(R.id.edit_text_exclude_number);
        excludeNumberEditText.setThreshold(1); // will start working from first character
        excludeNumberEditText.setAdapter(autoCompleteAdapter);
        // This watcher only drives the contact search; the text reaches the rule through the focus
        // listener below.
        excludeNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String queryText = excludeNumberEditText.getText().toString().toLowerCase(Locale.getDefault());
                stopSearchContact();
                if (queryText.length() > 0) {
                    startSearchContact(queryText);
                }
            }
        });

        // The excluded number is committed only when the field loses focus with a non-empty value;
        // clearing the field alone leaves the old value in the rule.
        excludeNumberEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if(!hasFocus && !TextUtils.isEmpty(excludeNumberEditText.getText().toString()) ){
                workingForwardingRule.excludedNumbers = excludeNumberEditText.getText().toString();
            }
        });


        // Fills the field before the switch listener exists, so the stored value survives. Turning
        // the switch on afterwards shows the field when a value is present.
        String excludedNumbers = workingForwardingRule.excludedNumbers;
        excludeNumberEditText.setText(excludedNumbers);
        ((SwitchCompat) findViewById(R.id.option_exclude_number)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Switching off hides the field and clears both the text and the stored excluded
            // numbers.
            excludeNumberEditText.setVisibility(isChecked? View.VISIBLE : View.GONE);
            if(!isChecked) {
                excludeNumberEditText.setText("");
                workingForwardingRule.excludedNumbers = "";
            } });
        ((SwitchCompat) findViewById(R.id.option_exclude_number)).setChecked(!TextUtils.isEmpty(excludedNumbers));



        // Clears the three boxes, then checks one for each known code in the stored list; unknown
        // codes are skipped.
        resetSpecificNumber();
        if (!(workingForwardingRule.filtersOnTargetNumber == null || workingForwardingRule.filtersOnTargetNumber.length <= 0)) {
            for (String filter : workingForwardingRule.filtersOnTargetNumber) {
                switch (filter) {
                    case "EXT":
                        ((CheckBox) findViewById(R.id.specific_extension)).setChecked(true);
                        break;
                    case "PSTN":
                        ((CheckBox) findViewById(R.id.specific_PSTN)).setChecked(true);
                        break;
                    case "PLMN":
                        ((CheckBox) findViewById(R.id.specific_PLMN)).setChecked(true);
                        break;

                    default:
                        break;
                }
            }
        }
        // Click listeners, unlike checked-change listeners, fire only on user taps, so loading the
        // boxes above doesn't rebuild the array. Each tap rebuilds it from all three boxes in the
        // order EXT, PSTN, PLMN.
        View.OnClickListener selectSpecificNumberCheckboxListener =  view -> {
            workingForwardingRule.filtersOnTargetNumber = null;
            ArrayList<String> specificFilter = new ArrayList<>(0);

            if(((CheckBox) findViewById(R.id.specific_extension)).isChecked()) {
                specificFilter.add("EXT");
            }
            if(((CheckBox) findViewById(R.id.specific_PSTN)).isChecked()) {
                specificFilter.add("PSTN");
            }
            if(((CheckBox) findViewById(R.id.specific_PLMN)).isChecked()) {
                specificFilter.add("PLMN");
            }

            // Example: extension and PLMN checked gives {"EXT", "PLMN"}; no boxes checked gives an
            // empty array rather than null.
            workingForwardingRule.filtersOnTargetNumber = specificFilter.toArray(new String[0]);
        };
        findViewById(R.id.specific_extension).setOnClickListener(selectSpecificNumberCheckboxListener);
        findViewById(R.id.specific_PSTN).setOnClickListener(selectSpecificNumberCheckboxListener);
        findViewById(R.id.specific_PLMN).setOnClickListener(selectSpecificNumberCheckboxListener);

        ((SwitchCompat) findViewById(R.id.option_specific_number)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            findViewById(R.id.container_option_specific_number).setVisibility(isChecked? View.VISIBLE : View.GONE);
            if(!isChecked) {
                resetSpecificNumber();
                // Switching off stores an empty array, which the summary and the switch's initial
                // state both treat as no filter.
                workingForwardingRule.filtersOnTargetNumber = new String[]{};
            }
        });
        ((SwitchCompat) findViewById(R.id.option_specific_number)).setChecked(workingForwardingRule.filtersOnTargetNumber != null && workingForwardingRule.filtersOnTargetNumber.length > 0 );


        // Boxes are loaded before the switch is set, so a non-empty stored list shows its checked
        // states once the container appears.
        initPresenceStateOptions();
        ((SwitchCompat) findViewById(R.id.option_specific_presence)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            findViewById(R.id.container_presence_state).setVisibility(isChecked? View.VISIBLE : View.GONE);
            if(!isChecked) {
                // Unchecking the boxes fires their listeners, which remove each state first; the
                // list is then replaced by a new empty one.
                unCheckAllPresences();
                workingForwardingRule.presenceStateFilter = new ArrayList<>(0);
            }
        });
        ((SwitchCompat) findViewById(R.id.option_specific_presence)).setChecked(workingForwardingRule.presenceStateFilter != null && workingForwardingRule.presenceStateFilter.size() > 0 );

    }

    private void resetSpecificNumber() {
        ((CheckBox) findViewById(R.id.specific_extension)).setChecked(false);
        ((CheckBox)findViewById(R.id.specific_PSTN)).setChecked(false);
        ((CheckBox)findViewById(R.id.specific_PLMN)).setChecked(false);
    }

    /**
     * In update mode the stored presence tokens check their boxes before the listeners exist, so
     * loading doesn't edit the list. A group token checks every box in its group, and any other
     * token checks the box that ForwardingRuleConverter maps it to.
     */
    private void initPresenceStateOptions() {
        if (isUpdateMode) {
            unCheckAllPresences();
            for(String state: workingForwardingRule.presenceStateFilter){
                if("$professionalActivity".equals(state)){
                    ((CheckBox) findViewById(R.id.state_available)).setChecked(true);
                    ((CheckBox)findViewById(R.id.state_working)).setChecked(true);
                    ((CheckBox)findViewById(R.id.state_meeting)).setChecked(true);
                    ((CheckBox)findViewById(R.id.state_training)).setChecked(true);
                    ((CheckBox)findViewById(R.id.state_travelling)).setChecked(true);
                    ((CheckBox)findViewById(R.id.state_lunch)).setChecked(true);
                }else if("$personalActivity".equals(state)){
                    ((CheckBox) findViewById(R.id.state_away)).setChecked(true);
                    ((CheckBox)findViewById(R.id.state_sick)).setChecked(true);
                    ((CheckBox)findViewById(R.id.state_vacation)).setChecked(true);
                }
                // A result of -1 means the token maps to no box and is skipped.
                int id =  ForwardingRuleConverter.getResourceId(state);
                if(id != -1){
                    ((CheckBox)findViewById(id)).setChecked(true);
                }
            }

        }
        ((CheckBox) findViewById(R.id.state_available)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$professionalActivity$atDesk$available"));
        ((CheckBox)findViewById(R.id.state_working)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$professionalActivity$atDesk$working"));
        ((CheckBox)findViewById(R.id.state_meeting)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$professionalActivity$notAtDesk$meeting$customerMeeting"));
        ((CheckBox)findViewById(R.id.state_training)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$professionalActivity$notAtDesk$meeting$courseTraining"));
        ((CheckBox)findViewById(R.id.state_travelling)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$professionalActivity$notAtDesk$travelling"));
        ((CheckBox)findViewById(R.id.state_lunch)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$professionalActivity$notAtDesk$lunch"));
        ((CheckBox)findViewById(R.id.state_away)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$personalActivity$away"));
        ((CheckBox)findViewById(R.id.state_sick)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$personalActivity$sick"));
        ((CheckBox)findViewById(R.id.state_vacation)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked,"$personalActivity$holidays"));
    }

    /**
     * Keeps the presence list free of duplicates: a state is added only if absent and removed only
     * if present, so repeated events for the same box change nothing.
     */
    private void updatePresenceStateFilter(boolean isChecked, String state){
        int index = workingForwardingRule.presenceStateFilter.indexOf(state);
        if(isChecked && index == -1){
            workingForwardingRule.presenceStateFilter.add(state);
        }
        if(!isChecked && index != -1){
            workingForwardingRule.presenceStateFilter.remove(index);
        }
    }

    /**
     * Unchecks all nine presence boxes. Once listeners are attached, each uncheck also removes its
     * state from the list.
     */
    private void unCheckAllPresences(){
        ((CheckBox) findViewById(R.id.state_available)).setChecked(false);
        ((CheckBox)findViewById(R.id.state_working)).setChecked(false);
        ((CheckBox)findViewById(R.id.state_meeting)).setChecked(false);
        ((CheckBox)findViewById(R.id.state_training)).setChecked(false);
        ((CheckBox)findViewById(R.id.state_travelling)).setChecked(false);
        ((CheckBox)findViewById(R.id.state_lunch)).setChecked(false);
        ((CheckBox)findViewById(R.id.state_away)).setChecked(false);
        ((CheckBox)findViewById(R.id.state_sick)).setChecked(false);
        ((CheckBox)findViewById(R.id.state_vacation)).setChecked(false);
    }

    /**
     * Sets up the last step: the rule name, a keyboard-aware scroll, back and save, plus the
     * confirmation overlay that performs the save.
     */
    private void initSaveRuleView() {
        findViewById(R.id.button_clear_forwarding_name).setOnClickListener(v -> clearForwardingName(v));

        if (isUpdateMode) {
            ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText(mForwardingRule.label == null ? mForwardingRule.displayLabel : mForwardingRule.label);
        } else {
            // init mode
            ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText("");
        }
        ((EditText) findViewById(R.id.edit_text_forwarding_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the name has text.
                findViewById(R.id.button_clear_forwarding_name).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                workingForwardingRule.label = s.toString();
                // The service working rule exists only in creation mode, so its label is written
                // only then.
                if(isCreationMode){
                    workingServiceForwardingRule.label = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs on every layout pass. keypadHeight is the part of the root view not in the visible
        // frame; for example, a root height of 2000 with a visible frame of 1200 gives 800, above
        // the 250 threshold, so the keyboard counts as open.
        findViewById(R.id.forwarding_scrollview).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            findViewById(R.id.forwarding_scrollview).getWindowVisibleDisplayFrame(r);
            int screenHeight = findViewById(R.id.forwarding_scrollview).getRootView().getHeight();
            int keypadHeight = screenHeight - (r.bottom - r.top);

            // Only on the last step does the spacer view appear while the keyboard is up, so the
            // name field and buttons can scroll above it.
            if (stepNumbersView.getCurrentStep() == stepNumbersView.getMaxStep())
                findViewById(R.id.fix_scroll_small_screen).setVisibility(keypadHeight > 250 ? View.VISIBLE : View.GONE);

            // Scrolls to the bottom so the focused name field stays above the keyboard.
            if (keypadHeight > 250)
                ((ScrollView) findViewById(R.id.forwarding_scrollview)).smoothScrollTo(0, findViewById(R.id.forwarding_scrollview).getBottom());
        });

        // Leaving the name step hides the spacer, since the keyboard listener shows it only on the
        // last step.
        findViewById(R.id.forwarding_name_back).setOnClickListener(v -> {
            Ui.hideSoftKeyboard(findViewById(R.id.forwarding_scrollview));
            findViewById(R.id.fix_scroll_small_screen).setVisibility(View.GONE);
            stepNumbersView.stepBack();
            updateView(stepNumbersView.getCurrentStep());
        });
        findViewById(R.id.forwarding_save).setOnClickListener(v -> {
            Ui.hideSoftKeyboard(findViewById(R.id.forwarding_scrollview));
            // A blank or whitespace-only name empties the field and warns; save needs a non-blank
            // label.
            if(TextUtils.isEmpty(workingForwardingRule.label.trim())){
                ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText("");
                ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_activity_error_label,"", ErrorManager.ErrorLevel.WARNING);
                return;
            }
            // The summary is built first so the overlay shows current values when it appears.
            populateConfirmRuleCreation();
            showConfirmRuleCreation(true);
        });

        //========  Confirm popup ===========
        findViewById(R.id.dialog_create_rule_cancel).setOnClickListener(v -> showConfirmRuleCreation(false));
        findViewById(R.id.dialog_create_rule_close).setOnClickListener(v -> showConfirmRuleCreation(false));
        // Only the overlay's save button stores the rule; cancel and close just hide the overlay.
        findViewById(R.id.dialog_create_rule_save).setOnClickListener(v -> saveForwarding());
    }

    /**
     * The overlay and dialog are shown or hidden together.
     */
    private void showConfirmRuleCreation(boolean show) {
        findViewById(R.id.overlay_dialog_create_rule).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.dialog_create_rule).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Texts switch between create and update wording. For service rules the description line shows
     * the service label; other rules get the full summary in the detail view.
     */
    private void populateConfirmRuleCreation() {
        ((TextView) findViewById(R.id.dialog_create_rule_title)).setText(isCreationMode ? R.string.forwarding_rule_dialog_create_title : R.string.forwarding_rule_dialog_update_title);
        ((TextView) findViewById(R.id.dialog_create_rule_description)).setText(getString((isCreationMode ? R.string.forwarding_rule_dialog_create_description_title : R.string.forwarding_rule_dialog_update_description_title), workingForwardingRule.label));
        ((Button) findViewById(R.id.dialog_create_rule_save)).setText(isCreationMode ? R.string.forwarding_rule_dialog_create_button : R.string.forwarding_rule_dialog_update_button);

        if(selectedRuleType == RULE_TYPE_SERVICES) {
            ((TextView) findViewById(R.id.dialog_create_rule_description)).setText(ForwardingRuleConverter.getForwardingDestinationLabel(this,workingForwardingRule.destination));
        }else{
            ((TextView) findViewById(R.id.dialog_create_rule_detail)).setText(formatDialogDetailRuleContent());
        }
    }

    /**
     * Builds the summary as one line per set option, in this order: type, which calls,
     * destination, presence, target numbers, excluded numbers. If selectedRuleType matches none of
     * the four types, no type line is written.
     */
    private String formatDialogDetailRuleContent(){
        String detail= "";
        switch (selectedRuleType) {
            case RULE_TYPE_NO_ANSWER:
                detail+=getString(R.string.forwarding_rule_not_answer_button);
                detail+=" ";
                // The ring delay adds text only for the six known values, but the newline is added
                // regardless.
                switch (workingForwardingRule.noAnswerForwardingDelay) {
                    case 15000:
                        detail+= getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_15));
                        break;
                    case 30000:
                        detail+= getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_30));
                        break;
                    case 45000:
                        detail+= getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_45));
                        break;
                    case 60000:
                        detail+= getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_60));
                        break;
                    case 90000:
                        detail+= getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_90));
                        break;
                    case 120000:
                        detail+= getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_120));
                        break;
                }
                detail+="\n";
                break;
            case RULE_TYPE_BUSY:
                detail+=getString(R.string.forwarding_rule_busy_button);
                detail+="\n";

                break;
            case RULE_TYPE_UNREACHABLE:
                detail += getString(R.string.forwarding_rule_unreachable_button);
                detail += "\n";
                break;
            case RULE_TYPE_ALWAYS:
                detail += getString(R.string.forwarding_rule_always_button);
                detail += "\n";
                break;
        }


        String wichCallFWD = "";
        // Codes missing from the map write no which-calls line. Filter "A" with a caller yields no
        // text here because the caller line below covers it.
        if(!TextUtils.isEmpty(workingForwardingRule.filter) && mapFwdFilterToWichRadioButton.containsKey(workingForwardingRule.filter)){
            if("A".equals(workingForwardingRule.filter) && TextUtils.isEmpty(workingForwardingRule.fromASpecificCaller)) {
                wichCallFWD = getString(R.string.forwarding_which_A_text);
            }else if("X".equals(workingForwardingRule.filter)) {
                wichCallFWD = getString(R.string.forwarding_which_X_text);
            } else if("E".equals(workingForwardingRule.filter)) {
                wichCallFWD = getString(R.string.forwarding_which_E_text);
            } else if("I".equals(workingForwardingRule.filter)) {
                wichCallFWD = getString(R.string.forwarding_which_I_text);
            }
            if(!TextUtils.isEmpty(wichCallFWD)){
                detail += getString(R.string.forwarding_rule_dialog_wich_calls_forwarded, wichCallFWD);
                detail += "\n";
            }
        }
        // A specific caller gets its own which-calls line. Example: caller "1234" yields that line
        // with "1234" in place of the filter text.
        if(!TextUtils.isEmpty(workingForwardingRule.fromASpecificCaller)){
            detail += getString(R.string.forwarding_rule_dialog_wich_calls_forwarded, workingForwardingRule.fromASpecificCaller);
            detail += "\n";
        }


        // The destination label comes from ForwardingRuleConverter, so codes such as "ENT_VM"
        // appear as readable text.
        if(!TextUtils.isEmpty(workingForwardingRule.destination)){
            detail+= getString(R.string.forwarding_rule_dialog_where_calls_forwarded, ForwardingRuleConverter.getForwardingDestinationLabel(this,workingForwardingRule.destination));
            detail += "\n";
        }


        // Group tokens expand to the label of each state in the group; any other token is turned
        // into a label by ForwardingRuleConverter. Each label is followed by ", ".
        if(workingForwardingRule.presenceStateFilter != null && workingForwardingRule.presenceStateFilter.size() > 0){
            StringBuilder presenceState = new StringBuilder();

            for(String state: workingForwardingRule.presenceStateFilter){
                if("$professionalActivity".equals(state)){
                    presenceState.append(getString(R.string.text_presenceState_AVAILABLE)).append(", ");
                    presenceState.append(getString(R.string.text_presenceState_WORKING)).append(", ");
                    presenceState.append(getString(R.string.text_presenceState_CUSTOMER_MEETING)).append(", ");
                    presenceState.append(getString(R.string.text_presenceState_COURSE_TRAINING)).append(", ");
                    presenceState.append(getString(R.string.text_presenceState_TRAVELLING)).append(", ");
                    presenceState.append(getString(R.string.text_presenceState_LUNCH)).append(", ");
                }else if("$personalActivity".equals(state)){
                    presenceState.append(getString(R.string.text_presenceState_AWAY)).append(", ");
                    presenceState.append(getString(R.string.text_presenceState_SICK)).append(", ");
                    presenceState.append(getString(R.string.text_presenceState_HOLIDAYS)).append(", ");
                }else{
                    presenceState.append( ForwardingRuleConverter.getDisplayableLabel(this, state)).append(", ");
                }

            }
            if(!TextUtils.isEmpty(presenceState.toString())){
                // The trailing ", " is removed in two steps, first the space and then the comma.
                // Example: "Away, Sick, " becomes "Away, Sick," and then "Away, Sick".
                if(presenceState.toString().endsWith(" ")) presenceState = new StringBuilder(presenceState.substring(0, presenceState.length() - 1));
                presenceState = presenceState.toString().endsWith(",") ? new StringBuilder(presenceState.substring(0, presenceState.length() - 1)) : presenceState;
                detail += getString(R.string.forwarding_rule_dialog_presence_calls_forwarded, presenceState.toString());
                detail += "\n";
            }

        }

        // Unknown target codes add no text. When every code is unknown, the builder stays empty
        // and no line is written.
        if(workingForwardingRule.filtersOnTargetNumber != null && workingForwardingRule.filtersOnTargetNumber.length > 0 ){
            StringBuilder targetNumber = new StringBuilder();

            for(String target: workingForwardingRule.filtersOnTargetNumber){

                switch (target) {
                    case "EXT":
                        targetNumber.append(getString(R.string.forwarding_rule_SPECIFIC_EXTENSION)).append(", ");
                        break;
                    case "PSTN":
                        targetNumber.append(getString(R.string.forwarding_rule_SPECIFIC_PSTN)).append(", ");
                        break;
                    case "PLMN":
                        targetNumber.append(getString(R.string.forwarding_rule_SPECIFIC_PLMN)).append(", ");
                        break;
                }
            }
            if(!TextUtils.isEmpty(targetNumber.toString())){
                // Same two-step trim as for presence. Example: "Extension, PSTN, " becomes
                // "Extension, PSTN".
                if(targetNumber.toString().endsWith(" ")) targetNumber = new StringBuilder(targetNumber.substring(0, targetNumber.length() - 1));
                targetNumber = targetNumber.toString().endsWith(",") ? new StringBuilder(targetNumber.substring(0, targetNumber.length() - 1)) : targetNumber;
                detail += getString(R.string.forwarding_rule_dialog_oncalledype_only, targetNumber.toString());
                detail += "\n";
            }

        }

        // Excluded numbers are shown as stored, which means as committed by the exclude field's
        // focus listener.
        if(!TextUtils.isEmpty(workingForwardingRule.excludedNumbers)){
            detail+= getString(R.string.forwarding_rule_dialog_exclude_calls_forwarded, workingForwardingRule.excludedNumbers);
            detail += "\n";
        }
        return  detail;
    }


    /**
     * Service rules are always created from the service working rule. Other rules are created in
     * creation mode, or otherwise update the passed rule with the working copy. Both paths then
     * close the screen.
     */
    private void saveForwarding() {
        if(selectedRuleType == RULE_TYPE_SERVICES) {
            ForwardingRule.create(workingServiceForwardingRule);
            finish();
        }else {
            if (isCreationMode) {
                ForwardingRule.create(workingForwardingRule);
            } else {
                mForwardingRule.update(workingForwardingRule);
            }
            finish();
        }
    }

    /**
     * Clearing the text runs the name watcher, which empties the label; focus and keyboard are
     * then dropped.
     */
    private void clearForwardingName(View v){
        ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText("");
        findViewById(R.id.edit_text_forwarding_name).clearFocus();
        findViewById(R.id.button_clear_forwarding_name).setVisibility(View.GONE);
        Ui.hideSoftKeyboard(findViewById(R.id.edit_text_forwarding_name));
    }


    /**
     * Schedules one search after SEARCH_QUERY_TIMER. The base context and query are captured for
     * the timer thread, and results come back as a Contacts event.
     */
    private void startSearchContact(String query) {
        Context c = getBaseContext();
        // A single timer is reused for every search until onDestroy cancels it.
        if (timer == null) {
            timer = new Timer("FwdRuleActivitySearchTimer");
        }
        searchTask  = new TimerTask() {
            @Override
            public void run() {  Contacts.fetchSearchNoRealtime(c, query); }
        };
        timer.schedule(searchTask, SEARCH_QUERY_TIMER);
    }

    /**
     * Cancels the pending search, if any. A search that has already started is not stopped by
     * this.
     */
    private void stopSearchContact() {
        if (searchTask == null) return;
        searchTask.cancel();
        searchTask = null;
    }

    /**
     * Receives contact search results on the main thread, so the views and the adapter can be
     * updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contacts event) {
        if (event == null) return;

        // Failed or empty results leave the adapter's current suggestions in place.
        if (!event.failedFetch && event.items != null && event.items.length > 0) {
            AutoCompleteTextView whichCallNumber = findViewById(R.id.edit_text_which_call_number);
            AutoCompleteTextView whereOtherContact = findViewById(R.id.edit_text_where_other_contact);

            // The filter query comes from whichever of the two number fields has focus; with
            // neither focused, as while typing in the exclude field, the filter runs on an empty
            // string.
            String query = "";
            if (whichCallNumber.hasFocus()) { query = whichCallNumber.getText().toString();
            }else if(whereOtherContact.hasFocus()){
                query = whereOtherContact.getText().toString();
            }
            // The list is replaced first and then filtered, so the dropdown shows only matches
            // from the newest results.
            autoCompleteAdapter.updateList(new ArrayList<>(Arrays.asList(event.items)));
            autoCompleteAdapter.getFilter().filter(query, null);
        }
    }

    /**
     * Stops the timer and its scheduled searches; it returns early when no search was ever
     * started.
     */
    private void destroyTimer() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
    }
}
