/*
 * Shows and edits the user's outgoing caller ID settings: a radio list of allowed caller IDs, a
 * hide-caller-ID switch, a presence switch and an SMS caller ID line. Two sticky EventBus events
 * feed it on the main thread. CallerIdsAllowed supplies the list and the too-many flag, and
 * UserProfile supplies the current settings. Both events end in updateViews, which draws nothing
 * until a profile, a list and a view all exist. The radio listener records the picked row in
 * selectedCallerId, which getSelectedCallerIdUri reports, while switch changes are sent out at
 * once through CallerId and UserProfile.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.core.models.CallerIdsAllowed;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallerIdManagementFragment extends EventBusSubscriberFragment {

    /**
     * Latest profile from the sticky event; it stays null until that event arrives, and
     * updateViews returns early while it is null.
     */
    private UserProfile userProfile;
    private String userId = null;
    /**
     * Set only by the radio group listener from a row's tag; null means no row has been checked in
     * this view yet.
     */
    private CallerIdsAllowed.CallerID selectedCallerId;
    /**
     * Starts as an empty array rather than null, but an event whose items are null makes
     * updateViews return early.
     */
    private CallerIdsAllowed.CallerID[] callerIds = new CallerIdsAllowed.CallerID[0];
    /**
     * When true, updateViews shows the too-many notice and builds no radio rows and no SMS text.
     */
    private boolean hasTooMuchCallerIDs = false;
    /**
     * Kept in a field so updateViews can detach it and reattach it around a programmatic
     * setChecked. Without that, syncing the switch from the profile would flip the flag and call
     * hideCallerId again.
     */
    private CompoundButton.OnCheckedChangeListener hideIdSwitchListener;

    public CallerIdManagementFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View callerIdView = inflater.inflate(R.layout.fragment_caller_id_management, container, false);

        final RadioGroup callerIdslayout = callerIdView.findViewById(R.id.group_caller_cli);
        callerIdslayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (getView() != null) {
                    View checkedItem = getView().findViewById(checkedId);
                    // Each row carries its CallerID as a tag, set in updateViews, so the checked
                    // view id maps straight back to the model object.
                    selectedCallerId = (CallerIdsAllowed.CallerID) checkedItem.getTag();
                }
            }
        });

        SwitchCompat hideToggleButton = callerIdView.findViewById(R.id.button_show_hide_caller_id);
        hideIdSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flips the local copy so the profile matches the new switch state; the value sent
                // below is read from the switch itself, not from this flag.
                if(userProfile.customCallerIDs != null && userProfile.customCallerIDs.call != null)
                    userProfile.customCallerIDs.call.hideCallerID = !userProfile.customCallerIDs.call.hideCallerID;
                FirebaseHandler.logAnalytics(getActivity(), "cli_changes");
                CallerId.hideCallerId(getContext(), userId, ((SwitchCompat) getView().findViewById(R.id.button_show_hide_caller_id)).isChecked());
            }
        };
        hideToggleButton.setOnCheckedChangeListener(hideIdSwitchListener);

        SwitchCompat presenceButton = callerIdView.findViewById(R.id.switch_cli_presence);
        presenceButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UserProfile user = UserProfile.getCurrent();
            if (user != null) {
                CompoundButton btn = buttonView;
                // Stores the choice on the current user; with no current user the switch is put
                // back to its previous state.
                user.setCustomCallerIDChoice(btn.getContext(), isChecked ? "FromPresenceState" : "ManualSetting");
            } else {
                buttonView.setChecked(!isChecked);
            }
        });

        return callerIdView;
    }

    /**
     * For a non-Camel profile the SMS header and text become INVISIBLE, keeping their layout
     * space; a Camel profile leaves them untouched. It does nothing when there is no view.
     */
    public void updateSmsView(UserProfile userProfile){
        if(!userProfile.isCamel) {
            View view = getView();
            if (view == null)
                return;
            view.findViewById(R.id.header_sms_cli).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.sms_caller_id_text).setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallerIdsAllowed callerIdsAllowed) {

        Logger.in(" callerIdsAllowed " + callerIdsAllowed.hasTooMuch);
        // Sticky delivery means a fragment registered after the list was posted still gets the
        // last list.
        hasTooMuchCallerIDs = callerIdsAllowed.hasTooMuch;
        callerIds = callerIdsAllowed.items;
        updateViews();
        Logger.out();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        this.userProfile = userProfile;
        // Profile and user ID are stored before the view check, so a later CallerIdsAllowed event
        // can still render with them.
        userId = this.userProfile.userId;
        updateSmsView(userProfile);
        View view = getView();
        if (view == null)
            return;
        // In presence mode the list and SMS line are GONE and the presence parameters are shown;
        // in manual mode it is the reverse. Example: choice "ManualSetting" with isCamel false
        // gives the list VISIBLE, the SMS header INVISIBLE and the parameters GONE.
        boolean fromPresence = "FromPresenceState".equals(userProfile.user.customCallerIDChoice);
        ((SwitchCompat) view.findViewById(R.id.switch_cli_presence)).setChecked(fromPresence);
        view.findViewById(R.id.group_caller_cli).setVisibility( fromPresence ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.header_sms_cli).setVisibility( fromPresence ? View.GONE : (userProfile.isCamel ? View.VISIBLE : View.INVISIBLE));
        view.findViewById(R.id.sms_caller_id_text).setVisibility( fromPresence ? View.GONE : (userProfile.isCamel ? View.VISIBLE : View.INVISIBLE));
        view.findViewById(R.id.cli_presence_parameters).setVisibility(!fromPresence ? View.GONE : View.VISIBLE);
        updateViews();
    }


    private void updateViews(){
        if(callerIds == null)
            return;
        if(userProfile == null)
            return;
        View view = getView();
        if(view == null)
            return;
        RadioGroup callerIdslayout =  view.findViewById(R.id.group_caller_cli);
        // The list is rebuilt from scratch on every call, so repeated events never duplicate rows.
        callerIdslayout.removeAllViews();
        View tooMuch = view.findViewById(R.id.container_callerid_too_much);
        if(hasTooMuchCallerIDs) {
            tooMuch.setVisibility(View.VISIBLE);
        }
        else{
            tooMuch.setVisibility(View.GONE);
            for (CallerIdsAllowed.CallerID callerId : callerIds) {
                View item = getLayoutInflater(null).inflate(R.layout.item_cli, callerIdslayout,false);
                callerIdslayout.addView(item);
                RadioButton button = (RadioButton)item;
                button.setText(callerId.displayNumber + " " +  callerId.label);
                item.setTag(callerId);
                // The row whose restUri equals the profile's saved call restUri is checked.
                // Checking it also fires the group listener, so selectedCallerId becomes that
                // saved entry.
                if( userProfile.customCallerIDs != null && userProfile.customCallerIDs.call != null && callerId.restUri.equals(userProfile.customCallerIDs.call.restUri)) {
                    button.setChecked(true);
                }
            }

            TextView smsTextView = view.findViewById(R.id.sms_caller_id_text);
            // Defaults to the "same as above" text. When SMS is customized, it shows the SMS ID
            // and label, with missing values or the literal "null" replaced by a space; otherwise
            // it shows the SMS PSTN number only if that differs from the call's number.
            String smsCaller = getString(R.string.cli_same_as_above);
            if(userProfile.customCallerIDs != null && userProfile.customCallerIDs.sms != null) {
                if (userProfile.customCallerIDs.sms.isSmsCLICustomized) {
                    smsCaller = (userProfile.customCallerIDs.sms.smsCallerID != null && !userProfile.customCallerIDs.sms.smsCallerID.equals("null") ? userProfile.customCallerIDs.sms.smsCallerID : " ") + " " + (userProfile.customCallerIDs.sms.label != null && !userProfile.customCallerIDs.sms.label.equals("null") ? userProfile.customCallerIDs.sms.label : " ");
                }
                else
                {
                    if( userProfile.customCallerIDs.sms.pstnNumber != null && !userProfile.customCallerIDs.sms.pstnNumber.equals("null") && userProfile.customCallerIDs.call != null && !userProfile.customCallerIDs.sms.pstnNumber.equals(userProfile.customCallerIDs.call.pstnNumber) ) {
                        smsCaller = userProfile.customCallerIDs.sms.pstnNumber;
                    }
                }
            }
            smsTextView.setText(smsCaller);
        }

        SwitchCompat hideToggleButton = view.findViewById(R.id.button_show_hide_caller_id);
        // Detach, set, reattach: the profile value is shown without triggering the change
        // listener.
        hideToggleButton.setOnCheckedChangeListener(null);
        if(userProfile.customCallerIDs != null && userProfile.customCallerIDs.call != null)
            hideToggleButton.setChecked(userProfile.customCallerIDs.call.hideCallerID);
        hideToggleButton.setOnCheckedChangeListener(hideIdSwitchListener);

    }

    /**
     * Returns the picked row's URI, or else the profile's saved call URI, or else "" when the
     * profile has no customCallerIDs. When nothing is picked it reads userProfile, so the profile
     * event must have arrived.
     */
    public String getSelectedCallerIdUri(){
        if (selectedCallerId != null)
            return selectedCallerId.restUri;
        else if(userProfile.customCallerIDs != null)
            return userProfile.customCallerIDs.call.restUri;

        return "";
    }
}
