/*
 * Builds one list row per phone number of a contact. Each row shows the number and an SMS button
 * when SMS is possible. It also shows a call button whose click action and icon depend on call
 * state, plus a secure-call entry when the contact's secure number matches that row. getView
 * rebinds recycled rows and delegates the call button to setCallButtonClickListener. That method
 * reads first the pickable call named in the bundle, then the ongoing calls stored by
 * setCallOngoing. Clicks send SMS, start, redirect or add calls through CallsUtils, open group
 * call control, or post EventBus dialog messages.
 */
package com.galvevik.vera.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.SMSSender;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PhoneArrayAdapter extends ArrayAdapter<Contact.PhoneNumber> {

    private Context mContext;
    private final Contact mContact;
    /**
     * Null until setCallOngoing is first called. Whatever is held here is passed unchanged to
     * CallsUtils.getCallToHandle each time a call button is bound.
     */
    private List<Call> mCallsOngoing = null;

    /**
     * May be null. When present, it is read under PICKABLE_CALLID and PICKABLE_ACTION to find a
     * call and the action to offer for it.
     */
    private Bundle bundlePickable;


    public PhoneArrayAdapter(Context context, Contact contact, List<Contact.PhoneNumber> objects, Bundle bundlePickable) {
        super(context, R.layout.fragment_contact_details_phone_item, objects);
        this.mContext = context;
        this.mContact = contact;
        this.bundlePickable = bundlePickable;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // The cast requires the adapter to be built with an Activity context.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            rowView = inflater.inflate(R.layout.fragment_contact_details_phone_item, parent, false);
        }

        // Get references
        TextView phoneNumber = (TextView) rowView.findViewById(R.id.phone_number);
        Button smsButton = (Button) rowView.findViewById(R.id.sms_button);
        ImageButton callButton = (ImageButton) rowView.findViewById(R.id.call_button);
        TextView callButtonText = (TextView) rowView.findViewById(R.id.call_button_telephonic_state_text);
        View secretIcon = rowView.findViewById(R.id.secret_icon);

        // Reset Visibility
        callButton.setVisibility(View.GONE);
        // These resets are needed because convertView may come from another number's row. Without
        // them, a recycled row could keep the previous call button, its text and the secret icon.
        callButtonText.setVisibility(View.GONE);
        secretIcon.setVisibility(View.GONE);

        final Contact.PhoneNumber contactPhoneNumber = getItem(position);
        // A null item returns the row with only the call button, its text and the secret icon
        // hidden. The other views keep whatever they last showed.
        if (contactPhoneNumber == null)
            return rowView;

        secretIcon.setVisibility(contactPhoneNumber.isHidden ? View.VISIBLE : View.GONE);
        phoneNumber.setText(contactPhoneNumber.number);
        View smsLayout = (View) rowView.findViewById(R.id.sms_layout);
        if (SMSSender.smsPossible(mContext)) {
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is read back from the TextView at click time; it holds
                    // contactPhoneNumber.number as set above.
                    String num = phoneNumber.getText().toString();
                    Logger.d("Send SMS to " + num);
                    SMSSender.sendSMS(mContext, num);
                    Ui.blockButtonInputTemporarily(v);
                }
            });
            // When SMS is not possible, the layout becomes INVISIBLE rather than GONE, so it keeps
            // its space in the row.
            smsLayout.setVisibility(View.VISIBLE);
        } else
            smsLayout.setVisibility(View.INVISIBLE);

        // CallButton
        if (!TextUtils.isEmpty(contactPhoneNumber.number))
            setCallButtonClickListener(callButton, contactPhoneNumber.number, callButtonText);


        // The secure number comes from softphoneSecurePhoneNumber first and falls back to
        // publicInfo.addressNumber. It stays null when neither exists.
        String contactSecurePhoneNumber = null;
        if (mContact.softphoneSecurePhoneNumber != null)
            contactSecurePhoneNumber = mContact.softphoneSecurePhoneNumber;
        else if ((mContact.publicInfo != null) && (mContact.publicInfo.addressNumber != null))
            contactSecurePhoneNumber = mContact.publicInfo.addressNumber;

        // The secure entry shows only on the row whose number equals the secure number, and only
        // if CallMaker allows secure calls and the contact permits them. The isEmpty test runs
        // before equals, so a null secure number never reaches equals.
        boolean secureCallButtonVisible = CallMaker.getInstance().canSecureCall() &&
                mContact.isSoftphoneSecureAllowed &&
                !TextUtils.isEmpty(contactSecurePhoneNumber) &&
                contactSecurePhoneNumber.equals(contactPhoneNumber.number);

        // Secure Call button
        View secureCallLayout = rowView.findViewById(R.id.secure_call_layout);
        secureCallLayout.setVisibility(secureCallButtonVisible ? View.VISIBLE : View.GONE);
        // The listener is set even when the layout is GONE. When clicked, it casts mContext to
        // ContactDetailsActivity, so it only works inside that activity.
        secureCallLayout.setOnClickListener(v -> ((ContactDetailsActivity)mContext).onSecureCallClicked(v));

        return rowView;
    }

    public void setCallOngoing(List<Call> callOngoing) {
        // A null argument becomes an empty list; otherwise the list is copied. No refresh is
        // triggered here, so the new calls only take effect when rows are bound again.
        this.mCallsOngoing = (callOngoing == null) ? new ArrayList<>(0) : new ArrayList<>(callOngoing);
    }

    /**
     * For a pickable redirect: tapping the number the call already displays opens group call
     * control; any other number redirects the call to it.
     */
    private void addonClickRedirect(ImageButton button, String destination, Call callToHandle) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (destination.equals(callToHandle.displayedNumber)) {
                    NavigateTo.groupCallControlActivity(getContext());
                    Ui.blockButtonInputTemporarily(v);
                } else
                    CallsUtils.makeRedirect(v, callToHandle, destination);
            }
        });
    }

    /**
     * Same rule as the redirect handler, except that a different number is added as a party to the
     * call.
     */
    private void addonClickAddParty(ImageButton button, String destination, Call callToHandle) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (destination.equals(callToHandle.displayedNumber)) {
                    NavigateTo.groupCallControlActivity(getContext());
                    Ui.blockButtonInputTemporarily(v);
                } else
                    CallsUtils.makeAddParty(v, callToHandle, destination);
            }
        });
    }

    /**
     * callToHandle may be null when there is no call to compare against. In that case the null
     * check skips the comparison and every tap starts a new call to destination.
     */
    private void addOnClickNewCall(ImageButton button, String destination, Call callToHandle) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((callToHandle != null) && (destination.equals(callToHandle.displayedNumber))) {
                    NavigateTo.groupCallControlActivity(getContext());
                    Ui.blockButtonInputTemporarily(v);
                } else
                    CallsUtils.makeCall(v, destination, mContact, false);
            }
        });
    }

    /**
     * Chooses the call button's click action and icon. A resolved pickable call takes precedence;
     * otherwise the ongoing calls decide through CallsUtils.getCallToHandle. drawable stays -1
     * unless a case picks a style, and then the telephonic-state icon is used. The method ends by
     * posting HideCallDialogMessage.
     */
    private void setCallButtonClickListener(@NonNull final ImageButton button, final String destination, final TextView btnTelephonicStateTextTextView) {
        CallsUtils.TelephonicStateProperties telephonicStateProp
                = CallsUtils.getLayoutTelephonicState(mContact.alias, mContact.publicInfo);
        Call callToChange = null;
        // Clears the handler left on a recycled row, so a row where no case below applies ends
        // with no click action.
        button.setOnClickListener(null);

        int drawable = -1; // default style

        String pickableCallId = (bundlePickable != null) ? bundlePickable.getString("PICKABLE_CALLID", null) : null;
        String pickableAction = (bundlePickable != null) ? bundlePickable.getString("PICKABLE_ACTION", null) : null;

        if (null != pickableCallId) {
            // If CallState knows no call with this id, callToChange stays null and the
            // ongoing-calls branch below runs as if nothing was picked.
            callToChange = CallState.initialize().getCall(pickableCallId);
        }

        // handle the pickable call with its requested action
        if ((callToChange != null) && (pickableAction != null)) {
            drawable = R.drawable.pickable_action_button_style;
            // "new_call" and any unrecognised action start a new call and reset drawable to -1, so
            // only redirect and addParty get the pickable button style.
            switch (pickableAction) {
                case "redirect":
                    addonClickRedirect(button, destination, callToChange);
                    break;

                case "addParty":
                    addonClickAddParty(button, destination, callToChange);
                    break;

                case "new_call":
                default:
                    addOnClickNewCall(button, destination, callToChange);
                    drawable = -1;
                    break;
            }
        }

        // If a pickable call was found but no action was given, neither this branch nor the one
        // above sets a listener.
        if (null == callToChange) {
            // Check if does it make sense to change this call

            final CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);

            // Display second call and redirect transfer
            if (callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed) {

                // For example, if the handled call displays "100" and this row's number is "100",
                // the tap opens group call control. Any other number posts a request to show the
                // call dialog for that call.
                if (destination.equals(callDisplay.callToHandle.displayedNumber)) {
                    // same number as the call to handle: open group call control
                    addOnClickNewCall(button, destination, callDisplay.callToHandle);
                } else {
                    // Show dialog box with call handling
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Put up the alert dialog
                            EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mContact, callDisplay.callToHandle, false, true, true));
                            Ui.blockButtonInputTemporarily(v);
                        }
                    });
                }
            } else if (!callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed) {
                // The transfer-only case forces call_button_style. Its dialog message differs from
                // the one above only in the fourth argument, which is false.
                drawable = R.drawable.call_button_style;
                // Display only Transfer, new call not allowed
                if (!destination.equals(callDisplay.callToHandle.displayedNumber)) {
                    // Show dialog box with call handling
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mContact, callDisplay.callToHandle, false, false, true));
                            Ui.blockButtonInputTemporarily(v);

                        }
                    });
                } else {
                    // Display group call box
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NavigateTo.groupCallControlActivity(getContext());
                            Ui.blockButtonInputTemporarily(v);
                        }
                    });
                }
            } else if (callDisplay.hasNewCallAllowed) {
                // The call to handle is passed as null here, so each tap starts a new call. When
                // neither flag is set, no listener is added at all.
                addOnClickNewCall(button, destination, null);
            }
        }


        // Update view
        button.setImageDrawable(getContext().getResources().getDrawable(
                drawable != -1 ? drawable : telephonicStateProp.drawableId
                , getContext().getTheme()
        ));
        // The state text is set whichever action was chosen.
        btnTelephonicStateTextTextView.setText(telephonicStateProp.stringId);
        // A colorTint of -1 means no tint. Otherwise the tint is applied over whichever icon was
        // just set, including a pickable style.
        if (telephonicStateProp.colorTint != -1)
            button.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), telephonicStateProp.colorTint), PorterDuff.Mode.SRC_ATOP);

        // Visibility
        button.setVisibility(View.VISIBLE);
        // Shown again because getView hid both before binding.
        btnTelephonicStateTextTextView.setVisibility(View.VISIBLE);

        // hide the call dialog if open
        EventBus.getDefault().post(new CallContactShower.HideCallDialogMessage());
    }

}
