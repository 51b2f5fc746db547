/*
 * Shows one passphrase dialog at a time and reports the result through PassPhraseCallback. The
 * static dialog field holds the open dialog: show refuses to build a second one while it is
 * showing, and hide dismisses it and clears the field. The two flags pick the explanation text. A
 * non-reset call with retries above zero shows the retry message. A reset call shows the reset
 * message plus a reset button, which calls MtrxKeys.reset() and closes the dialog without any
 * callback.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

/**
 * @brief Pop-up in charge of ask to the user our passphrase.
 */
public class MtrxPopupPassphrase
{
    /**
     * Holds the dialog for the whole process. It is set by show and cleared by hide, and it may
     * still point at a dialog that was dismissed some other way.
     */
    private static AlertDialog dialog;

    /**
     * success receives the trimmed, non-empty text from the save button. cancel is called from the
     * cancel button only, not when the dialog is dismissed by back press or an outside touch.
     */
    public interface PassPhraseCallback {
        void success(String passphrase);
        void error(int errorRsId);
        void cancel();
    }

    /**
     * Only forwards to show, reordering the arguments.
     */
    public static void showNotTrustedPassphrase(Activity activity, boolean isReset,int numberRetries,PassPhraseCallback callback) {
        MtrxPopupPassphrase.show(activity,callback,isReset,numberRetries);
    }

    private static void show(Activity activity, PassPhraseCallback callback,boolean isReset ,int numberRetries) {
        Logger.in();
        // With no usable activity or callback, any open dialog is closed and no callback is
        // called.
        if (activity == null || activity.isFinishing() || callback == null) {
            MtrxPopupPassphrase.hide();
            Logger.d("Activity null| finishing | callbabcack null. Discard loading");
            return;
        }

        // A dialog that was dismissed by back press or an outside touch is no longer showing, so a
        // new one can be built even though the field still refers to it.
        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }

        // No root is given because the view is attached later through the builder's setView.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_mtrx_passphrase, null, false);
        TextWatcher textWatch = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the retry or reset explanation as soon as the user edits the field.
                if (view.findViewById(R.id.passphrase_error).getVisibility() == View.VISIBLE ) {
                    view.findViewById(R.id.passphrase_error).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        ((TextView)view.findViewById(R.id.passphrase)).addTextChangedListener(textWatch);
        // The two branches cannot both run, so at most one explanation is set.
        if (!isReset && numberRetries > 0) {
            ((TextView)view.findViewById(R.id.passphrase_error)).setText(R.string.mtrx_popup_passphrase_retry_explanation);
            view.findViewById(R.id.passphrase_error).setVisibility(View.VISIBLE);
            view.findViewById(R.id.passphrase).requestFocus();
        }

        if (isReset) {
            view.findViewById(R.id.reset).setVisibility(View.VISIBLE);
            view.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reset path closes the dialog without calling success or cancel.
                    MtrxKeys.reset();
                    MtrxPopupPassphrase.hide();
                }
            });
            ((TextView)view.findViewById(R.id.passphrase_error)).setText(R.string.mtrx_popup_passphrase_reset_explanation);
            view.findViewById(R.id.passphrase_error).setVisibility(View.VISIBLE);
            view.findViewById(R.id.passphrase).requestFocus();

        }


        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Surrounding spaces are dropped, so "  abc " is passed on as "abc". Text made
                // only of spaces counts as empty.
                String pass = ((TextView)view.findViewById(R.id.passphrase)).getText().toString().trim();
                if (TextUtils.isEmpty(pass)) {

                    // An empty entry keeps the dialog open and calls nothing.
                    return;
                }

                // The callback runs before hide, so the dialog is still referenced while success
                // executes.
                callback.success(pass);
                hide();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.cancel();
                hide();
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(view);
        // Cancelable, so back press and outside touches close it without calling the callback.
        alertDialogBuilder.setCancelable(true);
        dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Opens the keyboard only once the dialog window is on screen.
                Ui.showSoftKeyboard(activity);
            }
        });

        dialog.show();
    }

    /**
     * Can be called when nothing is showing. It always clears the field, so the next show builds a
     * fresh dialog.
     */
    public static void hide()
    {
        Logger.in();
        if (dialog != null && dialog.isShowing()) {
            Logger.d("dismiss");
            dialog.dismiss();
        }

        dialog = null;
    }

}
