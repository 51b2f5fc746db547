/*
 * Shows one shared loading dialog built from mtrx_modal_loading, with its text visible (show) or
 * invisible (showSimple), and removes it with hide. The single static dialog field links these
 * calls: a show while a dialog is visible does nothing, and hide dismisses the dialog and forgets
 * it.
 */
package com.galvevik.vera.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;

/**
 * Loading popup built from the mtrx_modal_loading layout. Its text can be hidden.
 */
public class PopupLoadInProgress {

    /**
     * The last dialog created; it is null after hide and before the first show.
     */
    private static AlertDialog dialog = null;

    public static void showSimple(Activity activity) {
        execute(activity, false);
    }

    public static void show(Activity activity) {
        execute(activity, true);
    }

    private static void execute(Activity activity, boolean needText) {
        Logger.in("show ? " + (activity != null ? activity.getLocalClassName() : null));
        // For a null or finishing activity, any existing dialog is hidden instead of a new one
        // being shown.
        if (activity == null || activity.isFinishing()) {
            hide();
            Logger.d("Activity null or finishing. Discard loading");
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }

        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.mtrx_modal_loading, null, false);
        TextView textView = dialogLayout.findViewById(R.id.dialog_text);
        textView.setText(R.string.mtrx_load_in_progress_dialog);
        // INVISIBLE rather than GONE keeps the text's space in the layout, so both variants have
        // the same size.
        textView.setVisibility(needText ? View.VISIBLE : View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogLayout);
        // Because the dialog is cancelable, Back can dismiss it without hide. The field then still
        // holds it but isShowing is false, so the next show builds a new one.
        builder.setCancelable(true);
        dialog = builder.create();

        dialog.show();
        Logger.d("Show Time!");
    }

    public static void hide() {
        Logger.d("hide");
        if (dialog != null && dialog.isShowing()) {
            // A dismiss failure is caught and logged, so hide still reaches the reset below.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.w("Error dismiss: " + e.getMessage());
            }
        }
        // Cleared in every case, including when the dialog was already dismissed.
        dialog = null;
    }
}
