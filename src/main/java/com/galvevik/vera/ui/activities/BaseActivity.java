/*
 * Base screen that the other activities extend. It applies the stored theme before the views are
 * built. Between onStart and onStop it subscribes the activity to EventBus, so the sticky error,
 * authentication-state and user events it and its subclasses handle are replayed on each start.
 * Authentication failures or a logged-off state finish the activity and open login. Boot
 * permissions are checked on every resume, and the showDialog flag stops repeat requests while a
 * denial is being handled.
 */
package com.galvevik.vera.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.rest.AuthenticationException;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set when a boot permission is denied. Only the denial dialog's buttons clear it, and while
     * it is set verifyBootPermissions makes no new request.
     */
    private boolean showDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate to apply to this activity's views. If
        // reading it fails, the error is logged and the default theme stays.
        try {
            // Direct Theme Application
            setTheme(Ui.getCurrentThemeId(this));
        } catch (Exception e) {
            Logger.w("Error : " + e.getLocalizedMessage());
        }

        super.onCreate(savedInstanceState);
        Logger.in(this.getLocalClassName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // LoginActivity is not subscribed, so the events handled in this class never reach it.
        if (!(this instanceof LoginActivity)) {
            Logger.d("Register EventBUs " + this);
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code used for the boot permissions request
        if (requestCode != 5470) {
            Logger.w("Invalid permission request! this should never happens.");
            return;
        }

        if (showDialog)
            return;

        // Only the first denied permission is logged to analytics, then the loop stops.
        for (int i = 0, len = permissions.length; i < len; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                showDialog = true;
                Permission.logAnalytics(this, permissions[i]);
                break;
            }
        }

        boolean isContactsActivity =  this instanceof ContactsActivity;
        boolean isHistoryActivity = this instanceof HistoryActivity;
        // Contacts and History screens skip the dialog, but showDialog stays true for them. Later
        // resumes of that instance therefore make no new request.
        if (showDialog && ! (isContactsActivity || isHistoryActivity)) {
            permissionDeniedDialog().show();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must choose. The
     * positive button opens this app's system settings page. The negative button finishes the
     * activity. Both clear showDialog, so the next resume checks again.
     */
    public AlertDialog permissionDeniedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        builder.setPositiveButton(getResources().getString(R.string.permission_critical_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialog = false;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.permission_critical_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialog = false;
                finish();
            }
        });
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_critical_text);
        return builder.create();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running on every resume also catches a return from the settings page after the user
        // granted permissions.
        verifyBootPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ErrorManager.dismiss();
    }

    private void verifyBootPermissions() {
        if (!Permission.checkBootPermission(this)) {
            if (showDialog)
                return;

            Permission.requestBootPermissions(this);
        }
    }

    /**
     * Finishing before opening login takes this screen off the back stack.
     */
    protected void forceToDisplayLogin() {

        if (this instanceof LoginActivity) {
            Logger.i("Received (and ignoring) a back to Login. Already on it!)");
            return;
        }
        finish();

        Logger.i( " Force DisplayLogin " + this.getClass());
        Ui.showLoginActivity(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ErrorManager.Message msg) {
        ErrorManager.displayError(this, msg);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AuthenticationException e) {
        Logger.d("RCV authentication exception");
        handleLogout(e);
    }

    /**
     * The session is logged out before navigating away. The popup is posted a second later through
     * the application context, because this activity is already finishing.
     */
    private void handleLogout(final AuthenticationException e) {
        Logger.in("HandleLogout " + e.getMessage());

        ((App) getApplication()).getAuthentication().logout();

        this.forceToDisplayLogin();

        // Display this message on the next activity !
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                String error;
                // 495: SSL certificate error
                if(e.getReasonCode() == 495)
                    error = getApplicationContext().getString(R.string.error_ssl_certificate_mismatch);
                else
                    error = e.getMessage();

                ErrorManager.showPopup(getApplicationContext(), R.string.toast_logged_out, error, ErrorManager.ErrorLevel.INFO);
            }
        }, 1000);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Authentication.State state) {

        // A sticky state event can be null here; it is logged and ignored.
        if (state == null) {
            Logger.i("RCV auuthentication state null.");
            return;
        }

        Logger.d("RCV authentication.state" + state.getState());

        // 11: logged off
        if (11 == state.getState()) {
            Logger.i("User logged off. display login ");
            this.forceToDisplayLogin();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the toolbar's home arrow as back, then still passes the item on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
