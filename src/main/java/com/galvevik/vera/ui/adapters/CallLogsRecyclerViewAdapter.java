/*
 * Binds call-history entries to list rows, choosing which number can be dialed, whether to show
 * the caller as anonymous and how to colour the row by the call's outcome. onBindViewHolder resets
 * each view's visibility before setting it, because rows are recycled, and wires the call button,
 * the row tap and the selection checkbox. In edit mode the call button is hidden and checked rows
 * are tracked by callHistoryId in a set. getCallLogsToDeleteList and setCallLogsToDeleteList copy
 * that set out and in, and setting it rebinds every row.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.CallLog;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import java.util.HashSet;
import java.util.Set;

public class CallLogsRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<CallLogsRecyclerViewAdapter.ViewHolder, CallLog> {

    /**
     * Compared case-insensitively against all three remote identifiers of an incoming call; any
     * one match makes the row anonymous.
     */
    private static final String ANONYMOUS = "anonymous";
    /**
     * remoteType value for remotes whose number is dialed only after it matches Patterns.PHONE,
     * and whose row tap opens a details page under an "EXTERNAL_CONTACT/" URI.
     */
    public static final String REMOTE_TYPE_EXTERNAL = "EXTERNAL_NUMBER";

    /**
     * Looks up each row view once per inflated layout, so binding a recycled row only sets values.
     */
    class ViewHolder extends BaseHistoryViewHolder<CallLog> {
        final View mView;
        final TextView mName;
        final TextView mPhoneNumber;
        final TextView mDate;
        final TextView mDuration;
        final TextView missedAdditionalInfo;
        final ImageView mImage;
        final ImageButton mButton;
        final TextView mCallStatus;
        final TextView calledInformation;
        final View mItemLayout;
        final CheckBox mSelectedItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.name);
            mPhoneNumber = view.findViewById(R.id.phone_number);
            mDate = view.findViewById(R.id.date);
            mDuration = view.findViewById(R.id.duration);
            missedAdditionalInfo = view.findViewById(R.id.missedAdditionalInfo);
            mImage = view.findViewById(R.id.profile_image);
            mButton = view.findViewById(R.id.call_button);
            mCallStatus = view.findViewById(R.id.call_status);
            calledInformation = view.findViewById(R.id.called_information);
            mItemLayout = view.findViewById(R.id.item_layout);
            mSelectedItem = view.findViewById(R.id.selected_item);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }
    }

    /**
     * Only the constructor assigns this, so an adapter stays in or out of edit mode for its whole
     * life.
     */
    private boolean editMode = false;
    /**
     * Holds callHistoryId values of the rows checked in edit mode; being a set, an id is stored
     * once. The checkbox listeners change it directly.
     */
    private Set<String> callLogsToDeleteList = new HashSet();

    public CallLogsRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener, CallLog callLogFromSearch, boolean editMode) {
        super(listener, callLogFromSearch);
        this.editMode = editMode;
    }

    /**
     * Returns a copy, so the caller's changes don't alter the adapter's selection.
     */
    public Set<String> getCallLogsToDeleteList() {
        return new HashSet<>(callLogsToDeleteList);
    }

    /**
     * Copies the given set (a null set throws in the HashSet copy constructor) and rebinds all
     * rows so their checkboxes match it.
     */
    public void setCallLogsToDeleteList(Set<String> set) {
        this.callLogsToDeleteList = new HashSet<>(set);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_calllog_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Set first because every later step and each click listener reads the entry through
        // holder.mItem.
        holder.mItem = mValues.get(position);

        Logger.d ("Call Log " + holder.mItem.toString());


        // Cancels any Glide load still pending on this recycled image view, so the previous row's
        // photo can't appear after this row is bound.
        Glide.with(holder.mName.getContext()).clear(holder.mImage);
        String numberToCall = null;
        // Only incoming calls are anonymized. For example, an incoming call with remoteLabel
        // "Anonymous" gives true, while an outgoing call with the same label gives false.
        boolean shouldAnonymize = holder.mItem.isIncoming && (ANONYMOUS.equalsIgnoreCase(holder.mItem.remoteNumberE164) ||
                ANONYMOUS.equalsIgnoreCase(holder.mItem.remoteLabel) || ANONYMOUS.equalsIgnoreCase(holder.mItem.remoteNumber));

        if (!shouldAnonymize) {
            // For external remotes, the first of the E164 number, the label and the plain number
            // that matches Patterns.PHONE is used. For example, with a null E164 number and a
            // label of "+4712345678", the label is dialed. If none matches, numberToCall stays
            // null.
            if (REMOTE_TYPE_EXTERNAL.equals(holder.mItem.remoteType)) {
                if (holder.mItem.remoteNumberE164 != null && Patterns.PHONE.matcher(holder.mItem.remoteNumberE164).matches()) {
                    numberToCall = holder.mItem.remoteNumberE164;
                } else if (holder.mItem.remoteLabel != null && Patterns.PHONE.matcher(holder.mItem.remoteLabel).matches()) {
                    numberToCall = holder.mItem.remoteLabel;
                } else if (holder.mItem.remoteNumber != null && Patterns.PHONE.matcher(holder.mItem.remoteNumber).matches()) {
                    numberToCall = holder.mItem.remoteNumber;
                }
            } else {
                // non-external remotes are called by their plain number
                numberToCall = holder.mItem.remoteNumber;
            }
        }

        // A null number, from an anonymous caller, an external remote with no phone-like value or
        // a null remoteNumber, hides both the number text and the call button.
        if (numberToCall == null) {
            holder.mPhoneNumber.setVisibility(View.GONE);
            holder.mButton.setVisibility(View.GONE);
        } else {
            holder.mPhoneNumber.setText(numberToCall);
            holder.mButton.setVisibility(View.VISIBLE);
            holder.mPhoneNumber.setVisibility(View.VISIBLE);
        }
        // Runs after the visibility choice above, so edit mode hides the call button even when a
        // number exists.
        if (editMode) {
            holder.mButton.setVisibility(View.GONE);
        }

        // Hidden first so a recycled row never keeps the previous entry's name visibility.
        holder.mName.setVisibility(View.GONE);
        if (shouldAnonymize) {
            holder.mName.setText(R.string.anonymous);
            holder.mName.setVisibility(View.VISIBLE);
        } else {
            holder.mName.setText(holder.mItem.remoteLabel);
            holder.mName.setVisibility(!TextUtils.isEmpty(holder.mItem.remoteLabel) ? View.VISIBLE : View.GONE);

            // if remoteLabel is a phone number then exclude it from showing in UI to prevent duplicates
            boolean remoteLabelIsPhoneNumber = holder.mItem.remoteLabel != null && Patterns.PHONE.matcher(holder.mItem.remoteLabel).matches();
            if (remoteLabelIsPhoneNumber) {
                holder.mPhoneNumber.setVisibility(View.GONE);
            }

            // don't show numbers if history item is contact
            if (!TextUtils.isEmpty(holder.mItem.restUriContact)) {
                holder.mPhoneNumber.setVisibility(View.GONE);
            }
        }

        final Context context = holder.mName.getContext();
        String date = Date.getDateTimeWithDayShortTime(context, holder.mItem.timestamp);
        holder.mDate.setText(date);

        if (holder.mItem.remoteUrlPhoto != null) {
            Ui.setImageView(context, holder.mImage, holder.mItem.remoteUrlPhoto);
        } else {
            holder.mImage.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.profile_placeholder, holder.mImage.getContext().getTheme()));
        }

        // Both extra fields are hidden first, and each branch below re-shows only what applies to
        // this entry.
        holder.mDuration.setVisibility(View.GONE);
        holder.missedAdditionalInfo.setVisibility(View.GONE);
        // A call counts as connected when it is neither missed nor rejected and either lasted at
        // least one second or was outgoing. An incoming call with 0 seconds that isn't flagged
        // missed still takes the red branch and is labelled missed, while an outgoing 0-second
        // call is labelled outgoing with no duration.
        if (!holder.mItem.isMissed && !holder.mItem.isRejected && (holder.mItem.talkDurationSecond >= 1 || !holder.mItem.isIncoming)) {
            holder.mCallStatus.setTextColor(Ui.getThemeAttrColor(holder.mCallStatus.getContext(), R.attr.themeTextColor));
            holder.mCallStatus.setText(context.getString(holder.mItem.isIncoming ? R.string.incoming_call : R.string.outgoing_call));
            holder.mName.setTextColor(Ui.getThemeAttrColor(holder.mName.getContext(), R.attr.themeTextColor));
            holder.mPhoneNumber.setTextColor(Ui.getThemeAttrColor(holder.mPhoneNumber.getContext(), R.attr.themeTextColor));
            // Duration is shown only when it is above zero, so unanswered outgoing calls show
            // none.
            if (holder.mItem.talkDurationSecond > 0) {
                String talkDuration = Date.getDuration(context, holder.mItem.talkDurationSecond);
                holder.mDuration.setText(talkDuration);
                holder.mDuration.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mCallStatus.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.mCallStatus.setText(context.getString(holder.mItem.isRejected ? R.string.rejected_call : R.string.missed_call));
            holder.mName.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.mPhoneNumber.setTextColor(ContextCompat.getColor(context, R.color.red));

            // A null result leaves the extra missed-call text hidden.
            String missedAddition = formatMissedInfo(holder.mItem, context.getResources());
            if (missedAddition != null) {
                holder.missedAdditionalInfo.setText(missedAddition);
                holder.missedAdditionalInfo.setVisibility(View.VISIBLE);
            }
        }

        // The call listener is attached only when a number exists and edit mode is off, which are
        // the only cases where the button is visible.
        if (numberToCall != null && !editMode) {
            final String finalNumberToCall = numberToCall;
            holder.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds an outgoing call for the chosen number with fixed arguments and hands
                    // it to CallMaker, then briefly blocks the button against repeated taps.
                    CallLocal callLocal = CallLocal.createOutgoingCall(finalNumberToCall, 511, null, false);
                    CallMaker.getInstance().makeCall(callLocal);
                    Ui.blockButtonInputTemporarily(v);
                }
            });
        }

        // Copied into a final local so the anonymous row listener can capture it.
        final String finalNumberToCall1 = numberToCall;
        holder.mItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap sets the checkbox to the opposite of the row's current
                // membership. The checkbox listener then adds or removes the id.
                if (editMode) {
                    holder.mSelectedItem.setChecked(!callLogsToDeleteList.contains(holder.mItem.callHistoryId));
                    return;
                }

                // A contact URI takes precedence. Otherwise an external remote with a dialable
                // number opens details under an "EXTERNAL_CONTACT/" URI. Any other row does
                // nothing when tapped.
                if (holder.mItem.restUriContact != null) {
                    final Bundle extras = new Bundle();
                    extras.putString("CONTACT_URI", holder.mItem.restUriContact);
                    NavigateTo.contactDetailsActivity(context, extras);
                    Ui.blockButtonInputTemporarily(v);
                } else if (REMOTE_TYPE_EXTERNAL.equals(holder.mItem.remoteType) && finalNumberToCall1 != null) {
                    final Bundle extras = new Bundle();
                    extras.putString("CONTACT_URI", "EXTERNAL_CONTACT/" + finalNumberToCall1);
                    NavigateTo.contactDetailsActivity(context, extras);
                    Ui.blockButtonInputTemporarily(v);
                }

            }
        });

        holder.mSelectedItem.setVisibility(
                editMode ? View.VISIBLE : View.GONE);

        if (editMode) {
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        if (!callLogsToDeleteList.contains(holder.mItem.callHistoryId)) {
                            callLogsToDeleteList.add(holder.mItem.callHistoryId);
                        }
                    } else {
                        callLogsToDeleteList.remove(holder.mItem.callHistoryId);
                    }
                }
            };
            // Detaches the listener before restoring the checked state, so the programmatic
            // setChecked does not fire it and change the selection set.
            holder.mSelectedItem.setOnCheckedChangeListener(null);

            holder.mSelectedItem.setChecked(callLogsToDeleteList.contains(holder.mItem.callHistoryId));
            holder.mSelectedItem.setOnCheckedChangeListener(listener);
        }

        // Shown only when both the called label and number are non-empty. The format string
        // receives the number first, then the label.
        holder.calledInformation.setVisibility(
                !TextUtils.isEmpty(holder.mItem.calledLabel) && !TextUtils.isEmpty(holder.mItem.calledNumber) ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(holder.mItem.calledLabel) && !TextUtils.isEmpty(holder.mItem.calledNumber)) {
            String caledInfo = String.format(context.getString(R.string.history_called_information), holder.mItem.calledNumber, holder.mItem.calledLabel);
            holder.calledInformation.setText(caledInfo);
        }
        // Runs the base adapter's holder setup after all row-specific fields are bound.
        initBaseHolder(holder);
    }

    /**
     * When both redirectedToLabel and fwdAppliedType are set, returns forwarding text naming the
     * converted destination. Otherwise it maps disconnectCause to a message, with NOT_AVAILABLE
     * and ROUTE_CALL_FAILURE sharing one. It returns null for a null cause, for FORWARDED without
     * a label and for unlisted causes, logging a warning for the last two.
     */
    private String formatMissedInfo(CallLog callLog, Resources resources) {
        if (callLog.redirectedToLabel == null || callLog.fwdAppliedType == null) {
            if (callLog.disconnectCause != null) {
                switch (callLog.disconnectCause) {
                    case "FORWARDED":
                        Logger.w("Unexpected. cause forwarded but redirectToLabel is null. Nothing to display.");
                        break;

                    case "NOT_AVAILABLE":
                    case "ROUTE_CALL_FAILURE":
                        return resources.getString(R.string.history_missedcall_cause_not_available);

                    case "BUSY":
                        return resources.getString(R.string.history_missedcall_cause_busy);

                    case "NOT_ANSWERED":
                        return resources.getString(R.string.history_missedcall_cause_no_answer);

                    case "REDIRECTED":
                        return resources.getString(R.string.history_missedcall_cause_redirected);

                    case "CALL_DECLINED":
                        return resources.getString(R.string.history_missedcall_cause_declined);

                    case "CALLER_CANCEL":
                        return resources.getString(R.string.history_missedcall_cause_caller_cancel);

                    case "IVR_DISCONNECT":
                        return resources.getString(R.string.history_missedcall_cause_ivr);

                    default:
                        Logger.w("Unexpected.  disconnect cause not handled: " + callLog.toString());
                }
            }
        } else {
            return resources.getString(R.string.history_missedcall_cause_forward_rule, ForwardingRuleConverter.getForwardingDestinationLabel(App.getAppContext(), callLog.redirectedToLabel));
        }
        return null;
    }

}
