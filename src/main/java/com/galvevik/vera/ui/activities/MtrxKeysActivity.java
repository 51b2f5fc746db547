/*
 * Exports and imports Matrix room keys, each protected by a passphrase the user types into a
 * dialog. On export, the passphrase is entered twice and a timestamped filename is built before
 * calling MtrxControl.exportRoomKeys. On import, a text file is chosen through a chooser;
 * onActivityResult then opens the passphrase dialog, which reads the file's bytes and calls
 * MtrxControl.importRoomKeys. When either call starts successfully, a non-cancelable progress
 * dialog is kept in the dialog field until an EventBus result event hides it. A successful export
 * then hands the written file to a share chooser.
 */
package com.galvevik.vera.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxKeysActivity extends BaseActivity {

    Context mContext;
    Button buttonExport;
    Button buttonImport;

    /**
     * Request code for the key file picker; onActivityResult matches results against it.
     */
    private static int PICK_KEY_FILE_REQUEST = 1;
    /**
     * These fields hold only the progress dialog, so that the event handlers and onDestroy can
     * dismiss it.
     */
    AlertDialog.Builder builder;
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //view is created
        setContentView(R.layout.activity_mtrx_keys);
        // Kept as a field because the dialog and click callbacks below need a Context once
        // onCreate has returned.
        mContext = this;

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_main_keys_menu_item);

        buttonExport = findViewById(R.id.button_export);
        buttonImport = findViewById(R.id.button_import);

        buttonExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExportDialog();
            }
        });

        buttonImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIntentSelectKey();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog that is still showing when the activity goes away.
        hideLoadInProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, cancelled picks and empty data are ignored.
        if (requestCode == PICK_KEY_FILE_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // URI of the picked key file
                Uri uri = data.getData();

                if (uri != null) {
                    showImportDialog(uri);
                }
            }
        }
    }

    /**
     * Without storage permission, this method only requests the permission and returns without
     * opening the dialog, so the user taps export again after granting it.
     */
    private void showExportDialog() {
        //First we need to check if we can write to external storage
        if (!Permission.checkStoragePermission(mContext)) {
            Permission.requestStoragePermissions((Activity) mContext);
            return;
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.mtrx_modal_export_key, null);
        // This local builder hides the builder field, so the field stays reserved for the progress
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        final EditText editPassphrase = view.findViewById(R.id.edit_passphrase);
        final EditText editConfirmPassphrase = view.findViewById(R.id.edit_confirm_passphrase);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The passphrases are checked again at click time. If they do not match, nothing
                // is exported.
                if (isSamePassphrase(editPassphrase, editConfirmPassphrase)) {

                    // The result has the form export-key-, then an 8-digit date, a dash, a 6-digit
                    // time and .txt. If formatting throws, the name stays export-key with no
                    // extension.
                    String filename = "export-key";

                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                        String date = dateFormat.format(System.currentTimeMillis());
                        filename += "-" + date + ".txt";
                    } catch (Exception e) {
                        Logger.w("Error : " + e.getLocalizedMessage());
                    }

                    // A false result means the export could not start. A true result means it is
                    // running, and its outcome arrives later as an export success or error event.
                    boolean success = MtrxControl.exportRoomKeys(editPassphrase.getText().toString(), filename);
                    if (!success) {
                        dialog.dismiss();
                        ErrorManager.showPopup(mContext, R.string.error_dialog_404, "", ErrorManager.ErrorLevel.ERROR);
                    } else {
                        dialog.dismiss();
                        showLoadInProgress(R.string.mtrx_keys_computing_dialog);
                    }

                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The button exists only after show(), so it is disabled here. It starts off disabled
        // because both fields are empty.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs for edits in either field and enables OK only while both fields are
                // non-empty and equal.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isSamePassphrase(editPassphrase, editConfirmPassphrase));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        editPassphrase.addTextChangedListener(textWatcher);
        editConfirmPassphrase.addTextChangedListener(textWatcher);
    }


    private void showIntentSelectKey() {
        // The primary option asks for any openable text document. The ACTION_PICK intent with the
        // same type is offered as an extra choice in the same chooser.
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getIntent.setType("text/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("text/*");

        Intent displayIntent = Intent.createChooser(getIntent,
                mContext.getResources().getString(R.string.mtrx_keys_chooser_intent_select_key_title));
        displayIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        // The chosen Uri comes back through onActivityResult under PICK_KEY_FILE_REQUEST.
        startActivityForResult(displayIntent, PICK_KEY_FILE_REQUEST);
    }

    /**
     * Asks for the passphrase of the key file at the given Uri and then imports the file's
     * contents. The OK button is enabled only while the passphrase field is non-empty.
     */
    private void showImportDialog(final Uri data) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.mtrx_modal_import_key, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        final EditText editPassphrase = view.findViewById(R.id.edit_passphrase);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!TextUtils.isEmpty(editPassphrase.getText().toString())) {

                    Logger.d("path " + data.getPath());
                    // Resolves the content Uri to a filesystem path. When no path is resolved, the
                    // read below is skipped and the byte array passed on is empty.
                    String filePath = FileUtils.getPath(mContext, data);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Read file
                    if (filePath != null && !TextUtils.isEmpty(filePath)) {
                        // Copies the file in 1024-byte chunks until read returns -1. The
                        // try-with-resources block closes the stream whether the read succeeds or
                        // fails.
                        try (FileInputStream fis = new FileInputStream(new File(filePath))) {
                            int bufferSize = 1024;
                            byte[] buffer = new byte[bufferSize];
                            int len = 0;
                            while (-1 != (len = fis.read(buffer))) {
                                bos.write(buffer, 0, len);
                            }
                        } catch (Exception e) {
                            // On any read failure, the dialog is closed, a generic error is shown
                            // and the import is not attempted.
                            Logger.w("Error : " + e.getLocalizedMessage());
                            dialog.dismiss();
                            ErrorManager.showPopup(mContext, R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
                            return;
                        }
                    }

                    // As with export, true means the import has started, and the progress dialog
                    // waits for an import success or error event.
                    boolean success = MtrxControl.importRoomKeys(bos.toByteArray(), editPassphrase.getText().toString());
                    if (!success) {
                        dialog.dismiss();
                        ErrorManager.showPopup(mContext, R.string.error_dialog_404, "", ErrorManager.ErrorLevel.ERROR);
                    } else {
                        dialog.dismiss();
                        showLoadInProgress(R.string.mtrx_keys_computing_dialog);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
        // As in the export dialog, OK starts disabled until a passphrase is typed.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        editPassphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(editPassphrase.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Returns true only when both fields are non-empty and their texts are equal: "abc" and "abc"
     * give true, "abc" and "abd" give false, and two empty fields give false.
     */
    private boolean isSamePassphrase(EditText passPhrase, EditText confirmPassPhrase) {
        return !TextUtils.isEmpty(passPhrase.getText().toString()) &&
                !TextUtils.isEmpty(confirmPassPhrase.getText().toString()) &&
                passPhrase.getText().toString().equals(confirmPassPhrase.getText().toString());
    }

    /**
     * Builds and shows a new non-cancelable dialog with the given text and stores it in the dialog
     * field. Only the most recent dialog is what hideLoadInProgress dismisses.
     */
    private void showLoadInProgress(int textId) {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_load_in_progress_mtrx, null, false);
        TextView textView = dialogView.findViewById(R.id.dialog_text);
        textView.setText(textId);
        builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    private void hideLoadInProgress() {
        // The field is null until a progress dialog has been shown once.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The result events below are delivered on the main thread because they touch dialogs and
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxKeysImportSuccess success) {
        // Hide computing dialog
        hideLoadInProgress();
    }

    /**
     * Failures close the progress dialog and then show a generic message at INFO level.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxKeysExportError dummy) {
        hideLoadInProgress();
        ErrorManager.showPopup(this, R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.INFO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxKeysImportError dummy) {
        hideLoadInProgress();
        ErrorManager.showPopup(this, R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.INFO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxKeysExportSuccess success) {
        // Hide computing dialog
        hideLoadInProgress();

        // Guards against a null event before the file name is read from it.
        if (success == null) {
            Logger.w("Import file path is null");
            return;
        }

        // The event carries the name of the exported file, which is wrapped in a File so that it
        // can be shared.
        File file = new File(success.getFileName());
        shareIntent(mContext, file);
    }

    /**
     * Offers the file to other apps through a send chooser with an empty title.
     */
    private void shareIntent(Context context, File file) {
        Uri shareUri;

        // From API 22 upward, the file is shared as a content Uri from FileProvider under the
        // given authority. On older versions, a plain file Uri is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            shareUri = FileProvider.getUriForFile(context,
                    "uk.co.genesistelecom.luminaapp.provider", file);
        } else {
            shareUri = Uri.fromFile(file);
        }

        Intent txtIntent = new Intent(Intent.ACTION_SEND);
        txtIntent.setType("text/*");
        txtIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        // Grants the receiving app read access to the content Uri, which it could not open
        // otherwise.
        txtIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(txtIntent, ""));
    }
}
