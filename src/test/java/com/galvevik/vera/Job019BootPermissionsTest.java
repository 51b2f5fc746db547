/*
 * Opens the launcher screen and checks the permission request it makes: one request code with
 * phone state, call and microphone, in that order. The permissions are then granted and refused on
 * the shadow application, and the same answer is fed to the activity by hand. A dialog with the
 * critical-permission text is expected. Its positive button must open the platform's app details
 * page for this package and close the dialog. A fresh host is started before each test and stopped
 * after it.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.ui.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 19: the first screen asks for the phone, call and microphone permissions; refusing one
 * shows the dialog that leads to the app's settings page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job019BootPermissionsTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aRefusalShowsTheDialogToTheAppSettings() {
        LoginActivity login = AppHost.openLauncher();
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        // The request code is compared as a fixed value. The same code is passed back to the
        // callback below, since a permission result carries the code of the request it answers.
        assertEquals(5470, asked.requestCode);
        String[] boot = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO};
        // Compared as lists, so the order of the three permissions counts as well as their
        // presence.
        assertEquals(java.util.Arrays.asList(boot), java.util.Arrays.asList(asked.requestedPermissions));

        // The user allows the phone permissions and refuses the microphone.
        shadowOf(login.getApplication()).grantPermissions(boot[0], boot[1]);
        // The shadow state and the result array below agree, so both the platform's permission
        // check and the callback report the microphone as refused.
        shadowOf(login.getApplication()).denyPermissions(boot[2]);
        // The callback is invoked by hand with the same code, permissions and results: granted,
        // granted, denied.
        login.onRequestPermissionsResult(5470, boot, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Idles the host before the latest dialog is read, so a dialog posted rather than shown at
        // once is still found.
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read through android.R.id.message, the standard id of an AlertDialog's
        // message text.
        assertEquals(login.getString(R.string.permission_critical_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent settings = AppHost.nextScreen(login);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent's data must be the package: scheme followed by this app's package name.
        assertEquals("package:" + login.getPackageName(), settings.getData().toString());
        // Clicking the positive button must also dismiss the dialog.
        assertFalse(dialog.isShowing());
    }
}
