/*
 * Shows the Matrix rooms list once MtrxControl reports READY, and a status text with a loader for
 * every other state, driven by sticky EventBus state events. It also reacts to Log events by
 * refetching invitations, to room selections by opening that room, and to FabAction events posted
 * by other components. A floating action button toggles an animated menu of three actions (direct
 * chat, new room, public room search), and isFabActionsOpen records whether that menu is open.
 * Each navigation handler first closes the menu without animation, so the menu is already closed
 * if this screen is shown again. createRoomAllowed is decided once in onCreate from the current
 * profile and removes the new-room action from the menu.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Matrix chat main screen: rooms list and room actions menu
 */
public class MtrxMainActivity extends BaseActivity {

    /**
     * True from showAnimatedFabMenu until either close method runs; it decides whether a FAB tap
     * opens or closes the menu, and closeFabMenu does nothing while it is false.
     */
    boolean isFabActionsOpen = false;
    /**
     * Cleared in onCreate when the current profile has no Matrix external service, and read by
     * showAnimatedFabMenu to skip the new-room button and move the public room button into its
     * slot.
     */
    boolean createRoomAllowed = true;
    /**
     * Counts WAIT_MANUAL_PASSPHRASE_VERIFICATION events handled since the last reset; onCreate and
     * the IDLE, READY and ERROR states set it back to 0.
     */
    private int retry = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retry = 0;
        setContentView(R.layout.activity_mtrx_main);
        Ui.setupToolBar(this, R.id.toolbar_subpage_mtrx);
        Ui.setupToolBarBackArrowVisible(this, false);
        Ui.setToolbarTitle(this, R.string.mtrx_main_activity_title);
        FirebaseHandler.logAnalytics(this, "mtrx_chat_history_view");

        // Starts with the list hidden and the status visible; the sticky state event may replace
        // this right away.
        showRoomsList(false);

        // FAB to open the room actions menu
        findViewById(R.id.button_actions).setOnClickListener(v -> {
            if (!isFabActionsOpen) {
                // Rotating to 405 degrees makes the button spin a full turn and rest at 45
                // degrees; closing rotates it back to 0.
                v.animate().setDuration(300).rotation(45f + 360f);
                showAnimatedFabMenu();
            } else {
                v.animate().setDuration(300).rotation(0f);
                closeAnimatedFabMenu();
            }
        });

        // Tapping the dimmed overlay closes the menu the same way a second FAB tap does, including
        // resetting the FAB rotation.
        findViewById(R.id.shadow).setOnClickListener(v -> {
            findViewById(R.id.button_actions).animate().setDuration(300).rotation(0f);
            closeAnimatedFabMenu();
        });

