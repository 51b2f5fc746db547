/*
 * Lets the user choose a presence state from a set of check boxes and how long it should last,
 * then sends the change through the stored Presence and closes the screen. Each start fetches the
 * current presence, and the Presence received on the main thread sets the label, color, time text
 * and checked box, and prepares the availability attendant panel. A state click either asks for
 * confirmation, applies the available state permanently, or opens a PresenceStateDialog whose
 * buttons lead to the predefined-duration, calendar or permanent handlers. These handlers share
 * presence, currentState and dateCalendar (the end time being built), while inProgress blocks
 * overlapping clicks and showLoader decides whether the delayed dot loader appears.
 */
package com.galvevik.vera.ui.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.AnalyticsEvent;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.AttendantAvailability;
import com.galvevik.vera.core.models.Presence;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.fragments.AvailabilityAttendantFragment;
import com.galvevik.vera.ui.fragments.PresenceStateDialog;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PresenceStatePredefinedDuration;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PresenceStateActivity extends BaseActivity {

    private static final int INDEFINITE = -1;
    /**
     * Delay in milliseconds before the dot loader appears; if a presence arrives sooner, the
     * loader is never shown.
     */
    private static final int TIMER_SHOW_LOADER = 700;
    private static final String FRAGMENT_DIALOG_PRESENCE = "fragment_dialog_presence";

    private TextView stateText;
    private TextView timeText;
    private Presence presence;
    /**
     * End time under construction: predefined offsets, the date picker and the time picker write
     * it, and getEndTimestamp reads it when a timed change is sent.
     */
    private Calendar dateCalendar;
    /**
     * Presence state key currently selected, taken from the received presence or from the clicked
     * check box; every update call sends this value.
     */
    private String currentState;
    private PresenceStateDialog presenceDialogFragment;
    /**
     * Maps each presence state key to its check box so that only the box matching a state gets
     * checked.
     */
    private Map<String, CompoundButton> states = new HashMap<>();
    /**
     * True from a state click until a presence arrives, the dialog is closed or the screen pauses;
     * while true, further taps are undone.
     */
    private boolean inProgress = false;
    /**
     * Read by the delayed runnable when it fires; clearing it before then cancels the pending
     * loader.
     */
    private AtomicBoolean showLoader = new AtomicBoolean(false);
    AttendantAvailability attendantAvailability = null;
    /**
     * When true, a valid date choice opens the time picker instead of sending the change straight
     * away.
     */
    private boolean showTimePicker = false;

    /**
     * Kept as fields so onPause can dismiss them if they are still showing.
     */
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presence_state);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_presence_state);

        dateCalendar = Calendar.getInstance();

        // Keys are the raw state strings found in presence.getCurrent().presenceState, so a
        // received state can be looked up directly.
        states.put("$professionalActivity$atDesk$available", (CheckBox) findViewById(R.id.available_button));
        states.put("$professionalActivity$atDesk$working", (CheckBox) findViewById(R.id.working_button));
        states.put("$professionalActivity$notAtDesk$meeting$customerMeeting", (CheckBox) findViewById(R.id.meeting_button));
        states.put("$professionalActivity$notAtDesk$lunch", (CheckBox) findViewById(R.id.lunch_button));
        states.put("$professionalActivity$notAtDesk$travelling", (CheckBox) findViewById(R.id.travel_button));
        states.put("$professionalActivity$notAtDesk$meeting$courseTraining", (CheckBox) findViewById(R.id.training_button));
        states.put("$personalActivity$away", (CheckBox) findViewById(R.id.away_button));
        states.put("$personalActivity$sick", (CheckBox) findViewById(R.id.sick_button));
        states.put("$personalActivity$holidays", (CheckBox) findViewById(R.id.vacation_button));

        stateText = (TextView) findViewById(R.id.presence_state);
        timeText = (TextView) findViewById(R.id.presence_time);

        // The loader shows only if no presence has arrived within TIMER_SHOW_LOADER milliseconds.
        showDelayedDotLoader();
    }

    /**
     * Returns at once when the capability is not supported. If the current profile allows the
     * attendant, availability is fetched and handled by onMessageReceived(AttendantAvailability),
     * and a tap opens AvailabilityAttendantFragment; otherwise the panel shows the not-allowed
     * status in blue, hides the loader and arrow, and a tap only shows an info popup. Each
     * received presence runs this again, so the listener is reset and the fetch repeated every
     * time.
     */
    private void setupAvailabilityAttendant() {
        if (!new ApplicationCapabilities(this).isAvailabilityAttendantSupported()) {
            return;
        }

        RelativeLayout availabilityLayoutLoader = findViewById(R.id.layout_availability_attendant);

        if (UserProfile.getCurrent() != null && UserProfile.getCurrent().isAvailabilityAttendantAllowed) {
            AttendantAvailability.fetch(this, true);
            availabilityLayoutLoader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown in the presenceStateFragment container; onBackPressed pops back-stack
                    // entries before leaving the screen.
                    Ui.replaceFragment(getSupportFragmentManager(), new AvailabilityAttendantFragment(), R.id.presenceStateFragment, "tag");
                }
            });
        } else {
            ((TextView) findViewById(R.id.availability_attendant_status)).setText(R.string.availability_attendant_status_not_allowed);
            findViewById(R.id.layout_availability_attendant).setBackgroundResource(R.drawable.layout_background_blue_border_style);
            ((TextView) findViewById(R.id.availability_attendant_status)).setTextColor(ContextCompat.getColor(this, R.color.blue));
            findViewById(R.id.availability_attendant_loader).setVisibility(View.GONE);
            findViewById(R.id.arrow).setVisibility(View.GONE);
            findViewById(R.id.layout_availability_attendant).setVisibility(View.VISIBLE);

            availabilityLayoutLoader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ErrorManager.showPopup(getApplicationContext(), R.string.availability_attendant_not_authorized, "", ErrorManager.ErrorLevel.INFO, false);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen refreshes it through
        // onMessageReceived(Presence).
        Presence.fetch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reset so that clicks are accepted again when the screen comes back.
        inProgress = false;

        // The dialog reference is dropped here, while the picker fields are only dismissed and
        // stay set.
        if (presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
            presenceDialogFragment.dismiss();
            presenceDialogFragment = null;
        }

        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }

        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageReceived(AttendantAvailability availability) {

        attendantAvailability = availability;
        ((TextView) findViewById(R.id.availability_attendant_status)).setText(availability.serviceFwd.activated ? R.string.availability_attendant_status_active : R.string.availability_attendant_status_inactive);
        ((TextView) findViewById(R.id.availability_attendant_status)).setTextColor(ContextCompat.getColor(this, availability.serviceFwd.activated ? R.color.green : R.color.red));
        findViewById(R.id.layout_availability_attendant).setBackgroundResource(availability.serviceFwd.activated ? R.drawable.layout_background_green_border_style : R.drawable.layout_background_red_border_style);
        findViewById(R.id.availability_attendant_loader).setVisibility(View.GONE);
        findViewById(R.id.layout_availability_attendant).setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageReceived(final Presence presence){
        Logger.d("RCV presence");
        this.presence = presence;
        // Runs before the null check, so the attendant panel is set up even when no presence came
        // back.
        setupAvailabilityAttendant();
        inProgress = false;

        // Returns before showLoader is cleared, so a pending delayed loader can still appear.
        if (presence == null) {
            Logger.w("RCV Presence current / next null. This is unexpected");
            return;
        }

        showLoader.set(false);
        // Runs before the time text visibility is set below, so an empty time string still ends up
        // hidden even though this call makes it visible.
        showDotLoader(false);

        // The next slot's start is used when there is one and null otherwise, together with the
        // weekly and bank-holiday flags of the current slot.
        String timestampText = Strings.getPresenceStateTimeString(
            this,
            presence.getNext() != null ? presence.getNext().startTimestamp : null,
            presence.getCurrent().isWeekSlot,
            presence.getCurrent().isBankHoliday
        );

        int presenceStateColor = PresenceStateToColorConverter.getColorResource(this, Strings.getPresenceState(presence.getCurrent().presenceState));
        stateText.setText(Strings.getPresenceStateLabel(this, presence.getCurrent().presenceState).toUpperCase());
        stateText.setTextColor(presenceStateColor);

        timeText.setText(timestampText);
        timeText.setTextColor(presenceStateColor);
        // INVISIBLE keeps the line's space in the layout while hiding an empty time string.
        timeText.setVisibility(timestampText.length() == 0 ? View.INVISIBLE : View.VISIBLE);

        // Clears every box, then checks only the one for the received state. A state missing from
        // the map leaves all boxes unchecked but still becomes currentState.
        for (Map.Entry<String, CompoundButton> entry : states.entrySet()) {
            entry.getValue().setChecked(false);
        }

        if (states.containsKey(presence.getCurrent().presenceState)) {
            states.get(presence.getCurrent().presenceState).setChecked(true);
        }
        currentState = presence.getCurrent().presenceState;
    }

    /**
     * While a change is in progress, the tapped box is unchecked and nothing else happens.
     * Otherwise the guard is set, the loader is scheduled, and a newly checked box makes its key
     * currentState and clears the others. A tap that unchecks a box leaves currentState as it was,
     * so handleStateClicked continues with the previous state.
     */
    public void onStateClicked(View view){

        if (inProgress) {
            ((CheckBox) view).setChecked(false);
            return;
        }

        inProgress = true;

        showDelayedDotLoader();

        CheckBox checkView = ((CheckBox)view);

        if (checkView.isChecked()) {
            for (Map.Entry<String, CompoundButton> entry : states.entrySet()) {
                if (entry.getValue().equals(checkView)) {
                    currentState = entry.getKey();
                } else {
                    entry.getValue().setChecked(false);
                }
            }
        }

        handleStateClicked();
    }

    /**
     * Picks one of three paths. A bank-holiday slot, or the available state on a weekly slot,
     * leads to confirmation. The available state otherwise is applied permanently and the screen
     * closes. Every other state opens the duration dialog. For example, choosing lunch during a
     * bank holiday asks for confirmation first.
     */
    private void handleStateClicked(){

        if (presence == null) {
            Logger.d("Presence current / next null. This is unexpected");
            return;
        }

        // If current slot is weekly or bank holiday, ask for confirmation before replacing it
        if ((currentState.equals("$professionalActivity$atDesk$available") && presence.getCurrent().isWeekSlot) || presence.getCurrent().isBankHoliday) {
            showConfirmationDialog(currentState, INDEFINITE, presence.getCurrent().isBankHoliday);

        } else if (currentState.equals("$professionalActivity$atDesk$available")){
            updatePresenceStatePermanent(currentState);
            finish();

        } else {
            showPresenceDialog(currentState);
        }
    }

    /**
     * Both buttons close the screen, but only OK applies the state permanently. The message
     * depends on whether the slot being replaced is a bank holiday.
     */
    private void showConfirmationDialog(final String state, final int index, boolean isBankHoliday) {

        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setMessage(isBankHoliday ? R.string.presence_confirmation_remove_bankHoliday : R.string.presence_confirmation_remove_recurrent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updatePresenceStatePermanent(state);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        adb.create().show();
    }

    /**
     * The chosen state is passed under the "state" argument. Because the dialog is not cancelable,
     * back and outside taps do not close it. commitAllowingStateLoss lets the add go through even
     * after the activity state has been saved.
     */
    private void showPresenceDialog(String currentState) {

        FragmentManager fm = getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("state", currentState);
        presenceDialogFragment = new PresenceStateDialog();
        presenceDialogFragment.setArguments(args);
        presenceDialogFragment.setCancelable(false);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(presenceDialogFragment, FRAGMENT_DIALOG_PRESENCE);
        ft.commitAllowingStateLoss();
    }

    /**
     * Show the dot loader only if the state has not been received after @TIMER_SHOW_LOADER milliseconds
     */
    private void showDelayedDotLoader(){

        showLoader.set(true);

        // The Handler posts to the looper of the calling thread, and the flag is read only when
        // the delay ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showLoader.get()) {
                    showDotLoader(true);
                }
            }
        }, TIMER_SHOW_LOADER);
    }

    /**
     * Swaps the dot loader with the state and time texts.
     */
    private void showDotLoader(boolean show){
        findViewById(R.id.dot_loader).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.presence_state).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.presence_time).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Dismisses the dialog if it is visible and stops there when view is null. Otherwise it clears
     * the guard and the loader, and checks the box for the stored presence again. presence is read
     * without a null check; handleStateClicked opens the dialog only after confirming presence is
     * set.
     */
    public void closePresenceDialog(View view){

        if (presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
            presenceDialogFragment.dismiss();
        }

        if (view == null) return;

        inProgress = false;
        showLoader.set(false);
        showDotLoader(false);

        for (Map.Entry<String, CompoundButton> entry : states.entrySet()) {
            entry.getValue().setChecked(false);
        }

        if (states.containsKey(presence.getCurrent().presenceState)) {
            states.get(presence.getCurrent().presenceState).setChecked(true);
            // currentState is restored only for a mapped state; otherwise it keeps the clicked
            // value.
            currentState = presence.getCurrent().presenceState;
        }
    }

    /**
     * Slots 0 to 3 select the predefined offsets that PresenceStatePredefinedDuration gives for
     * the current state.
     */
    public void predefinedDurationSlot1(View view) {
        setPresence(view, 0);
    }

    public void predefinedDurationSlot2(View view) {
        setPresence(view, 1);
    }

    public void predefinedDurationSlot3(View view) {
        setPresence(view, 2);
    }

    public void predefinedDurationSlot4(View view){
        setPresence(view, 3);
    }

    /**
     * For each of the eight non-available states, this turns on the time picker, sets a default
     * end time and opens the date picker. The available state and unknown states fall to the
     * default branch and are only logged.
     */
    public void predefinedDurationUseCalendar(View view){

        if (currentState == null) {
            Logger.e("Current state is null. This is unexpected");
            return;
        }

        switch (currentState) {
            case "$professionalActivity$atDesk$working":
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
            case "$professionalActivity$notAtDesk$lunch":
            case "$professionalActivity$notAtDesk$travelling":
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
            case "$personalActivity$away":
            case "$personalActivity$sick":
            case "$personalActivity$holidays":
                showTimePicker = true;

                // A past end time is replaced by now plus 3600 * 1000 = 3,600,000 ms, which is one
                // hour. A future end time keeps its day and has its time set to 08:00:00.
                if (getEndTimestamp() < System.currentTimeMillis()) {
                    // One hour from now
                    dateCalendar.setTime(new Date(System.currentTimeMillis() + 3600 * 1000));
                } else {
                    // Default value, 8h
                    setCalendarTime(8, 0, 0);
                }

                selectDate();
                break;

            default:
                Logger.w("WT? Presence state unknown. " + currentState);
        }
    }

    /**
     * Sends the state with no end time and then closes, waiting briefly when the dialog is
     * visible.
     */
    public void predefinedPermanentDuration(View view) {
        updatePresenceStatePermanent(currentState);
        closeView();
    }

    /**
     * The end time is now plus the offset in milliseconds; for example, an offset of 1,800,000 at
     * 10:00:00 gives 10:30:00. A null view returns before anything is changed or sent.
     */
    private void setPresence(View view, int durationIndex){

        final long offset = PresenceStatePredefinedDuration.getOffset(currentState, durationIndex);
        final long timestamp = System.currentTimeMillis() + offset;

        if (view == null) return;

        if (dateCalendar == null)
            dateCalendar = Calendar.getInstance();

        dateCalendar.setTime(new Date(timestamp));
        updatePresenceStateTimestamp(true);
    }

    /**
     * Milliseconds since the epoch, taken from dateCalendar.
     */
    private long getEndTimestamp(){
        return dateCalendar.getTimeInMillis();
    }

    /**
     * Opens on the date held in dateCalendar. DatePicker months are zero-based like
     * Calendar.MONTH, so the value is stored unchanged. The past-time check uses the stored hour
     * and minute before any time is picked. A past result only shows an error and sends nothing;
     * otherwise the time picker follows if showTimePicker is set, or the change is sent.
     */
    public void selectDate(){
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                if (presence == null) {
                    Logger.d("Presence current / next null. This is unexpected");
                    return;
                }

                setCalendarDate(year, monthOfYear, dayOfMonth);

                if (getEndTimestamp() < System.currentTimeMillis()) {
                    ErrorManager.showPopup(
                            getApplicationContext(),
                            R.string.error_presence_endtime_invalid, "",
                            ErrorManager.ErrorLevel.ERROR);
                } else {
                    if (showTimePicker) {
                        selectTime();
                    } else {
                        updatePresenceStateTimestamp(false);
                    }
                }
            }
        }, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * A 24-hour picker opened at the stored hour and minute. The chosen time replaces them with
     * seconds set to zero, and the result is sent unless it is already in the past.
     */
    public void selectTime(){
        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                if (presence == null) {
                    Logger.d("Presence current / next null. This is unexpected");
                    return;
                }

                setCalendarTime(hourOfDay, minute, 0);

                if (getEndTimestamp() < System.currentTimeMillis()) {
                    ErrorManager.showPopup(
                            getApplicationContext(),
                            R.string.error_presence_endtime_invalid, "",
                            ErrorManager.ErrorLevel.ERROR);
                } else {
                    updatePresenceStateTimestamp(false);
                }
            }
        }, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE), true);

        timePickerDialog.show();
    }

    /**
     * Changes only the date, keeping hour and minute and setting seconds to zero; Calendar.set
     * leaves the millisecond field as it was.
     */
    private void setCalendarDate(int year, int month, int day){
        dateCalendar.set(
                year,
                month,
                day,
                dateCalendar.get(Calendar.HOUR_OF_DAY),
                dateCalendar.get(Calendar.MINUTE),
                0
        );
    }

    /**
     * Changes only the time of day, keeping the stored date.
     */
    private void setCalendarTime(int hour, int min, int sec){
        dateCalendar.set(
                dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH),
                dateCalendar.get(Calendar.DAY_OF_MONTH),
                hour,
                min,
                sec
        );
    }

    /**
     * Update presence state (no end date)
     * @param state presence state
     */
    private void updatePresenceStatePermanent(String state){
        String event = AnalyticsEvent.getPresenceSateChangeEvent(state, false, true);
        FirebaseHandler.logAnalytics(getApplicationContext(), event);
        presence.updatePresenceStatePermanent(getApplicationContext(), state);
    }

    /**
     * Update presence state (type timestamp)
     * @param useCalendar true for a predefined duration, false for an end date picked in the calendar
     */
    private void updatePresenceStateTimestamp(boolean useCalendar){
        String event = AnalyticsEvent.getPresenceSateChangeEvent(currentState, useCalendar, false);
        FirebaseHandler.logAnalytics(getApplicationContext(), event);
        presence.updatePresenceStateTimestamp(getApplicationContext(), currentState, getEndTimestamp());
        closeView();
    }

    /**
     * When the dialog is visible, waits 300 ms before dismissing it if it is still visible, then
     * finishes. An error from the dismiss is logged and the screen still finishes. Without a
     * visible dialog, it finishes immediately.
     */
    private void closeView(){
        if (presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
                            presenceDialogFragment.dismiss();
                        }
                    } catch (Exception e) {
                        Logger.d("closeView error: " + e.getLocalizedMessage());
                    }
                    finish();
                }
            }, 300);
        } else {
            finish();
        }
    }

    /**
     * Fragments on the back stack, such as the attendant view, are popped first and the screen
     * title restored. Only an empty back stack leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
            Ui.setToolbarTitle(this, R.string.title_activity_presence_state);
        }
    }
}
