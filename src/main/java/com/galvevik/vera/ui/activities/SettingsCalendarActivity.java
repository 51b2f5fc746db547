/*
 * Settings screen for syncing an external calendar. `onCreate` hides the whole settings container
 * when there is no current user profile or the profile disallows external sync. Otherwise it
 * attaches listeners to the switch, radio groups, title field and sync button, then restores
 * stored values. Restoring checks the radio buttons and so fires those listeners, which update
 * labels and write the values back to `SettingsCalendar`. Sync results arrive later as EventBus
 * events on the main thread and are shown as popups.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.LocalCalendarSync;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.Calendars;
import com.galvevik.vera.core.models.SettingsCalendar;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsCalendarActivity extends BaseActivity {

    /**
     * Sync period lengths in days, as stored through `SettingsCalendar.setSyncPeriodInDays` and
     * matched when restoring the radio selection.
     */
    private static final int SYNC_PERIOD_1DAY = 1;
    private static final int SYNC_PERIOD_3DAYS = 3;
    private static final int SYNC_PERIOD_7DAYS = 7;

    /**
     * Maps each stored presence-state key to its radio button; filled by `initPresenceState` and
     * used both ways, key to button when restoring and button to key when saving.
     */
    private Map<String, RadioButton> states = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_calendar);

        Ui.setupToolBar(this, R.id.toolbar_subpage);

        Ui.setToolbarTitle(SettingsCalendarActivity.this, R.string.settings_calendar_activity_title);

        UserProfile up = UserProfile.getCurrent();
        // A null profile is treated the same as a profile that disallows sync.
        final boolean isExternalCalendarSyncAllowed = up != null && up.isExternalCalendarSyncAllowed;

        if (!isExternalCalendarSyncAllowed) {
            findViewById(R.id.calendar_container).setVisibility(View.GONE);
        }
        else {
            // The listeners are set up before `loadSharedPreferences`, so checking buttons there
            // runs them and sets labels and the title field's visibility. `initPresenceState` must
            // also run first, or the restored presence key finds no entry in `states`.
            initAutomatedSync();
            initSyncPeriod();
            initEventTitle();
            initPresenceState();
            initSyncButton();
            loadSharedPreferences();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Calendars.SyncExternalCalendarStatusEvent event) {
        Logger.d("RCV SyncExternalCalendarStatusEvent " + event.isSucessfull + " " + event.error);

        ErrorManager.dismiss();

        if(event.isSucessfull) {
            ErrorManager.showPopup(this, R.string.settings_calendar_sync_successfull, "", ErrorManager.ErrorLevel.INFO);
        } else {
            switch (event.error)
            {
                case 1:
                    ErrorManager.showPopup(this, R.string.settings_calendar_no_permission, "", ErrorManager.ErrorLevel.ERROR);
                    break;

                case 3:
                    ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.ERROR);
                    break;
            }
        }
    }

    private void loadSharedPreferences()
    {
        final SwitchCompat time = findViewById(R.id.switchAutomatedSync);
        time.setChecked(SettingsCalendar.isAutomatedSyncEnabled(this));

        // When the stored value reads as disabled, false is written back explicitly.
        if(!SettingsCalendar.isAutomatedSyncEnabled(this))
            SettingsCalendar.setAutomatedSync(this, false);

        // Any stored value other than 3 or 7 falls to the 1-day button. For example, a stored 5
        // checks `sync_1`, and its radio group listener then stores 1.
        switch (SettingsCalendar.getSyncPeriodInDays(this)) {
            case SYNC_PERIOD_1DAY:
            default:
                ((RadioButton) findViewById(R.id.sync_1)).setChecked(true);
                break;
            case SYNC_PERIOD_3DAYS:
                ((RadioButton) findViewById(R.id.sync_3)).setChecked(true);
                break;
            case SYNC_PERIOD_7DAYS:
                ((RadioButton) findViewById(R.id.sync_7)).setChecked(true);
                break;
        }

        // The custom title is only put back into the field in the custom branch. Checking
        // `set_event_define` makes the field visible through the `initEventTitle` listener.
        if (SettingsCalendar.isNativeEvent(this)) {
            ((RadioButton) findViewById(R.id.set_event_copy)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.set_event_define)).setChecked(true);
            ((EditText) findViewById(R.id.event_custom_title)).setText(SettingsCalendar.getCustomEventTitle(this));
        }

        // The presence button is restored only for a non-empty key found in `states`; otherwise
        // none is checked. Going through `onStateClicked` also sets the label and stores the same
        // key again.
        if (states.containsKey(SettingsCalendar.getPresenceState(this)) && !TextUtils.isEmpty(SettingsCalendar.getPresenceState(this))) {
            onStateClicked(Objects.requireNonNull(states.get(SettingsCalendar.getPresenceState(this))));
        }
    }

    private void initAutomatedSync()
    {
        final SwitchCompat time = findViewById(R.id.switchAutomatedSync);
        // The click listener sees the switch already toggled. When turning it on without read
        // permission, it reverts the switch, stores false in both settings and asks for
        // permission, so the user must turn it on again once permission is granted. Turning it off
        // always takes the else branch.
        time.setOnClickListener(view -> {
            if(!Permission.checkCalendarReadPermission(view.getContext()) && time.isChecked())
            {
                time.setChecked(false);
                SettingsCalendar.setAutomatedSync(this, false);
                LocalCalendarSync.setAutomatedSync(this, false);
                Permission.requestCalendarReadPermissions(this);
            }
            else {
                SettingsCalendar.setAutomatedSync(this, time.isChecked());
                LocalCalendarSync.setAutomatedSync(this, time.isChecked());
            }
        });
    }

    private void initSyncPeriod() {
        ((RadioGroup) findViewById(R.id.radiogroup_sync_period)).setOnCheckedChangeListener((radioGroup, i) -> {
            // `i` is the id of the newly checked button; the label and the stored day count change
            // together.
            switch (i) {
                case R.id.sync_1:
                    ((TextView) findViewById(R.id.label_current_sync_period)).setText(R.string.settings_calendar_sync_period_1);
                    SettingsCalendar.setSyncPeriodInDays(SettingsCalendarActivity.this, SYNC_PERIOD_1DAY);
                    break;
                case R.id.sync_3:
                    ((TextView) findViewById(R.id.label_current_sync_period)).setText(R.string.settings_calendar_sync_period_3);
                    SettingsCalendar.setSyncPeriodInDays(SettingsCalendarActivity.this, SYNC_PERIOD_3DAYS);
                    break;
                case R.id.sync_7:
                    ((TextView) findViewById(R.id.label_current_sync_period)).setText(R.string.settings_calendar_sync_period_7);
                    SettingsCalendar.setSyncPeriodInDays(SettingsCalendarActivity.this, SYNC_PERIOD_7DAYS);
                    break;
            }
        });
    }

    private void initEventTitle() {
        ((RadioGroup) findViewById(R.id.radiogroup_set_event)).setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                // The field is cleared before `getCustomTitle()` is read, so choosing the copy
                // option stores an empty custom title and the old one is lost.
                case R.id.set_event_copy:
                    ((TextView) findViewById(R.id.label_current_event)).setText(R.string.settings_calendar_set_event_copy);
                    findViewById(R.id.event_custom_title).setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.event_custom_title)).setText("");
                    findViewById(R.id.event_custom_title).clearFocus();
                    SettingsCalendar.setCustomEventTitle(SettingsCalendarActivity.this, getCustomTitle());
                    Ui.hideSoftKeyboard(findViewById(R.id.event_custom_title));
                    SettingsCalendar.setUseNativeEvent(SettingsCalendarActivity.this, true);
                    break;

                // Choosing the custom option only shows the field. The title is stored on the Done
                // action or when the sync button is pressed.
                case R.id.set_event_define:
                    ((TextView) findViewById(R.id.label_current_event)).setText(R.string.settings_calendar_set_event_define);
                    findViewById(R.id.event_custom_title).setVisibility(View.VISIBLE);
                    SettingsCalendar.setUseNativeEvent(SettingsCalendarActivity.this, false);
                    break;
            }
        });

        ((EditText) findViewById(R.id.event_custom_title)).setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Only the Done action saves the title. Returning false leaves the editor's default
            // handling of the action in place.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                SettingsCalendar.setCustomEventTitle(textView.getContext(), getCustomTitle());
            }
            return false;
        });
    }

    /**
     * The keys are the exact strings stored as the presence state; a stored value outside these
     * eight cannot be restored to a button.
     */
    private void initPresenceState() {
        states.put("$professionalActivity$atDesk$working", (RadioButton) findViewById(R.id.presence_working));
        states.put("$professionalActivity$notAtDesk$meeting$customerMeeting", (RadioButton) findViewById(R.id.presence_meeting));
        states.put("$professionalActivity$notAtDesk$lunch", (RadioButton) findViewById(R.id.presence_lunch));
        states.put("$professionalActivity$notAtDesk$travelling", (RadioButton) findViewById(R.id.presence_travel));
        states.put("$professionalActivity$notAtDesk$meeting$courseTraining", (RadioButton) findViewById(R.id.presence_training));
        states.put("$personalActivity$away", (RadioButton) findViewById(R.id.presence_away));
        states.put("$personalActivity$sick", (RadioButton) findViewById(R.id.presence_sick));
        states.put("$personalActivity$holidays", (RadioButton) findViewById(R.id.presence_holidays));
    }

    private void initSyncButton() {
        // A visible custom title is saved first, so a sync uses text the user typed without
        // pressing Done.
        findViewById(R.id.sync_button).setOnClickListener(view -> {
            if (findViewById(R.id.event_custom_title).getVisibility() == View.VISIBLE) {
                SettingsCalendar.setCustomEventTitle(view.getContext(), getCustomTitle());
            }
            // Without permission this only asks for it and does not start a sync, so the user must
            // press the button again. The outcome of a started sync arrives through
            // `onMessageEvent`.
            if(!Permission.checkCalendarReadPermission(SettingsCalendarActivity.this))
                Permission.requestCalendarReadPermissions(SettingsCalendarActivity.this);
            else {
                ErrorManager.showPopup(this, R.string.settings_calendar_sync_started, "", ErrorManager.ErrorLevel.INFO);
                Calendars.syncExternalCalendar(SettingsCalendarActivity.this);
            }
        });
    }

    /**
     * Clears every presence button so that only the one checked afterwards by `setPresenceState`
     * stays checked.
     */
    private void unCheckAll() {
        for (Map.Entry<String, RadioButton> entry : states.entrySet()) {
            entry.getValue().setChecked(false);
        }
    }

    /**
     * Accepts either a radio button or its surrounding row layout, and both map to the same state.
     * An id not listed leaves all buttons unchecked and nothing stored.
     */
    public void onStateClicked(View view) {
        unCheckAll();
        switch (view.getId()) {
            case R.id.presence_working:
            case R.id.layout_presence_working:
                setPresenceState(R.id.presence_working, R.string.text_presenceState_WORKING);
                break;
            case R.id.presence_meeting:
            case R.id.layout_presence_meeting:
                setPresenceState(R.id.presence_meeting, R.string.text_presenceState_CUSTOMER_MEETING);
                break;
            case R.id.presence_lunch:
            case R.id.layout_presence_lunch:
                setPresenceState(R.id.presence_lunch, R.string.text_presenceState_LUNCH);
                break;
            case R.id.presence_travel:
            case R.id.layout_presence_travel:
                setPresenceState(R.id.presence_travel, R.string.text_presenceState_TRAVELLING);
                break;
            case R.id.presence_training:
            case R.id.layout_presence_training:
                setPresenceState(R.id.presence_training, R.string.text_presenceState_COURSE_TRAINING);
                break;
            case R.id.presence_away:
            case R.id.layout_presence_away:
                setPresenceState(R.id.presence_away, R.string.text_presenceState_AWAY);
                break;
            case R.id.presence_sick:
            case R.id.layout_presence_sick:
                setPresenceState(R.id.presence_sick, R.string.text_presenceState_SICK);
                break;
            case R.id.presence_holidays:
            case R.id.layout_presence_holidays:
                setPresenceState(R.id.presence_holidays, R.string.text_presenceState_HOLIDAYS);
                break;
        }
    }

    /**
     * Finds the stored key by comparing the checked button with each map value; the matching key
     * is saved, and an unmapped button saves nothing.
     */
    private void setPresenceState(int resIdView, int resIdLabelText) {
        ((RadioButton) findViewById(resIdView)).setChecked(true);
        ((TextView) findViewById(R.id.label_current_presence_state)).setText(resIdLabelText);
        for (Map.Entry<String, RadioButton> entry : states.entrySet()) {
            if (entry.getValue().equals(findViewById(resIdView))) {
                SettingsCalendar.setPresenceState(SettingsCalendarActivity.this, entry.getKey());
            }
        }
    }

    /**
     * The header row and its arrow both toggle the same section; other ids are ignored.
     */
    public void onExpand(View view) {
        switch (view.getId()) {
            case R.id.layout_set_event:
            case R.id.expand_set_event:
                toggleLayout(R.id.layout_radiogroup_set_event, R.id.expand_set_event);
                break;
            case R.id.layout_set_presence_state:
            case R.id.expand_set_presence_state:
                toggleLayout(R.id.radiogroup_presence_state, R.id.expand_set_presence_state);
                break;
            case R.id.layout_sync_period:
            case R.id.expand_sync_period:
                toggleLayout(R.id.radiogroup_sync_period, R.id.expand_sync_period);
                break;
        }
    }

    private void toggleLayout(int layout, int expand) {
        // `invisible` is true when the section is currently shown, meaning it is about to be
        // hidden.
        boolean invisible = findViewById(layout).getVisibility() == View.VISIBLE;
        // Adds 180 degrees each time, flipping the arrow (0, 180, 360, …) whatever its starting
        // angle.
        findViewById(expand).setRotation(findViewById(expand).getRotation() + 180);
        findViewById(layout).setVisibility(invisible ? View.GONE : View.VISIBLE);
        // Asks the parent to bring the toggled section into focus.
        findViewById(layout).getParent().requestChildFocus(findViewById(layout), findViewById(layout));
    }

    /**
     * Returns the raw field text without trimming; after the copy option clears it, this is empty.
     */
    private String getCustomTitle() {
        return ((EditText) findViewById(R.id.event_custom_title)).getText().toString();
    }
}
