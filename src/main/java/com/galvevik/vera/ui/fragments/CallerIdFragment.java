/*
 * Shows the user's caller ID for calls and SMS. The view shows a loader until a UserProfile
 * exists. The sticky UserProfile handler picks labels and numbers from customCallerIDs and chooses
 * between one simple block and a detail block with separate call and SMS rows. A missing view or a
 * missing customCallerIDs shows an error popup and leaves the loader as it was. Tapping the view
 * posts the fragment itself on the default EventBus.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallerIdFragment extends EventBusSubscriberFragment
{
    /**
     * Root container whose background the handler switches between the normal style and a
     * red-border style.
     */
    ConstraintLayout caller_id_fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.in();
        View view = inflater.inflate(R.layout.fragment_caller_id, container, false);
        caller_id_fragment = view.findViewById(R.id.caller_id_fragment);

        view.setOnClickListener(view1 -> EventBus.getDefault().post(this));

        // With a profile already present the loader is made INVISIBLE, still taking space; the
        // handler later sets it GONE.
        view.findViewById(R.id.dot_loader).setVisibility((UserProfile.getCurrent() != null) ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    // Called on the UI thread when a UserProfile is posted
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile)
    {
        // All texts start as empty strings, so the equals check and setText never receive null
        // when profile entries are missing.
        String phoneNumber = "";
        String username = "";
        String smsUsername = "";
        String smsPhoneNumber = "";
        boolean isHideCallerId = false;

        final View view = getView();
        if(view == null)
        {
            Logger.d("View is empty. Unexpected error");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        if (userProfile.customCallerIDs == null)
        {
            Logger.d("customCallerIDs is null. Unexpected error");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        view.findViewById(R.id.dot_loader).setVisibility(View.GONE);
        // The normal background is restored on every event, so a profile that stops hiding the
        // caller ID loses the red border.
        caller_id_fragment.setBackgroundResource(R.drawable.layout_background_style);

        if(userProfile.customCallerIDs.call != null)
        {
             // Only a non-null call label sets username; otherwise it stays empty.
             if(userProfile.customCallerIDs.call.label != null)
             {
                 username = userProfile.customCallerIDs.call.label.equals(userProfile.userName) ?
                         userProfile.userName : userProfile.customCallerIDs.call.label ;
             }

            if (userProfile.customCallerIDs.call.callerID != null) {
                phoneNumber = userProfile.customCallerIDs.call.callerID;
            }
            else if(userProfile.customCallerIDs.call.pstnNumber != null)
            {
                // Without a caller ID, fall back to the PSTN number
                phoneNumber = userProfile.customCallerIDs.call.pstnNumber;
            }

            // A missing call entry leaves the caller ID shown, since isHideCallerId keeps its
            // false default.
            isHideCallerId = userProfile.customCallerIDs.call.hideCallerID;
        }

        // The SMS entry contributes only its label and pstnNumber; any other fields it has are not
        // read here.
        if(userProfile.customCallerIDs.sms != null)
        {
            if (userProfile.customCallerIDs.sms.label != null)
            {
                smsUsername = userProfile.customCallerIDs.sms.label;
            }

            if(userProfile.customCallerIDs.sms.pstnNumber != null)
            {
                smsPhoneNumber = userProfile.customCallerIDs.sms.pstnNumber;
            }
        }

        // A single block is enough when calls and SMS share the same visible number
        boolean simpleLayout = phoneNumber.equals(smsPhoneNumber) && !isHideCallerId;

        // Example: call number A and SMS number A, not hidden, give the simple block. When both
        // call and SMS entries are missing, both numbers are empty and equal, so the simple block
        // is shown with empty text.
        view.findViewById(R.id.simple_layout).setVisibility(simpleLayout ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.detail_layout).setVisibility(simpleLayout ? View.GONE : View.VISIBLE);

        if(simpleLayout)
        {
            ((TextView)view.findViewById(R.id.simple_username)).setText(username);
            ((TextView)view.findViewById(R.id.simple_phone_number)).setText(phoneNumber);
        }
        else
        {
            // The SMS rows appear only when isCamel is set; the SMS username uses INVISIBLE rather
            // than GONE, so it keeps its space.
            view.findViewById(R.id.sms_label).setVisibility(userProfile.isCamel ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.sms_username).setVisibility(userProfile.isCamel ? View.VISIBLE : View.INVISIBLE);
            view.findViewById(R.id.sms_number).setVisibility(userProfile.isCamel ? View.VISIBLE : View.GONE);

            if(userProfile.isCamel)
            {
                ((TextView) view.findViewById(R.id.sms_username)).setText(smsUsername);
                ((TextView) view.findViewById(R.id.sms_number)).setText(smsPhoneNumber);
            }

            view.findViewById(R.id.phone_number).setVisibility(isHideCallerId ? View.GONE : View.VISIBLE);

            // A hidden caller ID replaces the name with the number_hidden text, removes the number
            // row and marks the container with the red border.
            if(isHideCallerId) {
                ((TextView) view.findViewById(R.id.phone_username)).setText(getString(R.string.number_hidden));
                caller_id_fragment.setBackgroundResource(R.drawable.layout_background_red_border_style);
            }
            else{
                ((TextView) view.findViewById(R.id.phone_username)).setText(username);
                ((TextView) view.findViewById(R.id.phone_number)).setText(phoneNumber);
            }
        }
    }
}
