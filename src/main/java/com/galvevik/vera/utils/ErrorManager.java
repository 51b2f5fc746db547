package com.galvevik.vera.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvevik.vera.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Error and information popups. showPopup can be called from any thread and with any context,
 * the application context included: it only posts a sticky Message. The screen in front
 * (BaseActivity.onMessageEvent) shows it with displayError; with no screen listening, the next
 * one to start does.
 */
public class ErrorManager {

    /**
     * Sets the popup's title and icon.
     */
    public enum ErrorLevel {
        INFO(R.string.error_level_info, R.drawable.popup_icon_info),
        WARNING(R.string.error_level_warning, R.drawable.popup_icon_error),
        ERROR(R.string.error_level_error, R.drawable.popup_icon_error);

        private final int title;
        private final int icon;

        ErrorLevel(int title, int icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    /**
     * The popup event. The text is resolved when posted, so it does not depend on the screen that
     * shows it.
     */
    public static class Message {

        /**
         * Runs when the user confirms the popup with OK.
         */
        public interface CallBack {
            void callBack();
        }

        private final String text;
        private final ErrorLevel level;
        private final boolean unique;
        private final CallBack callBack;
        private AlertDialog dialog;

        Message(String text, ErrorLevel level, boolean unique, CallBack callBack) {
            this.text = text;
            this.level = level;
            this.unique = unique;
            this.callBack = callBack;
        }
    }

    // Popups on screen, oldest first. Only touched on the main thread.
    private static final List<Message> showing = new ArrayList<>();

    public static void showPopup(Context context, int msgRes, String detail, ErrorLevel level) {
        post(new Message(text(context.getString(msgRes), detail), level, false, null));
    }

    public static void showPopup(Context context, String msg, String detail, ErrorLevel level) {
        post(new Message(text(msg, detail), level, false, null));
    }

    /**
     * With unique true, the popup is dropped when one with the same text is already on screen.
     * For notices that can fire many times in a row, such as the offline popup of every refused
     * request.
     */
    public static void showPopup(Context context, int msgRes, String detail, ErrorLevel level, boolean unique) {
        post(new Message(text(context.getString(msgRes), detail), level, unique, null));
    }

    /**
     * With a callback the popup offers OK and Cancel, and OK runs the callback. A null callback
     * gives the plain popup.
     */
    public static void showPopup(Context context, int msgRes, String detail, ErrorLevel level, Message.CallBack callBack) {
        post(new Message(text(context.getString(msgRes), detail), level, false, callBack));
    }

    public static void showToast(Context context, int msgRes, boolean longDuration) {
        Toast.makeText(context, msgRes, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message as a dialog on the activity and consumes the sticky event. A finishing
     * activity leaves the event to the next screen. Popups stack; dismiss closes them all.
     */
    public static void displayError(Activity activity, final Message msg) {
        if (activity.isFinishing()) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(msg);

        if (msg.unique) {
            for (Message shown : showing) {
                if (TextUtils.equals(shown.text, msg.text)) {
                    Logger.d("Popup already displayed. " + msg.text);
                    return;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setTitle(msg.level.title)
                .setIcon(msg.level.icon)
                .setMessage(msg.text);
        if (msg.callBack == null) {
            builder.setPositiveButton(R.string.ok, null);
        } else {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    msg.callBack.callBack();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
        }

        msg.dialog = builder.create();
        msg.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing.remove(msg);
            }
        });
        showing.add(msg);
        msg.dialog.show();
    }

    public static void dismiss() {
        for (Message shown : new ArrayList<>(showing)) {
            shown.dialog.dismiss();
        }
        showing.clear();
    }

    private static void post(Message msg) {
        Logger.i("Popup " + msg.level + " : " + msg.text);
        EventBus.getDefault().postSticky(msg);
    }

    private static String text(String msg, String detail) {
        return TextUtils.isEmpty(detail) ? msg : msg + "\n\n" + detail;
    }
}