        // hide create room actions if not allowed
        UserProfile currentProfile = UserProfile.getCurrent();
        // A null profile, null externalServices or null Matrix entry all count as "not allowed",
        // so the new-room button and its label are removed.
        if ((currentProfile != null && currentProfile.externalServices != null
                ? currentProfile.externalServices.Matrix : null) == null) {
            createRoomAllowed = false;
            findViewById(R.id.button_new_room).setVisibility(View.GONE);
            findViewById(R.id.label_button_new_room).setVisibility(View.GONE);
        }
    }

    /**
     * MatrixControl State change handler
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxState event) {
        Logger.d("RCV mtrxState " + event.state.name());
        // Because the subscription is sticky, the last posted state is also delivered when the
        // subscriber registers, so the screen matches the current state on opening.
        switch (event.state) {
            case IDLE:
                retry = 0;
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                showRoomsList(false);
                break;
            case READY:
                retry = 0;
                showRoomsList(true);
                // Asks Android to recreate the options menu now that the rooms are ready.
                invalidateOptionsMenu();
                break;
            case WAIT_MANUAL_PASSPHRASE_SETUP:
                showRoomsList(false);
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_wait_setup_passphrase);
                break;
            case LOADING_CRYPTO_KEYS:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                showRoomsList(false);
                break;
            case WAIT_MANUAL_PASSPHRASE_VERIFICATION:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                showRoomsList(false);
                // The flag is false for the first three prompts (retry 0, 1, 2) and true from the
                // fourth on; the raw count is also passed along.
                MtrxKeys.startWithPassPhrase(this, retry > 2, retry);
                retry++;
                break;
            case ERROR:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_error_system_login_forddiden);
                showRoomsList(false);
                retry = 0;
                break;
            // Any other state leaves the screen as it is.
            default:
                // let's wait
                break;
        }
    }

    /**
     * true shows the rooms fragment and the FAB and hides the status text and loader; false does
     * the reverse. Hiding the FAB does not close an open menu or change isFabActionsOpen.
     */
    private void showRoomsList(boolean isVisible) {
        findViewById(R.id.mtrx_state).setVisibility(isVisible ? View.GONE : View.VISIBLE);
        findViewById(R.id.mtrx_state_loader).setVisibility(isVisible ? View.GONE : View.VISIBLE);
        findViewById(R.id.mtrxRoomsFragment).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_actions).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * New Log message handler
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log event) {
        // Every Log event triggers a new invitations fetch, whatever the log content.
        Logger.d("RCV new Log message");
        // update invitations list
        MtrxRooms.fetchInvitations();
    }

    /**
     * add new Room button handler
     */
    public void showAddRoomActivity(View view) {
        // Closing first leaves the menu closed when the user comes back to this screen.
        closeFabMenu();
        NavigateTo.addRoomActivity(this);
    }

    /**
     * search public rooms button handler
     */
    public void showSearchPublicRooms(View view) {
        closeFabMenu();
        NavigateTo.mtrxSearchPublicRoomActivity(this);
    }

    /**
     * Create the direct message button handler
     */
    public void showCreateDirectChat(View view) {
        closeFabMenu();
        Bundle extras = new Bundle();
        // The DIRECT_CHAT extra tells the room members screen to start a direct chat.
        extras.putBoolean("DIRECT_CHAT", true);
        NavigateTo.mtrxRoomMembersActivity(this, extras);
    }

    /**
     * RoomSelected event handler
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.RoomSelected event) {
        Logger.d("RCV RoomSelected");
        closeFabMenu();
        NavigateTo.roomMessagesActivity(getApplicationContext(), event.roomId);
        FirebaseHandler.logAnalytics(getApplicationContext(),"mtrx_enter_room");
    }

    /**
     * Handle fab actions event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FabAction event) {
        // Action values other than the three constants are ignored.
        switch (event.action){
            case FabAction.ACTION_SHOW:
                showFabMenu();
                break;
            case FabAction.ACTION_CLOSE:
                closeFabMenu();
                break;
            case FabAction.ACTION_HIDE:
                hideFabMenu();
                break;
        }
    }

    /**
     * Buttons and labels fade in and slide up by amounts taken from dimension resources (negated,
     * so they move upward), with staggered durations of 300, 350 and 400 ms so they appear one
     * after another.
     */
    private void showAnimatedFabMenu() {
        isFabActionsOpen = true;
        findViewById(R.id.shadow).setVisibility(View.VISIBLE);
        findViewById(R.id.button_direct_chat).animate().alpha(1).setDuration(300).translationY(-getResources().getDimension(R.dimen.pos_external_direct_chat));
        findViewById(R.id.label_button_direct_chat).animate().alpha(1).setDuration(300).translationY(-getResources().getDimension(R.dimen.pos_external_direct_chat));
        findViewById(R.id.label_button_direct_chat).setVisibility(View.VISIBLE);
        if (createRoomAllowed) {
            findViewById(R.id.button_new_room).animate().alpha(1).setDuration(350).translationY(-getResources().getDimension(R.dimen.pos_direct_chat));
            findViewById(R.id.label_button_new_room).animate().alpha(1).setDuration(350).translationY(-getResources().getDimension(R.dimen.pos_direct_chat));
            findViewById(R.id.label_button_new_room).setVisibility(View.VISIBLE);
        }
        // Without the new-room button, the public room button takes the pos_direct_chat offset
        // that the new-room button would otherwise use, so no gap is left.
        findViewById(R.id.button_public_room).animate().alpha(1).setDuration(400).translationY(-getResources().getDimension(createRoomAllowed?R.dimen.pos_new_room:R.dimen.pos_direct_chat));
        findViewById(R.id.label_button_public_room).animate().alpha(1).setDuration(400).translationY(-getResources().getDimension(createRoomAllowed?R.dimen.pos_new_room:R.dimen.pos_direct_chat));
        findViewById(R.id.label_button_public_room).setVisibility(View.VISIBLE);
    }

    /**
     * No duration is set, so ViewPropertyAnimator's default applies; the labels are set GONE at
     * once rather than after the fade. The FAB rotation is reset by the callers, not here.
     */
    private void closeAnimatedFabMenu() {
        isFabActionsOpen = false;
        findViewById(R.id.shadow).setVisibility(View.GONE);
        findViewById(R.id.button_direct_chat).animate().alpha(0).translationY(0);
        findViewById(R.id.button_new_room).animate().alpha(0).translationY(0);
        findViewById(R.id.button_public_room).animate().alpha(0).translationY(0);
        findViewById(R.id.label_button_direct_chat).animate().alpha(0).translationY(0);
        findViewById(R.id.label_button_new_room).animate().alpha(0).translationY(0);
        findViewById(R.id.label_button_public_room).animate().alpha(0).translationY(0);
        findViewById(R.id.label_button_direct_chat).setVisibility(View.GONE);
        findViewById(R.id.label_button_new_room).setVisibility(View.GONE);
        findViewById(R.id.label_button_public_room).setVisibility(View.GONE);
    }

    /**
     * close fab menu without animation
     */
    private void closeFabMenu() {
        // Only acts when the menu is open; unlike the animated close it also resets the FAB
        // rotation itself.
        if (isFabActionsOpen) {
            isFabActionsOpen = false;
            findViewById(R.id.shadow).setVisibility(View.GONE);
            // A duration of 0 makes every reset take effect immediately, before the next screen
            // appears.
            findViewById(R.id.button_actions).animate().setDuration(0).rotation(0f);
            findViewById(R.id.button_direct_chat).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.button_new_room).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.button_public_room).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.label_button_direct_chat).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.label_button_new_room).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.label_button_public_room).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.label_button_direct_chat).setVisibility(View.GONE);
            findViewById(R.id.label_button_new_room).setVisibility(View.GONE);
            findViewById(R.id.label_button_public_room).setVisibility(View.GONE);
        }
    }

    /**
     * Hides only the main FAB; an open menu stays open and isFabActionsOpen is unchanged.
     */
    private void hideFabMenu() {
        findViewById(R.id.button_actions).setVisibility(View.GONE);
    }

    private void showFabMenu() {
        findViewById(R.id.button_actions).setVisibility(View.VISIBLE);
    }

    /**
     * EventBus message that lets other components show, hide or close the FAB menu; action should
     * be one of the three constants.
     */
    public static class FabAction {
        public static final int ACTION_CLOSE = 0;
        public static final int ACTION_SHOW = 1;
        public static final int ACTION_HIDE = 2;
        private int action;

        public FabAction(int action) {
            this.action = action;
        }
    }
}
