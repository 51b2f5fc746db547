/*
 * Builds a form for creating a chat room of one of three types, public, private or announcement,
 * whose options come from the Matrix entry of the current UserProfile. onCreate shows only the
 * type containers the profile allows, wires the type listeners and preselects the first visible
 * type. Each type setter then decides which encryption and history switches appear, their default
 * and whether the user may change them. onClickCreateRoom reads the name, topic and visible switch
 * values, starts the matching create call and shows a loading popup. onMessageEvent then either
 * re-enables the button on error or opens the new room's messages screen.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.CommunityRooms;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxAddRoomActivity extends BaseActivity {

    EditText roomName;
    EditText roomTopic;
    Button createRoomButton;
    SwitchCompat switchRoomHistory;
    SwitchCompat switchRoomEncrypted;

    /**
     * Both flags are read once in onCreate and gate the announcement type and its encryption
     * switch. Either one is enough.
     */
    boolean isSwitchBoardAllowed = false;
    boolean isChatRoomAdministrator = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_add_room);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_add_room_title);

        roomName = findViewById(R.id.room_name);
        roomName.requestFocus();

        roomTopic = findViewById(R.id.room_topic);
        createRoomButton = findViewById(R.id.create_room_button);
        // The button starts disabled, and the name watcher enables it once the name holds a
        // non-blank character.
        createRoomButton.setEnabled(false);

        switchRoomHistory = findViewById(R.id.switchRoomHistory);
        switchRoomEncrypted = findViewById(R.id.switchRoomEncrypted);

        UserProfile userProfile = UserProfile.getCurrent();

        UserProfile.Matrix _externalServicesMatrix = null;
        if (userProfile != null && userProfile.externalServices != null) {
            _externalServicesMatrix = userProfile.externalServices.Matrix;
        }

        // Each link in the chain is null-checked, so a missing profile or extension yields false
        // instead of throwing.
        isSwitchBoardAllowed = userProfile != null && userProfile.extension != null && userProfile.extension.isSwitchBoardAllowed;
        isChatRoomAdministrator = _externalServicesMatrix != null && _externalServicesMatrix.isChatRoomAdministrator;
        // The value is copied into a final local so the lambdas registered below can capture it.
        final UserProfile.Matrix externalServicesMatrix = _externalServicesMatrix;

        // Without Matrix data the form is hidden and a warning popup shown. Returning here
        // registers neither the type listeners nor the name watcher, so the create button stays
        // disabled.
        if (externalServicesMatrix == null) {
            findViewById(R.id.scroll_add_room).setVisibility(View.GONE);
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        } else {
            // Listen to display appropriate views for block Type choice :
            findViewById(R.id.container_add_room_public).setVisibility(externalServicesMatrix.isPublicUnEncryptedAllowed || externalServicesMatrix.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);
            findViewById(R.id.container_add_room_private).setVisibility(externalServicesMatrix.isPrivateUnEncryptedAllowed || externalServicesMatrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
            // An announcement container needs an allowed flavour plus switchboard or chat-room
            // admin rights. For example, isAnnoucementEncryptedAllowed true with both rights false
            // hides it.
            findViewById(R.id.container_add_room_announcement).setVisibility(externalServicesMatrix.isAnnoucementUnEncryptedAllowed || externalServicesMatrix.isAnnoucementEncryptedAllowed ? (isSwitchBoardAllowed || isChatRoomAdministrator ? View.VISIBLE : View.GONE) : View.GONE);

            // This must run after the visibility calls above, because the preselection it ends
            // with picks the first container that is already visible.
            setRoomsTypeListener(externalServicesMatrix);

            roomName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The (s.toString().trim().length() > 0) verify the String has more characters than a space
                    createRoomButton.setEnabled(s.toString().trim().length() > 0);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Tapping the explanation row opens a dialog with the encryption help text and a
            // single OK button that dismisses it.
            findViewById(R.id.container_encrypted_room_explanation).setOnClickListener(v -> {
                String descriptionTextHtml = v.getContext().getString(R.string.mtrx_add_room_encrypted_information_dialog_text);
                AlertDialog alertDialog = new AlertDialog.Builder(v.getContext())
                        .setMessage(descriptionTextHtml)
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                        .create();
                alertDialog.show();
            });
        }

        // Returning false leaves the touch unconsumed, so the view still scrolls while the
        // keyboard is dismissed and both fields lose focus.
        findViewById(R.id.scroll_add_room).setOnTouchListener((view, event) -> {
            Ui.hideSoftKeyboard(view);
            // Clean focus
            roomName.clearFocus();
            roomTopic.clearFocus();
            return false;
        });
    }

    public void onClickCreateRoom(View view) {
        Logger.in();
        if (view == null) {
            return;
        }

        String _roomName = roomName.getText().toString().trim();
        // The name is trimmed but the topic is not, so a topic of only spaces is kept as entered.
        String _topic = roomTopic.getText().toString();

        // If no topic entered, it will be the room name prefixed by "topic-"
        if (TextUtils.isEmpty(_topic)) {
            // For example, name "team" with an empty topic gives "topic-team".
            _topic = "topic-" + _roomName;
        }

        // A blank name is refused here with an info popup shown through the application context.
        if (TextUtils.isEmpty(_roomName)) {
            ErrorManager.showPopup(getApplicationContext(), R.string.mtrx_error_creation_room_name_invalid, "", ErrorManager.ErrorLevel.INFO);
            return;
        }
        FirebaseHandler.logAnalytics(this, "mtrx_create_room");
        // Stays disabled, with the loading popup shown, until NewRoomCreated arrives. Only an
        // error or a missing type re-enables it.
        createRoomButton.setEnabled(false);
        PopupLoadInProgress.show(this);

        // A hidden switch counts as off even if checked, so a type that hides encryption or
        // history never sends it as on.
        boolean isEncrypted = (switchRoomEncrypted.getVisibility() == View.VISIBLE) && switchRoomEncrypted.isChecked();
        boolean hasRoomHistory = (switchRoomHistory.getVisibility() == View.VISIBLE) && switchRoomHistory.isChecked();

        if (((RadioButton) findViewById(R.id.add_room_public)).isChecked()) { // Public room
            // Public and announcement rooms both go through CommunityRooms.create, with the
            // boolean marking announcement. The history choice is not passed for them.
            CommunityRooms.create(_roomName, _topic, false, isEncrypted);
        } else if (((RadioButton) findViewById(R.id.add_room_private)).isChecked()) { // Private group
            // Only private groups receive the history flag and a context.
            MtrxRooms.createRoom(this, _roomName, _topic, isEncrypted, hasRoomHistory);
        } else if (((RadioButton) findViewById(R.id.add_room_announcement)).isChecked()) { // Announcement channel
            CommunityRooms.create(_roomName, _topic, true, isEncrypted);
        } else {
            // With no type checked, the popup is closed and the button re-enabled so the user can
            // pick a type and retry.
            Logger.w("Channel type not selected. Unexpected error.");
            PopupLoadInProgress.hide();
            createRoomButton.setEnabled(true);
        }
    }

    // Called when a NewRoomCreated event is posted, on the UI thread
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated newRoomCreated) {
        Logger.d("RCV new Room created hasError ? " + newRoomCreated.hasError + " id " + newRoomCreated.roomId);
        PopupLoadInProgress.hide();
        // On error the button comes back for a retry. On success the new room id opens its
        // messages screen.
        if (newRoomCreated.hasError) {
            createRoomButton.setEnabled(true);
        } else {
            NavigateTo.roomMessagesActivity(this, newRoomCreated.roomId);
        }
    }

    // ----------------- Rooms types style ---------------------------------------------------------

    /**
     * Sets the listeners to be triggered by a click on the rooms type views :
     */
    private void setRoomsTypeListener(UserProfile.Matrix matrix) {
        // Both a radio button and its whole container select a type through the same listener, so
        // a tap anywhere on the row behaves alike.
        findViewById(R.id.add_room_public).setOnClickListener(view ->  listenerPublic(matrix));
        findViewById(R.id.add_room_private).setOnClickListener(view -> listenerPrivate(matrix));
        findViewById(R.id.add_room_announcement).setOnClickListener(view ->  listenerAnnouncement(matrix));
        findViewById(R.id.container_add_room_public).setOnClickListener(view ->  listenerPublic(matrix));
        findViewById(R.id.container_add_room_private).setOnClickListener(view ->  listenerPrivate(matrix));
        findViewById(R.id.container_add_room_announcement).setOnClickListener(view ->  listenerAnnouncement(matrix));

        selectFirstVisibleRadioButton(matrix);
    }

    private void selectFirstVisibleRadioButton(UserProfile.Matrix matrix){
        // The order is public, private, then announcement. If none is visible, nothing is checked
        // and a create tap reaches the no-type branch.
        if (findViewById(R.id.container_add_room_public).getVisibility() == View.VISIBLE){
            listenerPublic(matrix);
        } else if (findViewById(R.id.container_add_room_private).getVisibility() == View.VISIBLE){
            listenerPrivate(matrix);
        } else if (findViewById(R.id.container_add_room_announcement).getVisibility() == View.VISIBLE){
            listenerAnnouncement(matrix);
        }
    }

    private void listenerPublic (UserProfile.Matrix externalServicesMatrix) {
        radioButtonListener(findViewById(R.id.add_room_public));
        setPublic(externalServicesMatrix);
    }

    private void listenerPrivate (UserProfile.Matrix externalServicesMatrix) {
        radioButtonListener(findViewById(R.id.add_room_private));
        setPrivate(externalServicesMatrix);
    }

    private void listenerAnnouncement(UserProfile.Matrix externalServicesMatrix) {
        radioButtonListener(findViewById(R.id.add_room_announcement));
        setAnnouncement(externalServicesMatrix);
    }

    /**
     * All three buttons are cleared and the chosen one checked, so exactly one type ends up
     * selected.
     */
    private void radioButtonListener(View view) {
        uncheckAllChannelsType();
        ((RadioButton) view).setChecked(true);
    }

    private void uncheckAllChannelsType () {
        ((RadioButton) findViewById(R.id.add_room_public)).setChecked(false);
        ((RadioButton) findViewById(R.id.add_room_private)).setChecked(false);
        ((RadioButton) findViewById(R.id.add_room_announcement)).setChecked(false);
    }

    private void setPublic(UserProfile.Matrix externalServicesMatrix) {
        // History is only allowed for private -> hide it
        switchRoomEncrypted.setOnCheckedChangeListener(null);
        switchRoomHistory.setVisibility(View.GONE);

        // Enable / disable encryption :
        switchRoomEncrypted.setVisibility(externalServicesMatrix.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);
        // The help text and its clickable container follow the same rule as the encryption switch.
        findViewById(R.id.encrypted_room_explanation).setVisibility(externalServicesMatrix.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(externalServicesMatrix.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);

        // Encryption defaults to on whenever allowed, and the switch can only be changed when both
        // flavours are allowed. For example, encrypted allowed but unencrypted not gives a
        // checked, locked switch.
        switchRoomEncrypted.setChecked(externalServicesMatrix.isPublicEncryptedAllowed);
        switchRoomEncrypted.setEnabled(externalServicesMatrix.isPublicUnEncryptedAllowed && externalServicesMatrix.isPublicEncryptedAllowed);
    }

    private void setPrivate(UserProfile.Matrix externalServicesMatrix) {
        // Enable / disable encryption :
        final CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isEncrypted) -> switchRoomHistory.setVisibility(externalServicesMatrix.isPrivateUnEncryptedAllowed && !switchRoomEncrypted.isChecked() ? View.VISIBLE : View.GONE);

        switchRoomEncrypted.setOnCheckedChangeListener(null);
        // The listener is registered before setChecked below, so any state change there reapplies
        // the history rule: history shows only when unencrypted private rooms are allowed and the
        // switch is off.
        switchRoomEncrypted.setOnCheckedChangeListener(checkedChangeListener);

        // The initial history visibility depends only on encryption being disallowed. For example,
        // private encryption not allowed shows history at once.
        switchRoomHistory.setVisibility(!externalServicesMatrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
        switchRoomEncrypted.setVisibility(externalServicesMatrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.encrypted_room_explanation).setVisibility(externalServicesMatrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(externalServicesMatrix.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);

        switchRoomEncrypted.setChecked(externalServicesMatrix.isPrivateEncryptedAllowed);
        // The lock rule is the same as for public rooms, using the private flags.
        switchRoomEncrypted.setEnabled(externalServicesMatrix.isPrivateUnEncryptedAllowed && externalServicesMatrix.isPrivateEncryptedAllowed);
    }

    private void setAnnouncement(UserProfile.Matrix externalServicesMatrix) {
        // History is only allowed for private -> hide it
        switchRoomEncrypted.setOnCheckedChangeListener(null);
        switchRoomHistory.setVisibility(View.GONE);

        // Announcement encryption also needs switchboard or admin rights, the same condition that
        // shows the announcement container.
        switchRoomEncrypted.setVisibility(externalServicesMatrix.isAnnoucementEncryptedAllowed && (isSwitchBoardAllowed || isChatRoomAdministrator) ? View.VISIBLE : View.GONE);
        findViewById(R.id.encrypted_room_explanation).setVisibility(externalServicesMatrix.isAnnoucementEncryptedAllowed && (isSwitchBoardAllowed || isChatRoomAdministrator) ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(externalServicesMatrix.isAnnoucementEncryptedAllowed && (isSwitchBoardAllowed || isChatRoomAdministrator) ? View.VISIBLE : View.GONE);

        switchRoomEncrypted.setChecked(externalServicesMatrix.isAnnoucementEncryptedAllowed && (isSwitchBoardAllowed || isChatRoomAdministrator));
        // The switch is changeable only when both flavours are allowed and the user has one of the
        // two rights.
        switchRoomEncrypted.setEnabled(externalServicesMatrix.isAnnoucementUnEncryptedAllowed && externalServicesMatrix.isAnnoucementEncryptedAllowed && (isSwitchBoardAllowed || isChatRoomAdministrator));
    }
    // ---------------------------------------------------------------------------------------------
}
