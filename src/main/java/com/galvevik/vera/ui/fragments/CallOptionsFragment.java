/*
 * Shows the options screen for the current call of the host GroupCallControlActivity.
 * onViewCreated reads the capability flags, fills the header (a conference title and member count,
 * or the remote label, number and photo), sets which action buttons are visible, and wires the
 * information button. The call is never stored: every method reads it from the activity again.
 * Only the header views and the two capability flags are kept as fields. They are set in
 * onViewCreated and read by the button logic, the information dialog, setCallStatusText and
 * updateMembers, so those methods leave the header unchanged until the views are bound. onStop
 * makes the activity show its call control view again.
 */
package com.galvevik.vera.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.utils.CallStateToColorConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Class wrapping call options related request - Redirect, Resume, ...
 */
public class CallOptionsFragment extends EventBusSubscriberFragment {

    private CircleImageView profileImage;
    private TextView callerNumber;
    private TextView callerName;
    private TextView callerStatus;
    /**
     * Both flags are filled from ApplicationCapabilities in onViewCreated and stay false if it
     * returns early.
     */
    private boolean isAddPartySupported = false;

    private boolean isToggleSupported = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.in();


        // Each early return leaves the header fields null and every button in its layout default.
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if(activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }

        Call call = activity.getCurrentCall();
        // state 3: disconnected
        if (call == null || 3 == call.getCallState()) {
            Logger.w("Call is null or disconnected.!! ");
            return;
        }


        ApplicationCapabilities capabilities = new ApplicationCapabilities(view.getContext());
        isAddPartySupported = capabilities.isCallPartiesNotificationSupported();
        isToggleSupported = capabilities.isCallToggleSupported();

        Ui.setToolbarTitle(activity, R.string.callcontrol_text_call_options_title);
        // The conference header is used only when the call is a conference and this side is its
        // master; any other call is shown as a single remote party.
        boolean isConference = call.isConference() && call.isConferenceMaster();
        profileImage = view.findViewById(R.id.profile_image);
        callerName = view.findViewById(R.id.caller_name);
        callerNumber = view.findViewById(R.id.caller_number);
        callerStatus = view.findViewById(R.id.caller_status);

        String conferenceText;
        // The conference drawable is shown without circular cropping, while party avatars stay
        // circular.
        profileImage.setDisableCircularTransformation(isConference);

        if (isConference) {
            Call.Party[] partyArray = call.getConferencesParties();
            conferenceText = getResources().getString(R.string.callcontrol_text_conference);
            callerName.setText(conferenceText);

            // The member-count line is set only for a non-empty party array, for example three
            // parties give the count string formatted with 3; otherwise callerNumber keeps its
            // layout text.
            if (partyArray != null && partyArray.length > 0) {
                int conferenceNumberOfParties = partyArray.length;
                conferenceText = getResources().getString(R.string.callcontrol_text_conference_number_members, conferenceNumberOfParties);
                callerNumber.setText(conferenceText);
            }

            profileImage.setImageDrawable(getResources()
                    .getDrawable(R.drawable.conference_button_style, profileImage.getContext().getTheme()));

        } else {
            callerName.setText(Ui.formatDisplayCallRemoteLabel(call, activity));
            callerNumber.setText(Ui.formatDisplayCallRemoteNumber(call));

            // And now set the small picture (Avatar)
            if (call.displayedPhoto != null) {
                Ui.setImageView(activity, profileImage, call.displayedPhoto);
            } else {
                // And now set the default picture.
                profileImage.setImageDrawable(getResources()
                        .getDrawable(R.drawable.profile_placeholder, profileImage.getContext().getTheme()));
            }
        }

        // The buttons depend on the call passed in, and also on whether the activity holds a
        // second, inactive call.
        handleCallActions(view, call);

        handleCallInformations(view);



