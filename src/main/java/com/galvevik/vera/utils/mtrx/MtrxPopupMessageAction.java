/*
 * Shows one context dialog for a chat message, offering reply, share, save and delete depending on
 * the message type and on who may delete it. The dialog lives in a static field, so only one
 * exists at a time. show returns early while it is visible, and hide dismisses it and clears the
 * field. Each action hides the dialog first; media actions then show the progress popup and hand
 * the message to MtrxMediasUtils.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxMessage;
import com.galvevik.vera.core.models.mtrx.MtrxRoomMessages;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;

public class MtrxPopupMessageAction {
    /**
     * Shared across all calls and activities; null before the first show and after hide.
     */
    private static AlertDialog dialog = null;

    public static void show(final Activity activity, final MtrxMessage message, final String roomId) {
        Logger.in();

        // A missing or finishing activity also closes any dialog still open from an earlier call.
        if (activity == null || activity.isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                hide();
            }
            Logger.d("Activity null or finishing. Discard loading");
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }

        View dialogView = activity.getLayoutInflater().inflate(R.layout.mtrx_modal_message, null, false);
        LinearLayout deleteLayout = dialogView.findViewById(R.id.delete);
        LinearLayout replyLayout = dialogView.findViewById(R.id.reply);
        LinearLayout shareLayout = dialogView.findViewById(R.id.share);
        LinearLayout saveLayout = dialogView.findViewById(R.id.save);

        // Each case wires only its own items; types not listed here set up no reply, share or save
        // handlers, leaving at most delete.
        switch (message.type) {
            // Types 10 and 16 share message.text as plain text through the system share chooser
            // and offer reply.
            case 10:
            case 16:
                replyLayout.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.VISIBLE);
                shareLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));

                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message.text);
                        sendIntent.setType("text/plain");
                        activity.startActivity(sendIntent);

                    }
                });
                replyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();

                        // A reply attaches to the thread root when the message is already in a
                        // thread; otherwise the message itself is the root. The current activity
                        // is finished before navigating.
                        String rootReplied = message.repliedThread != null && message.repliedThread.root != null ?
                                message.repliedThread.root.eventId :
                                message.id;

                        Logger.d("rootReplied " + message.repliedThread + " " + message.id);

                        activity.finish();
                        NavigateTo.roomMessagesActivityReplyThread(activity, roomId, rootReplied, message.id);
                    }
                });
                break;
            // Type 11 goes to shareImage, 12 to shareAudio, and 15 and 17 to shareFile; in each,
            // the last argument is false for share and true for save.
            case 11:
                saveLayout.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.VISIBLE);
                saveLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));

                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        MtrxMediasUtils.shareImage(App.getAppContext(), message, false);
                    }
                });
                saveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        MtrxMediasUtils.shareImage(App.getAppContext(), message, true);
                    }
                });
                break;
            case 12:
                saveLayout.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.VISIBLE);
                saveLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));

                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        MtrxMediasUtils.shareAudio(App.getAppContext(), message, false);
                    }
                });
                saveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        MtrxMediasUtils.shareAudio(App.getAppContext(), message, true);
                    }
                });
                break;
            case 15:
            case 17:
                saveLayout.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.VISIBLE);
                saveLayout.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));

                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        MtrxMediasUtils.shareFile(App.getAppContext(), message, false);
                    }
                });
                saveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                        PopupLoadInProgress.show(activity);
                        MtrxMediasUtils.shareFile(App.getAppContext(), message, true);
                    }
                });
                break;
        }

        // Delete is offered to the sender or to members with power level 50 or more. Because &&
        // binds tighter than ||, the cast to MtrxRoomMessagesActivity runs only for messages not
        // from the current user, and then requires that activity type.
        if (message.senderId != null && message.senderId.equals(MtrxControl.getInstance().getMyMtrxUserId()) ||
                ((MtrxRoomMessagesActivity) (activity)).getMyPowerLevel() >= 50) {
            deleteLayout.setVisibility(View.VISIBLE);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes first; the deletion is left to MtrxRoomMessages with the
                    // message and room IDs passed to show.
                    hide();
                    MtrxRoomMessages.deleteMessage(message.id, roomId);

                }
            });
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(dialogView);
        // Back can cancel the dialog without calling hide, so the field may keep a dismissed
        // dialog; the isShowing checks in show still allow a new one then.
        dialogBuilder.setCancelable(true);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    public static void hide() {
        Logger.in();
        if (dialog != null && dialog.isShowing()) {
            Logger.d("dismiss");
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show builds a fresh dialog.
        dialog = null;
    }
}
