/*
 * Shows an action dialog for a room member and carries out the chosen action through EventBus
 * round trips. For the current user the dialog is skipped and the contact details screen opens
 * directly. A direct chat registers this instance and waits for MtrxRooms.NewRoomCreated. A call
 * records a pending EventMemberAction, registers and fetches the contact, and the Contact event
 * places the call. The instance registers only when one of these requests starts, and destroy
 * unregisters it, clears the pending action and hides the progress popup.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxPopupMemberActions {

    /**
     * Pending request kept between the click and the Contact event; senderId matches the fetched
     * contact to the member that was clicked.
     */
    static class EventMemberAction {
        static final int START_CALL = 0;
        final String senderId;
        final int action;

        EventMemberAction(String senderId, int action) {
            this.senderId = senderId;
            this.action = action;
        }
    }

    /**
     * Null when no call is waiting; set by the call item and cleared by setPopupMenu, destroy and
     * unexpected clicks.
     */
    private EventMemberAction eventAction = null;

    /**
     * True only for senders whose ID LinkIstraUtils accepts as an internal member, since only
     * those convert to a non-null user ID.
     */
    public static boolean isPopupDisplayable(String senderId) {
        if (senderId == null) {
            Logger.w("Sender ID is null. This is unexpected");
            return false;
        }

        if (LinkIstraUtils.convertToIstraUserId(senderId) == null) {
            Logger.w("Convert matrixID to istraID error. Unexpected matrixID = " + senderId);
            return false;
        }

        return true;
    }

    public void destroy() {
        unregister();
        eventAction = null;
        PopupLoadInProgress.hide();
    }

    private void register() {
        // EventBus rejects registering the same subscriber twice, so the check lets several
        // requests reuse one instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public void setPopupMenu(final String senderId, final Activity activity) {
        Logger.in();
        LayoutInflater inflater = activity.getLayoutInflater();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        // Non-internal members get a null istraUserId and only the direct chat item.
        final boolean isIstraUser = LinkIstraUtils.isInternalIstraMember(senderId);
        eventAction = null;
        final String istraUserId = LinkIstraUtils.convertToIstraUserId(senderId);

        if (senderId.equals(MtrxControl.getInstance().getMyMtrxUserId())) {
            // Details
            Bundle b = new Bundle();
            b.putString("CONTACT_URI", ConstsRest.V2_BASE_CONTACTS + istraUserId);
            NavigateTo.contactDetailsActivity(activity, b);
            return;
        }

        View dialogView = inflater.inflate(R.layout.dialog_mtrx_user_actions, null, false);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        // Direct chat and call show the progress popup and register before starting the request,
        // so the reply event has a subscriber; details navigates at once. Any click dismisses the
        // dialog.
        View.OnClickListener listener = view -> {
            int id = view.getId();
            if (id == R.id.direct_chat_item) {
                PopupLoadInProgress.show(activity);
                register();
                MtrxRooms.createOneToOneRoom(senderId);
            } else if (id == R.id.call_item) {
                PopupLoadInProgress.show(activity);
                eventAction = new EventMemberAction(senderId, EventMemberAction.START_CALL);
                register();
                Contact.fetch(App.getAppContext(), ConstsRest.V2_BASE_CONTACTS + istraUserId, false);
            } else if (id == R.id.details_item) {
                Bundle b = new Bundle();
                b.putString("CONTACT_URI", ConstsRest.V2_BASE_CONTACTS + istraUserId);
                NavigateTo.contactDetailsActivity(activity, b);
            } else {
                eventAction = null;
                Logger.w("Unexpected click item!");
            }

            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        };

        dialogView.findViewById(R.id.call_item).setOnClickListener(listener);
        dialogView.findViewById(R.id.direct_chat_item).setOnClickListener(listener);
        dialogView.findViewById(R.id.details_item).setOnClickListener(listener);

        dialogView.findViewById(R.id.call_item).setVisibility(isIstraUser ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.details_item).setVisibility(isIstraUser ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.line).setVisibility(isIstraUser ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.line1).setVisibility(isIstraUser ? View.VISIBLE : View.GONE);

        alertDialog.show();
    }

    /*
     * EVENT BUS
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contact) {
        // Any missing piece (no pending action, or a null contact, public info or Matrix service)
        // ends here and leaves the instance registered. Any Contact posted on the bus arrives
        // here, so a contact for another Matrix user is also ignored.
        if (eventAction != null && contact != null && contact.publicInfo != null
                && contact.externalServices != null && contact.externalServices.Matrix != null) {
            if (!eventAction.senderId.equals(contact.externalServices.Matrix.userID)) {
                Logger.w("Mismatch contact / eventAction. discard");
                return;
            }
        } else {
            Logger.d("contact is null");
            return;
        }

        if (eventAction.action == EventMemberAction.START_CALL) {
            // The call goes to the contact's default number; with none, nothing is dialled but the
            // instance is still torn down.
            String contactUserId = contact.getDefaultNumber();
            if (!TextUtils.isEmpty(contactUserId)) {
                CallLocal call = CallLocal.createOutgoingCall(contactUserId,
                        511,
                        null,
                        false);

                CallMaker.getInstance().makeCall(call);
            }
        } else {
            Logger.w("unknown user eventAction");
        }
        destroy();
    }

    /**
     * Runs on a background thread. destroy comes first, then navigation or the error popup, both
     * through the application context.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MtrxRooms.NewRoomCreated ev) {
        destroy();

        if (ev.hasError) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        } else {
            NavigateTo.roomMessagesActivity(App.getAppContext(), ev.roomId);
        }
    }

}
