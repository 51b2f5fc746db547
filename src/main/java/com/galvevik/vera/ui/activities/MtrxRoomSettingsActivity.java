/*
 * Shows and edits one room's settings, found by the id passed in the launch extras. onCreate
 * resolves the room through MtrxRooms and then runs the setup steps, which fill views from the
 * room and wire listeners that write favorites and per-room notification choices straight back.
 * The screen stays in step with two EventBus events: a member list requested on every resume and
 * updated copies of the room. Leave and delete each go through a confirmation dialog, refetch the
 * room list and finish with RESULT_OK.
 */
package com.galvevik.vera.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.core.models.mtrx.MtrxSettings;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxRoomSettingsActivity extends BaseActivity {

    /**
     * Extras key. It is read to find the room and also passed on to the edit and members screens,
     * so all three must agree on it.
     */
    private final static String ROOM_ID = "ROOM_ID";
    /**
     * Stays null when the id is missing or unknown. It is replaced whenever an updated MtrxRoom
     * event arrives.
     */
    private MtrxRoom room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_room_settings);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_room_messages_settings_title);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String roomId = extras.getString(ROOM_ID);
            if (roomId != null) {
                room = MtrxRooms.getRoom(roomId);
            }
        }

        // With no room, onCreate returns after the toolbar is set, so none of the setup steps run.
        // onResume also checks for null.
        if (room == null) {
            Logger.w("Unexpected error, room is null");
            return;
        }
        // Every setup step reads the room field, so they may only run after the null check above.
        setupRoomNameAndDescription();
        setupRoomType();
        setupButtonMembers();
        setupFavorites();
        setupNotifications();
        setupRole();
        setupEncryption();
        setupButtonsLeaveAndDelete();
    }

    private void setupRoomNameAndDescription() {
        ((TextView) findViewById(R.id.room_name)).setText(room.name);
        ((TextView) findViewById(R.id.room_topic)).setText(room.topic);
        // The description label and the topic text are hidden together when the topic is null or
        // empty.
        findViewById(R.id.label_room_description).setVisibility(TextUtils.isEmpty(room.topic) ? View.GONE : View.VISIBLE);
        findViewById(R.id.room_topic).setVisibility(TextUtils.isEmpty(room.topic) ? View.GONE : View.VISIBLE);
        // The edit button shows only for a power user in a room that is not a direct chat, and a
        // click listener is attached only in that case.
        findViewById(R.id.button_edit_room).setVisibility((room.isMyselfHasPowerUser && !room.isDirectChat) ? View.VISIBLE : View.GONE);
        if (room.isMyselfHasPowerUser && !room.isDirectChat) {
            findViewById(R.id.button_edit_room).setOnClickListener(v -> {
                Bundle extras = new Bundle();
                extras.putString(ROOM_ID, room.roomId);
                NavigateTo.mtrxRoomEditActivity(getApplicationContext(), extras);
            });
        }
    }

    private void setupRoomType() {
        int roomIcon;
        int roomLabel;
        int roomExplanation;

        // The first flag that is set wins, in this order: public, announcement, public group,
        // direct chat. A room that is both public and a direct chat gets the public icon and text,
        // and a room with none of the flags counts as private.
        if (room.isPublic) {
            roomIcon = R.drawable.ic_public_room;
            roomLabel = R.string.mtrx_settings_room_public;
            roomExplanation = R.string.mtrx_settings_room_public_explanation;
        } else {
            if (room.isAnnouncement) {
                roomIcon = R.drawable.ic_announcements_room;
                roomLabel = R.string.mtrx_settings_room_announcement;
                roomExplanation = R.string.mtrx_settings_room_announcement_explanation;
            } else {
                if (room.isPublicGroup) {
                    roomIcon = R.drawable.ic_group_room;
                    roomLabel = R.string.mtrx_settings_room_acd_group;
                    roomExplanation = R.string.mtrx_settings_room_acd_group_explanation;
                } else {
                    if (room.isDirectChat) {
                        roomIcon = R.drawable.ic_settings_messaging;
                        roomLabel = R.string.mtrx_settings_room_direct_chat;
                        roomExplanation = R.string.mtrx_settings_room_direct_chat_explanation;
                    } else {
                        roomIcon = R.drawable.ic_private_room;
                        roomLabel = R.string.mtrx_settings_room_private_label;
                        roomExplanation = R.string.mtrx_settings_room_private_explanation;
                    }
                }
            }
        }
        ((ImageView) findViewById(R.id.room_type_icon)).setImageResource(roomIcon);
        ((TextView) findViewById(R.id.room_type_text)).setText(roomLabel);
        ((TextView) findViewById(R.id.room_type_explanation)).setText(roomExplanation);
    }

    private void setupButtonMembers() {
        findViewById(R.id.room_members_container).setOnClickListener(v -> {
            Bundle extras = new Bundle();
            extras.putString(ROOM_ID, room.roomId);
            NavigateTo.mtrxRoomMembersActivity(getApplicationContext(), extras);
        });
    }

    private void setupFavorites() {
        SwitchCompat favoritesSwitch = findViewById(R.id.switchRoomFavorite);
        favoritesSwitch.setChecked(room.isFavorite());
        // Changes are written to the room at once. There is no save step.
        favoritesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> room.setFavorite(isChecked));
        // A tap on the whole row flips the switch, which fires the listener above, so both paths
        // end in room.setFavorite.
        findViewById(R.id.favorites_container).setOnClickListener(v -> favoritesSwitch.setChecked(!favoritesSwitch.isChecked()));
    }

    private void setupNotifications() {
        // The global type is 0 for all messages, 1 for mentions only and 2 for mute, matching the
        // radio cases below. Any other value leaves the label empty.
        int notificationType = MtrxSettings.getNotificationsType(this);
        String notificationTypeLabel = "";

        boolean hasLocalSettings = MtrxSettings.hasRoomNotificationOverride(this, room.roomId);

        switch (notificationType) {
            case 0:
                notificationTypeLabel = getString(R.string.mtrx_settings_notifications_all_messages);
                break;
            case 1:
                notificationTypeLabel = getString(R.string.mtrx_settings_notifications_mention_only);
                break;
            case 2:
                notificationTypeLabel = getString(R.string.mtrx_settings_notifications_mute);
                break;
        }

        RadioGroup notifications = findViewById(R.id.radiogroup_notifications);
        RadioButton notificationAll = findViewById(R.id.all_notifications);
        RadioButton notificationMentionsOnly = findViewById(R.id.mention_only_notifications);
        RadioButton notificationMute = findViewById(R.id.mute_notifications);
        SwitchCompat followGlobalSwitch = findViewById(R.id.follow_global_notification);

        // The global choice is shown inside the switch text, so the user can see what following
        // the global setting means.
        followGlobalSwitch.setText(String.format(getString(R.string.mtrx_settings_notifications_no_specific), notificationTypeLabel));
        // Following the global setting disables the per-room choices and drops the room override
        followGlobalSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                followGlobalNotification(notifications, false);
                MtrxSettings.resetRoomNotificationOverride(getApplicationContext(), room.roomId);
            } else {
                // Turning the switch off enables the radios and preselects the global type. For
                // example, a global type of 1 checks mentions only. The radio group listener is
                // already in place by then, so this check stores a room override of 1.
                followGlobalNotification(notifications, true);
                switch (notificationType) {
                    case 0:
                        notificationAll.setChecked(true);
                        break;
                    case 1:
                        notificationMentionsOnly.setChecked(true);
                        break;
                    case 2:
                        notificationMute.setChecked(true);
                        break;
                    default:
                        notificationAll.setChecked(true);
                }
            }
        });

        // With no room override, the switch starts on and the radios start cleared and disabled.
        // With an override, the radios are enabled and show the stored room type.
        if (!hasLocalSettings) {
            followGlobalSwitch.setChecked(true);
            followGlobalNotification(notifications, false);
        } else {
            followGlobalSwitch.setChecked(false);
            followGlobalNotification(notifications, true);
            int localType = MtrxSettings.getNotificationsType(this, room.roomId);
            // A stored room type outside 0 to 2 leaves no radio checked.
            switch (localType) {
                case 0:
                    notificationAll.setChecked(true);
                    break;
                case 1:
                    notificationMentionsOnly.setChecked(true);
                    break;
                case 2:
                    notificationMute.setChecked(true);
                    break;
            }
        }

        // This listener is registered after the initial checks, so restoring saved state does not
        // write anything. When clearCheck reports -1, it matches no case and nothing is saved.
        notifications.setOnCheckedChangeListener((radioGroup, radioButtonId) -> {
            switch (radioButtonId) {
                case R.id.all_notifications:
                    MtrxSettings.setNotificationsType(getApplicationContext(), 0, room.roomId);
                    break;
                case R.id.mention_only_notifications:
                    MtrxSettings.setNotificationsType(getApplicationContext(), 1, room.roomId);
                    break;
                case R.id.mute_notifications:
                    MtrxSettings.setNotificationsType(getApplicationContext(), 2, room.roomId);
                    break;
            }
        });
    }


    private void setupRole() {
        // A power level of 100 shows the admin label, any other positive level such as 50 shows
        // moderator, and a level of 0 or below hides the whole role row.
        findViewById(R.id.role_container).setVisibility(room.getMyPowerLevel() > 0 ? View.VISIBLE : View.GONE);
        if (room.getMyPowerLevel() > 0) {
            ((TextView) findViewById(R.id.room_user_power)).setText(room.getMyPowerLevel() == 100 ? getString(R.string.mtrx_user_power_admin) : getString(R.string.mtrx_user_power_moderator));
            findViewById(R.id.room_user_power).setVisibility(View.VISIBLE);
        }
    }

    private void setupEncryption() {
        findViewById(R.id.encryption_container).setVisibility(room.isEncrytped ? View.VISIBLE : View.GONE);
        // The explanation dialog is wired only for encrypted rooms, since the container is hidden
        // otherwise.
        if (room.isEncrytped) {
            findViewById(R.id.container_encrypted_room_explanation).setOnClickListener(v -> {
                String informationDialog = v.getContext().getString(R.string.mtrx_add_room_encrypted_information_dialog_text);
                AlertDialog alert = new AlertDialog.Builder(v.getContext())
                        .setMessage(informationDialog)
                        .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss())
                        .create();
                alert.show();
            });
        }
    }

    private void setupButtonsLeaveAndDelete() {
        // Leave and delete are shown and wired separately, so a room can offer either one, both or
        // neither.
        findViewById(R.id.room_leave_container).setVisibility(room.canILeave() ? View.VISIBLE : View.GONE);
        if (room.canILeave()) {
            findViewById(R.id.room_leave_container).setOnClickListener(v -> confirmExitRoom(false));
        }

        findViewById(R.id.room_delete_container).setVisibility(room.canIdelete() ? View.VISIBLE : View.GONE);
        if (room.canIdelete()) {
            findViewById(R.id.room_delete_container).setOnClickListener(v -> confirmExitRoom(true));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (room != null) {
            // Asks for fresh members on every resume. The result comes back as the MembersList
            // event handled below.
            room.getMembers(true);
        }
    }

    /**
     * Runs on the main thread. It updates the member count and shows the warning only when the
     * list reports external members.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom.MembersList members) {
        ((TextView) findViewById(R.id.label_members)).setText(getString(R.string.mtrx_room_messages_members_menu_item, members.size()));
        boolean hasExternalMembers = members.hasExternalMembers();
        findViewById(R.id.label_warning_members).setVisibility(hasExternalMembers ? View.VISIBLE : View.GONE);
    }

    private void confirmExitRoom(boolean deleteRoom) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        String message;
        if (deleteRoom) {
            // Falls back to an empty name when the room is null or has no name.
            message = getString(R.string.mtrx_room_messages_confirm_delete_room_dialog, room != null && !TextUtils.isEmpty(room.name) ? room.name : "");
        } else {
            message = getString(R.string.mtrx_room_messages_confirm_leave_room_dialog, room != null && !TextUtils.isEmpty(room.name) ? room.name : "");
        }
        builder.setMessage(message);
        // After the room is deleted or left, the room list is refetched and RESULT_OK is set
        // before finishing, so the caller can tell that the room changed.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (deleteRoom) {
                room.delete();
            } else {
                room.leave();
            }
            dialog.dismiss();
            MtrxRooms.fetch(true);
            setResult(Activity.RESULT_OK, null);
            finish();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }


    /**
     * Takes any incoming room as the current one and refreshes only the name and topic. Visibility
     * of the edit, role, leave and delete controls is not recomputed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom otherRoom) {
        if (otherRoom != null) {
            room = otherRoom;
            ((TextView) findViewById(R.id.room_name)).setText(room.name);
            ((TextView) findViewById(R.id.room_topic)).setText(room.topic);
            findViewById(R.id.label_room_description).setVisibility(TextUtils.isEmpty(room.topic) ? View.GONE : View.VISIBLE);
            findViewById(R.id.room_topic).setVisibility(TextUtils.isEmpty(room.topic) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When disabling, the selection is cleared first, so no stale choice stays shown. Then each
     * child of the group is enabled or disabled.
     */
    private void followGlobalNotification(View notificationRadioGroup, boolean enabled) {
        if (!enabled) {
            uncheckAllNotificationsRadioButtons(notificationRadioGroup);
        }
        for (int i = 0; i < ((RadioGroup) notificationRadioGroup).getChildCount(); i++) {
            ((RadioGroup) notificationRadioGroup).getChildAt(i).setEnabled(enabled);
        }
    }

    private void uncheckAllNotificationsRadioButtons(View notificationRadioGroup) {
        ((RadioGroup) notificationRadioGroup).clearCheck();
    }
}
