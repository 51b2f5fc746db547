/*
 * Shows the Matrix settings screen and keeps its controls in step with the stored preferences in
 * MtrxSettings. Each control is first set from the stored value and only then given a listener,
 * and each listener writes the user's choice straight back. Which parts of the screen are visible
 * is driven by MtrxControl.MtrxState events. Those events can toggle the settings container and
 * the status group, reveal the passphrase section, or start passphrase verification through
 * MtrxKeys. The retry field carries a count of verification attempts across those events.
 */
package com.galvevik.vera.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.MtrxSettings;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxGlobalsSettingsActivity extends BaseActivity {

    /**
     * Counts passphrase verification attempts started from this screen. It is cleared again
     * whenever the state reaches READY or WAIT_MANUAL_PASSPHRASE_SETUP.
     */
    private int retry = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the counter so that a recreated activity does not inherit the attempt count of an
        // earlier instance.
        retry = 0;

        setContentView(R.layout.activity_mtrx_globals_settings);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_mtrx_global_settings_activity_title);

        final Context mContext = this;

        // Sets the starting visibility from the current readiness only. Later MtrxState events can
        // show or hide the container again.
        findViewById(R.id.mtrx_settings_container).setVisibility(MtrxControl.isReady() ? View.VISIBLE : View.GONE);


        SwitchCompat systemMessagesSwitch = findViewById(R.id.switchSystemMessages);
        // Checked means system messages are hidden. The value is set before the listener is
        // attached, so restoring it does not write it back.
        systemMessagesSwitch.setChecked(MtrxSettings.isSystemMessagesHidden(this));
        systemMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                MtrxSettings.setSystemMessagesHidden(mContext, isChecked);
            }
        });

        // Notification types: 0 = all, 1 = mentions only, 2 = mute
        RadioGroup notifGroup = (RadioGroup) findViewById(R.id.radiogroup_notifications);
        RadioButton notifRadioAll = ((RadioButton) findViewById(R.id.all_notifications));
        RadioButton notifRadioMention = ((RadioButton) findViewById(R.id.mention_only_notifications));
        RadioButton notifRadioMute = ((RadioButton) findViewById(R.id.mute_notifications));
        // A stored value outside 0 to 2 matches no case, which leaves all three radio buttons
        // unchecked.
        switch (MtrxSettings.getNotificationsType(this)) {
            case 0:
                notifRadioAll.setChecked(true);
                break;
            case 1:
                notifRadioMention.setChecked(true);
                break;
            case 2:
                notifRadioMute.setChecked(true);
                break;
        }

        // Maps the checked button id back to the stored number, the reverse of the switch above.
        notifGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // If the id matches none of the three buttons, the setting falls back to 0.
                int wantedNotifications = 0;
                switch (checkedId) {
                    case R.id.all_notifications:
                        wantedNotifications = 0;
                        break;
                    case R.id.mention_only_notifications:
                        wantedNotifications = 1;
                        break;
                    case R.id.mute_notifications:
                        wantedNotifications = 2;
                        break;
                }
                MtrxSettings.setNotificationsType(mContext, wantedNotifications);
            }
        });

        RadioGroup sortGroup = (RadioGroup) findViewById(R.id.radiogroup_sort_room);
        RadioButton sortByActivity = ((RadioButton) findViewById(R.id.sort_by_activity));
        RadioButton sortAlphabetically = ((RadioButton) findViewById(R.id.sort_alphabetically));

        // Both buttons are set from the same flag, so exactly one of them is checked: a stored
        // true checks alphabetical and a stored false checks activity.
        sortByActivity.setChecked(!MtrxSettings.isRoomsSortedAlphabetically(this));
        sortAlphabetically.setChecked(MtrxSettings.isRoomsSortedAlphabetically(this));

        // Any id other than the two sort buttons leaves the stored sort order untouched.
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.sort_alphabetically:
                        MtrxSettings.setRoomsSortAlphabetical(mContext, true);
                        break;
                    case R.id.sort_by_activity:
                        MtrxSettings.setRoomsSortAlphabetical(mContext, false);
                        break;
                    default:
                        break;
                }
            }
        });

        // Open the manage devices screen
        View.OnClickListener onOpenDevices = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigateTo.devicesActivity(v.getContext());
            }
        };
        // The row and its icon share one listener, so tapping either one opens the same screen.
        findViewById(R.id.openManageDevices).setOnClickListener(onOpenDevices);
        findViewById(R.id.openManageDevices_icon).setOnClickListener(onOpenDevices);

        // Open the room keys screen (export and import)
        findViewById(R.id.openManageKeys).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigateTo.keysActivity(v.getContext());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        Logger.in();
        super.onResume();
    }


    /**
     * Shows the passphrase management group only when the current profile explicitly allows manual
     * key backup, and hides it otherwise. A null profile, null externalServices or null Matrix
     * entry all count as not allowed. This is called on each READY or WAIT_MANUAL_PASSPHRASE_SETUP
     * event, so the listeners are set again on each call.
     */
    private void setupManualPassphase() {
        // get user profile
        UserProfile userProfile = UserProfile.getCurrent();

        UserProfile.Matrix matrixParams = (userProfile != null && userProfile.externalServices != null) ? userProfile.externalServices.Matrix : null;
        boolean isBackupKeysManualAllowed = matrixParams != null ? matrixParams.isBackupKeysManualAllowed : false;

        if (isBackupKeysManualAllowed) {
            findViewById(R.id.group_manage_passphrase).setVisibility(View.VISIBLE);

            // Manage passphrase
            View.OnClickListener onPassphrase = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigateTo.mtrxPassphraseActivity(v.getContext(), true);
                }
            };

            // Like the devices row, both the icon and the label open the passphrase screen.
            findViewById(R.id.openManagePassphrase_icon).setOnClickListener(onPassphrase);
            findViewById(R.id.openManagePassphrase).setOnClickListener(onPassphrase);
        } else {
            findViewById(R.id.group_manage_passphrase).setVisibility(View.GONE);
        }
    }

    /**
     * Because the subscription is sticky, the most recently posted MtrxState is delivered as soon
     * as this subscriber is registered, so the screen reflects the current state without waiting
     * for a new post.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MtrxControl.MtrxState mtrxState) {
        Logger.d("RCV mtrxState " + mtrxState.state.name());
        switch (mtrxState.state) {
            // On error, the settings are hidden and only the status text is shown.
            case ERROR:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_error_system_login_forddiden);
                findViewById(R.id.mtrx_settings_container).setVisibility(View.GONE);
                findViewById(R.id.group_mtrx_state).setVisibility(View.VISIBLE);
                break;
            case WAIT_MANUAL_PASSPHRASE_SETUP:
            // Both states show the settings and reset the attempt counter, so a later verification
            // starts counting again from zero.
            case READY:
                retry = 0;
                findViewById(R.id.group_mtrx_state).setVisibility(View.GONE);
                findViewById(R.id.mtrx_settings_container).setVisibility(View.VISIBLE);
                setupManualPassphase();
                break;
            // Each verification event starts one more attempt.
            case WAIT_MANUAL_PASSPHRASE_VERIFICATION:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                findViewById(R.id.mtrx_settings_container).setVisibility(View.GONE);
                findViewById(R.id.group_mtrx_state).setVisibility(View.VISIBLE);
                // The current count is passed first and then incremented. The flag is false for
                // counts 0, 1 and 2 and true from the fourth event onward, where the count is 3 or
                // more.
                MtrxKeys.startWithPassPhrase(this, retry > 2, retry++);
                break;
            // While keys are loading, the settings stay hidden behind the idle status text.
            case LOADING_CRYPTO_KEYS:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                findViewById(R.id.mtrx_settings_container).setVisibility(View.GONE);
                findViewById(R.id.group_mtrx_state).setVisibility(View.VISIBLE);
                break;
            // Any other state only shows the not-ready text and leaves the settings container's
            // visibility as it was.
            default:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_not_ready);
                findViewById(R.id.group_mtrx_state).setVisibility(View.VISIBLE);
                break;
        }
    }
}
