/*
 * Entry screen for Coligo meetings, where the user can start their own room, join one by link
 * through a dialog fragment, or share an invitation. Room URLs come from the current UserProfile.
 * Starting and joining open the URL with an ACTION_VIEW intent, and a failure shows a warning
 * popup. onStart always returns the screen to its button layout.
 */
package com.galvevik.vera.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.fragments.ColigoJoinRoomFragment;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

public class ColigoLauncherActivity extends BaseActivity {

    /**
     * The same tag is used to add the join dialog and later to find it for dismissal.
     */
    private static final String FRAGMENT_DIALOG_JOIN = "fragment_dialog_join";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coligo);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.coligo_activity_title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every return to the screen hides any inline error and shows the buttons again.
        showButtons();
    }

    /**
     * A popup keeps the buttons visible; the inline form replaces the buttons with the error panel
     * until showButtons() runs.
     */
    private void showMessage(String message, boolean isPopup) {
        if (isPopup) {
            ErrorManager.showPopup(this, message, "", ErrorManager.ErrorLevel.WARNING);
        } else {
            findViewById(R.id.layout_buttons).setVisibility(View.GONE);
            findViewById(R.id.layout_error).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.error_message)).setText(message);
        }
    }

    private void showButtons() {
        findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_error).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.error_message)).setText("");
    }

    public void onColigoStartMyMeetingClicked(View v) {

        // Starting a meeting uses the private room URL, while invitations share the public one.
        String coligoUrlPrivate = getMyRoomURL(true);
        if (coligoUrlPrivate == null) {
            Logger.w("No Coligo URL!");
            return;
        }

        showChooserApp(Uri.parse(coligoUrlPrivate));
    }

    public void onColigoJoinMeetingClicked(View v) {
        Logger.in();
        // No fragment transaction is attempted on an activity that is finishing or already
        // destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        final ColigoJoinRoomFragment dialog = new ColigoJoinRoomFragment();
        dialog.setCancelable(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (ft != null) {
            ft.add(dialog, FRAGMENT_DIALOG_JOIN);
            // commitAllowingStateLoss avoids an exception if the activity state has already been
            // saved.
            ft.commitAllowingStateLoss();
        }
    }

    public void onColigoInviteMeetingClicked(View v) {

        String coligoUrl = getMyRoomURL(false);
        if (coligoUrl == null) {
            Logger.w("NO Coligo URL. Unexpected!!!");
            return;
        }

        // The public room URL fills the placeholder in the invitation text, and the share chooser
        // is given an empty title.
        String emailBodyTemplate = String.format(getResources().getString(R.string.coligo_invitation_text), coligoUrl);
        String emailSubject = getResources().getString(R.string.coligo_invitation_subject);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailBodyTemplate);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, ""));
    }

    /**
     * Closes the join dialog through the tag lookup, which does nothing if no dialog is shown.
     */
    public void closeJoinDialog(View view) {
        dismissJoinFragment();
    }

    /**
     * The dialog is dismissed before the link is checked. For example, text with no scheme fails
     * URLUtil.isValidUrl and only a warning popup appears.
     */
    public void onDialogJoinMeeting(String ref) {
        dismissJoinFragment();
        
        if (URLUtil.isValidUrl(ref)) {
            showChooserApp(Uri.parse(ref));
        } else {
            ErrorManager.showPopup(this, R.string.coligo_activity_error_join_meeting, "", ErrorManager.ErrorLevel.WARNING);
        }
    }

    //////////////////////////
    // Private
    //////////////////////////

    private String getMyRoomURL(boolean isPrivate) {

        // Returns null when there is no profile or Coligo is not supported; both callers then log
        // and stop.
        UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected!");
            return null;
        }
        if (!userProfile.isColigoSupported) {
            Logger.w("Coligo not supported ?? ");
            return null;
        }

        String coligoUri;
        if (isPrivate) {
            coligoUri = userProfile.externalServices.Coligo.PersonalColigoRoom.coligoUrlPrivate;
        } else {
            coligoUri = userProfile.externalServices.Coligo.PersonalColigoRoom.coligoUrl;
        }
        return coligoUri;
    }

    private void dismissJoinFragment() {
        // findFragmentByTag returns null when no join dialog is attached, and then nothing is
        // dismissed.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG_JOIN);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
    }

    private void showChooserApp(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        // If no installed app can handle the URI, the user sees the same warning popup used for an
        // invalid join link.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("No app can open the Coligo URL");
            ErrorManager.showPopup(this, R.string.coligo_activity_error_join_meeting, "", ErrorManager.ErrorLevel.WARNING);
        }
    }
}
