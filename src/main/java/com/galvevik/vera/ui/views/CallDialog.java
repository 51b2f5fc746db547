/*
 * Builds and shows a contact action dialog from a ShowCallDialogMessage, with up to three actions:
 * a new outgoing call, redirecting the given call, and adding a party to it. Each row appears only
 * when the message flags or the call's supported actions allow it, and each click runs its action
 * and then dismisses the dialog. A single static dialog reference is shared by showCallDialog, the
 * click handlers and hide, so at most one dialog from here is showing at a time.
 */
package com.galvevik.vera.ui.views;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;

public class CallDialog {

    /**
     * Holds the last created dialog; hide sets it to null, and a dismissed dialog no longer blocks
     * a new one because only isShowing is checked.
     */
    private static AlertDialog dialog;

    public static void showCallDialog(Activity activity, CallContactShower.ShowCallDialogMessage message) {

        final Contact contact = message.contact;
        final String number = message.number;
        final Call call = message.call;
        final boolean secureCallPreferred = message.secureCallPreferred;
        final boolean sendControl = message.hasNewCallAction;
        final boolean canRedirect = message.hasRedirectAction;

        // When the activity can't host a dialog, any earlier dialog is dismissed and cleared, and
        // the message is dropped.
        if (activity == null || activity.isFinishing()) {
            CallDialog.hide();
            Logger.d("Activity null or finishing. Discard loading");
            return;
        }
        // When a dialog is already up, the new message is dropped rather than replacing it.
        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_contacts_call, null, false);

        builder.setView(view);

        final View callItem = view.findViewById(R.id.call_item);
        callItem.setVisibility(sendControl ? View.VISIBLE : View.GONE);
        if (sendControl) {
            callItem.setOnClickListener(view1 -> {
                // Builds an outgoing call from the number, contact and secure-call preference,
                // then hands it to the shared call maker.
                CallLocal call1 = CallLocal.createOutgoingCall(number, 511, contact, secureCallPreferred);
                CallMaker.getInstance().makeCall(call1);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }

        final View redirectitem = view.findViewById(R.id.redirect_item);
        redirectitem.setVisibility(canRedirect ? View.VISIBLE : View.GONE);
        if (canRedirect) {
            // Without a call label, the row keeps the text from the layout.
            if (call != null && !TextUtils.isEmpty(call.displayedLabel)) {
                String title = String.format(
                        activity.getResources()
                                .getString(R.string.contact_title_selectionfor_redirect),
                        call.displayedLabel);
                ((TextView) view.findViewById(R.id.redirect_item_text)).setText(title);
            }

            redirectitem.setOnClickListener(view1 -> {
                CallsUtils.makeRedirect(view1, call, number);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }

        final View line = view.findViewById(R.id.line);
        // The divider between the call and redirect rows shows only when both rows are visible.
        line.setVisibility((sendControl && canRedirect) ? View.VISIBLE : View.GONE);
        final View line1 = view.findViewById(R.id.line1);
        // The add-party row and its divider depend on the call supporting a given action; a null
        // call hides both.
        final boolean isThereCallItems = call != null && call.isCallSupportAction(414);

        line1.setVisibility(isThereCallItems ? View.VISIBLE : View.GONE);

        final View addPartyView = view.findViewById(R.id.add_party_item);
        addPartyView.setVisibility(isThereCallItems ? View.VISIBLE : View.GONE);
        if (isThereCallItems) {
            if (!TextUtils.isEmpty(call.displayedLabel)) {
                String title = String.format(
                        activity.getResources()
                                .getString(R.string.contact_title_selectionfor_addParty),
                        call.displayedLabel);
                ((TextView) view.findViewById(R.id.add_party_item_text)).setText(title);
            }
            addPartyView.setOnClickListener(view1 -> {
                CallsUtils.makeAddParty(view1, call, number);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }

        // Stored before show so the click handlers and hide can dismiss this instance.
        dialog = builder.create();
        dialog.show();
    }

    public static void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so the next showCallDialog starts fresh.
        dialog = null;
    }
}