        // call state 4: on hold
        if (call.getCallState() == 4){
            // This label is written once here; setCallStatusText later replaces it with the
            // current status.
            callerStatus.setText(R.string.label_on_hold);
        }
    }

    /**
     * Each action button is shown only if call.isCallSupportAction accepts its code, and most also
     * depend on call state. Hold and unhold depend on whether the state is 4, and start and stop
     * record depend on isRecording, so at most one button of each pair is visible. Drop is always
     * shown.
     */
    private void handleCallActions(View view, Call call) {
        ( view.findViewById(R.id.button_answer) ).setVisibility(
                call.isCallSupportAction(402) ? View.VISIBLE : View.GONE);
        ( view.findViewById(R.id.button_drop) ).setVisibility(View.VISIBLE);

        // mergeCapable becomes true only when the activity holds both a current and an inactive
        // call. toggleCapable is cleared when those two calls are of the same kind. Example: a GSM
        // current call with a non-GSM inactive call gives merge true and toggle true; two GSM
        // calls give merge true and toggle false.
        boolean toggleCapable = true;
        boolean mergeCapable = false;

        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        // If this return is taken, answer and drop are already set and every other button keeps
        // its layout default.
        if(activity == null) {
            Logger.w("Unexpected. Group call control is null");
            return;
        }

        Call activeCall = activity.getCurrentCall();

        if(activeCall != null && activity.getInactiveCall() != null) {
            mergeCapable = true;
            if (activity.getCurrentCall().isGSMCall() == activity.getInactiveCall().isGSMCall())
                toggleCapable = false;
        }

        ( view.findViewById(R.id.button_hold) ).setVisibility(
                call.isCallSupportAction(404) && (call.getCallState() != 4) ? View.VISIBLE : View.GONE);
        ( view.findViewById(R.id.button_unhold) ).setVisibility(
                call.isCallSupportAction(405) && (call.getCallState() == 4) ? View.VISIBLE : View.GONE);

        ( view.findViewById(R.id.button_merge) ).setVisibility(
                call.isCallSupportAction(409) && mergeCapable ? View.VISIBLE : View.GONE);
        ( view.findViewById(R.id.button_transfer) ).setVisibility(
                call.isCallSupportAction(408) && mergeCapable ? View.VISIBLE : View.GONE);

        ( view.findViewById(R.id.button_redirect) ).setVisibility(
                call.isCallSupportAction(406) ? View.VISIBLE : View.GONE);
        (view.findViewById(R.id.button_addParty)).setVisibility(isAddPartySupported && (call.isCallSupportAction(414)) ? View.VISIBLE : View.GONE);

        (view.findViewById(R.id.button_start_record)).setVisibility(
                call.isCallSupportAction(410) && !call.isRecording ? View.VISIBLE : View.GONE);
        (view.findViewById(R.id.button_stop_record)).setVisibility(
                call.isCallSupportAction(411) && call.isRecording ? View.VISIBLE : View.GONE);

        // The switch button needs the toggle capability, a mixed or single call, and support for
        // either 412 or 413. Its label names the direction that starts from the call's current
        // kind.
        if(isToggleSupported && toggleCapable && (call.isCallSupportAction(412) || call.isCallSupportAction(413)))
        {
            Button switchButton = view.findViewById(R.id.button_switch_voip);
            switchButton.setText(call.isGSMCall() ?
                    R.string.callcontrol_text_call_options_toggle_GSMtoVoIP :
                    R.string.callcontrol_text_call_options_toggle_VoIPtoGSM);
            (view.findViewById(R.id.button_switch_voip)).setVisibility(View.VISIBLE);
        }
        else
        {
            (view.findViewById(R.id.button_switch_voip)).setVisibility(View.GONE);
        }
        (view.findViewById(R.id.button_new_call)).setVisibility((!mergeCapable && !call.isSecuredCall()) ? View.VISIBLE : View.GONE);
    }

    /**
     * The text is built on each click, so it reflects the capability flags at that moment. Entries
     * are separated by blank lines, and the switch entry brings its own leading separator so the
     * text never ends with blank lines.
     */
    public void handleCallInformations(View view) {
        View button = view.findViewById(R.id.information_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String informationText = getResources().getString(R.string.callcontrol_information_option_answer) + "\n\n" +
                        getResources().getString(R.string.callcontrol_information_option_drop) + "\n\n" +
                        getResources().getString(R.string.callcontrol_information_option_hold) + "\n\n" +
                        getResources().getString(R.string.callcontrol_information_option_merge) + "\n\n" +
                        getResources().getString(R.string.callcontrol_information_option_transfer) + "\n\n" +
                        getResources().getString(R.string.callcontrol_information_option_new_call) + "\n\n" +
                        getResources().getString(R.string.callcontrol_information_option_redirect) + "\n\n";

                if(isAddPartySupported) {
                    informationText += getResources().getString(R.string.callcontrol_information_option_addParty) + "\n\n";
                }

                informationText += getResources().getString(R.string.callcontrol_information_option_recording);

                if(isToggleSupported)
                {
                    informationText += "\n\n" + getResources().getString(R.string.callcontrol_information_option_switch_voip);
                }
                // The dialog only shows text; OK just dismisses it.
                AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).setMessage(informationText)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });
    }

    /**
     * The update applies only when callId matches the current call's id; callId must be non-null
     * because equals is called on it. The colour is taken from the call's own state and direction,
     * not from the text passed in.
     */
    public void setCallStatusText(String callId, String callStatus)
    {
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if(activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }

        Call call = activity.getCurrentCall();
        if (call == null || !callId.equals(call.getCallId()))
        {
            Logger.d("WT? call should be same");
            return;
        }

        int callState = call.getCallState();
        boolean isIncoming = call.isIncoming;

        // callerStatus is null until onViewCreated binds it, and stays null if onViewCreated
        // returned early.
        if(callerStatus != null)
        {
            int textColor = CallStateToColorConverter.getColorResource(activity, callState, isIncoming);
            callerStatus.setTextColor(textColor);
            callerStatus.setText(callStatus);
        }
    }

    /**
     * Refreshes only the member count of a conference this side masters. It uses the same null and
     * state-3 guards as onViewCreated, and an empty party array leaves the earlier count shown.
     */
    public void updateMembers()
    {
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if(activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }

        Call call = activity.getCurrentCall();
        // state 3: disconnected
        if (call == null || 3 == call.getCallState()) {
            Logger.w("Call is null or disconnected.!! ");
            return;
        }

        boolean isConference = call.isConference() && call.isConferenceMaster();

        // callerNumber is null until onViewCreated binds it.
        if (isConference && callerNumber != null) {
            Call.Party[] partyArray = call.getConferencesParties();

            if (partyArray != null && partyArray.length > 0) {
                int conferenceNumberOfParties = partyArray.length;
                String  conferenceText = getResources().getString(R.string.callcontrol_text_conference_number_members, conferenceNumberOfParties);
                callerNumber.setText(conferenceText);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.in();

        GroupCallControlActivity groupCallControlActivity = (GroupCallControlActivity) getActivity();
        if(groupCallControlActivity != null)
        {
            groupCallControlActivity.showCallControlView(true);
        }
    }
}
