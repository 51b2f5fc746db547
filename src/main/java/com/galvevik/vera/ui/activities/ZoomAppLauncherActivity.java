/*
 * Lets the signed-in user start their personal Zoom room, join a meeting by number, or send an
 * invitation, each through an Android intent handled by another app. Each flow reads Zoom
 * credentials afresh from the current UserProfile through getCredentials. Joining opens a
 * non-cancelable dialog fragment; onDialogJoinMeeting takes the entered number, removes its
 * spaces, dismisses the dialog, and lets the active network decide between opening a video link
 * and dialing in by audio. Errors either replace the buttons with an inline message or show a
 * warning popup, and onStart restores the buttons.
 */
package com.galvevik.vera.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.OpenNumber;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.fragments.ZoomJoinRoomFragment;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

/*
 * Activity to start external Zoom application.
 */
public class ZoomAppLauncherActivity extends BaseActivity {

    /**
     * Results of checkNetwork that onDialogJoinMeeting switches on: no usable network, audio
     * dial-in only, or a video link.
     */
    private static final int NOTHING = 0;
    private static final int BY_AUDIO = 1;
    private static final int BY_VIDEO = 2;

    /**
     * Tag under which the join dialog is added, so dismissJoinFragment can find it again without
     * holding a reference.
     */
    private static final String FRAGMENT_DIALOG_JOIN = "fragment_dialog_join";

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_zoom);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.zoom_activity_title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        showButtons();
    }

    /**
     * With showPopup false the buttons are hidden and the message is shown inline until
     * showButtons runs again; with true only a warning popup appears and the buttons stay visible.
     */
    private void showMessage(String textMessage, boolean showPopup) {
        if (showPopup) {
            ErrorManager.showPopup(this, textMessage, "", ErrorManager.ErrorLevel.WARNING);
        } else {
            findViewById(R.id.layout_buttons).setVisibility(View.GONE);
            findViewById(R.id.layout_error).setVisibility(View.VISIBLE);
            TextView message = (TextView) findViewById(R.id.error_message);
            message.setText(textMessage);
        }
    }

    /**
     * Called from onStart, so an inline error does not survive leaving the screen and coming back.
     */
    private void showButtons() {
        findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_error).setVisibility(View.GONE);
        TextView message = (TextView) findViewById(R.id.error_message);
        message.setText("");
    }

    /**
     * Missing Zoom credentials give the inline not-authorized message. A missing or empty personal
     * room URL gives only a popup.
     */
    public void onZoomStartMyMeetingClicked(View view) {
        UserProfile.ZoomService credentials = getCredentials();
        if (credentials == null) {
            Logger.w("Missing room identifiers needed to start a meeting.");
            showMessage(getResources().getString(R.string.zoom_error_not_authorized), false);
            return;
        }
        String personalRoom = getPersonalRoom();
        if (TextUtils.isEmpty(personalRoom)) {
            showMessage(getResources().getString(R.string.zoom_error_no_presonnalRoom), true);
            return;
        }
        showChooserApp(Uri.parse(personalRoom));
    }

    public void onZoomJoinMeetingClicked(View view) {
        Logger.in();
        // No fragment transaction is started once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        ZoomJoinRoomFragment fragment = new ZoomJoinRoomFragment();
        // Not cancelable, so the dialog closes only through closeJoinDialog or
        // onDialogJoinMeeting, both of which call dismissJoinFragment.
        fragment.setCancelable(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (ft != null) {
            ft.add(fragment, FRAGMENT_DIALOG_JOIN);
            // Allowing state loss lets the dialog be added even after the activity state has been
            // saved; the addition is then not part of that saved state.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Unlike starting a meeting, this uses PersonalRoom's own room name and zoomUrl and does not
     * search the rooms list.
     */
    public void onZoomInviteMeetingClicked(View view) {
        UserProfile.ZoomService credentials = getCredentials();
        if (credentials == null) {
            Logger.w("Missing room identifiers needed to start a meeting.");
            showMessage(getResources().getString(R.string.zoom_error_not_authorized), false);
            return;
        }
        if (credentials.PersonalRoom == null
            || credentials.PersonalRoom.room == null
            || credentials.PersonalRoom.zoomUrl == null
        ) {
            Logger.w("Missing room identifiers needed to start a meeting.");
            showMessage(getResources().getString(R.string.zoom_error_no_presonnalRoom), true);
            return;
        }
        // The invitation string resource takes the room as its first format argument and the URL
        // as its second.
        String textMessage = String.format(getResources().getString(R.string.zoom_invitation_text),
            credentials.PersonalRoom.room,
            credentials.PersonalRoom.zoomUrl
        );
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
        sendIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            getResources().getString(R.string.zoom_invitation_subject)
        );
        sendIntent.setType("text/plain");
        // The chooser lets the user pick which app sends the invitation text.
        startActivity(Intent.createChooser(sendIntent, ""));
    }

    public void closeJoinDialog(View view) {
        this.dismissJoinFragment();
    }

    public void onDialogJoinMeeting(String meetingNumber) {
        String toJoin = purgeMeetingNumber(meetingNumber);
        // The dialog is dismissed before validation, so an empty number closes it and shows a
        // generic popup; for example " 123 456 " reaches the network check as "123456".
        this.dismissJoinFragment();

        if (TextUtils.isEmpty(toJoin)) {
            showMessage(getResources().getString(R.string.zoom_error_generic), true);
            return;
        }

        // Wi-Fi and LTE lead to the video link; other mobile data leads to audio dial-in.
        int networkAvailableBy = checkNetwork();
        switch (networkAvailableBy) {
            case NOTHING:
                showMessage(getResources().getString(R.string.zoom_error_no_network), true);
                break;

            case BY_AUDIO:
                this.joinMeetingByAudio(toJoin);
                break;

            case BY_VIDEO:
                this.joinMeetingByVideo(toJoin);
                break;

            // checkNetwork returns only the three constants, so this branch only logs.
            default:
                Logger.w("Unexpected zoom start network condition. "
                    + networkAvailableBy
                    + "This should never happens."
                );
                break;
        }
    }

    /**
     * The empty check repeats the caller's, which already rejects empty input.
     */
    private void joinMeetingByVideo(String meetingNumber) {
        if (TextUtils.isEmpty(meetingNumber)) {
            showMessage(getResources().getString(R.string.zoom_error_join_invalidNumber), true);
            return;
        }
        Uri zoomUri;
        if (meetingNumber.startsWith("http")) {
            zoomUri = Uri.parse(meetingNumber);
        } else {
            zoomUri = Uri.parse("https://zoom.us/j/" + meetingNumber);
        }
        Logger.d("uri parsed " + zoomUri.toString());
        this.showChooserApp(zoomUri);
    }

    /**
     * Audio joining needs the account's dial-in number, which OpenNumber.fetchZoomDialInService
     * receives along with the meeting number. Without credentials the inline not-authorized
     * message is shown; with credentials but no dial-in number, only a generic popup.
     */
    private void joinMeetingByAudio(String meetingNumber) {
        UserProfile.ZoomService credentials = getCredentials();
        if (credentials == null) {
            Logger.w("Missing room identifiers needed to start a meeting.");
            showMessage(getResources().getString(R.string.zoom_error_not_authorized), false);
            return;
        }

        if (credentials.dialInNumber != null) {
            OpenNumber.fetchZoomDialInService(this, credentials.dialInNumber, meetingNumber);
            return;
        }

        Logger.w("WT? Zoom dial In number not found");
        showMessage(getResources().getString(R.string.zoom_error_generic), true);
    }

    /**
     * Does nothing when no fragment has the tag.
     */
    private void dismissJoinFragment() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG_JOIN);
        if (frag != null) {
            ((DialogFragment) frag).dismiss();
        }
    }

    /**
     * Returns null when there is no current profile, no externalServices or no Zoom entry, and
     * callers treat null as not authorized.
     */
    private UserProfile.ZoomService getCredentials() {
        UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null) {
            Logger.w("UserProfile is null this is unexpected.");
            return null;
        }

        return (userProfile.externalServices != null)
            ? userProfile.externalServices.Zoom
            : null;
    }

    /**
     * Takes the name in PersonalRoom.room and returns the zoomUrlPrivate of the first non-null
     * entry in rooms with the same room value. Returns null when credentials, rooms, PersonalRoom
     * or its room is missing, or when no entry matches.
     */
    private String getPersonalRoom() {
        UserProfile.ZoomService credentials = getCredentials();
        if (credentials == null || credentials.rooms == null) {
            Logger.d("No personnal room!");
            return null;
        }

        String personalRoomDefined = (credentials.PersonalRoom == null)
            ? null
            : credentials.PersonalRoom.room;

        if (personalRoomDefined == null) {
            return null;
        }
        String personnalRoomUrl = null;
        for (UserProfile.ZoomService.Room room: credentials.rooms) {
            if (room != null && room.room.equals(personalRoomDefined)) {
                personnalRoomUrl = room.zoomUrlPrivate;
                break;
            }
        }
        return personnalRoomUrl;
    }

    /**
     * A plain ACTION_VIEW intent, so the system picks the app that handles the link.
     */
    private void showChooserApp(Uri zoomUri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(zoomUri);
        startActivity(intent);
    }

    /**
     * A missing ConnectivityManager, no active network, a network type other than Wi-Fi or mobile,
     * or mobile without a TelephonyManager all yield NOTHING.
     */
    private int checkNetwork() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NOTHING;
        }
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network == null) {
            Logger.i("No active network.");
            return NOTHING;
        }

        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            Logger.i("Network type is WIFI.");
            return BY_VIDEO;
        }
        if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // Mobile data counts as video-capable only when data is connected and the network
                // type is LTE; any other mobile state gives audio.
                boolean networkIs4G =  telephonyManager.getDataState()
                    == TelephonyManager.DATA_CONNECTED
                    && telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
                return (networkIs4G) ? BY_VIDEO : BY_AUDIO;
            }
        }
        return NOTHING;
    }

    /**
     * Removes every space and keeps all other characters, so "123-456 789" becomes "123-456789"
     * and null becomes "".
     */
    private String purgeMeetingNumber(String number) {
        if (number == null) {
            return "";
        }
        return number.replaceAll(" ", "");
    }
}
