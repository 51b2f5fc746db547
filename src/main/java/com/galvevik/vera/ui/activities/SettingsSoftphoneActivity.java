/*
 * Shows the softphone preference switches, choosing from the user profile which rows to show and
 * storing each change as the user flips a switch. onCreate attaches one listener per switch and
 * hides every preference row. onStart asks for a fresh profile, and onMessageEvent, run on the
 * main thread for each UserProfile event, loads the stored values into the fields, checks the
 * switches and reveals the allowed rows. The boolean fields mirror the last known stored value of
 * each switch and are shared by the listeners and the profile handler, which sets them before
 * calling setChecked so most listeners can tell a reload from a user change. When the V2
 * capability is on, only the two softphone rows are managed.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsSoftphoneActivity extends BaseActivity {

    /**
     * Read once in onCreate from the application capabilities; when true, onMessageEvent handles
     * only the softphone 4G and Wi-Fi rows and returns before it reaches the roaming, home
     * network, callback and secure call rows.
     */
    private boolean isV2 = false;

    private boolean preferedHomeNetworkOnWifi;
    private boolean preferredRoamingOnWifi;
    private boolean preferredSecureCallsOn4G;
    private boolean preferredSecureCallsOnWifi;
    private boolean preferedCallbackOnGSM;
    private boolean preferedSoftphoneOn4G;
    private boolean preferedSoftphoneOnWifi;
    /**
     * Latest profile received by onMessageEvent; it stays null until the first event arrives, and
     * while it is null updateRoaming stores nothing.
     */
    private UserProfile userProfile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_softphone);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_softphone_activity_title);

        isV2 = new ApplicationCapabilities(this.getApplicationContext()).isSoftphoneSettingsV2Supported();

        ((SwitchCompat) findViewById(R.id.switchRoamingOnWifi)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Store only when the state differs from the mirrored field, so a setChecked from
                // onMessageEvent that matches the value it just loaded is not written back.
                // Example: the field is loaded as true, setChecked(true) fires with isChecked
                // true, and nothing is stored.
                if (isChecked != preferredRoamingOnWifi) {
                    updateRoaming(isChecked);
                    // The field follows the switch even when updateRoaming returned early for lack
                    // of a profile.
                    preferredRoamingOnWifi = isChecked;
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.switchSecurCallsOnWifi)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This listener has no equality guard: every change, including the setChecked in
                // onMessageEvent, goes to the setter, and the field follows only when the setter
                // returns true.
                if (Settings.setPreferredSecureCallsOnWifi(getApplicationContext(), isChecked)) {
                    preferredSecureCallsOnWifi = isChecked;
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.switchSecureCallsOn4G)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Settings.setPreferredSecureCallsOn4G(getApplicationContext(), isChecked)) {
                    preferredSecureCallsOn4G = isChecked;
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.switchHomeNetworkOnWifi)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != preferedHomeNetworkOnWifi) {
                    Settings.setSoftphoneOverHomeNetwork(getApplicationContext(), isChecked);
                    preferedHomeNetworkOnWifi = isChecked;
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.switchCallbackOnGSM)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != preferedCallbackOnGSM) {
                    Settings.setGSMCallBackActivated(getApplicationContext(), isChecked);
                    preferedCallbackOnGSM = isChecked;
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.switchSoftphone4G)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != preferedSoftphoneOn4G) {
                    // The battery warning shows only while this mode is on and the battery saver
                    // check fails. For example, turning the switch on without the exemption shows
                    // the warning, and turning it off always hides it.
                    findViewById(R.id.preferenceSoftphone4GWarning).setVisibility((isChecked && !Permission.checkPowerBatterySaver(buttonView.getContext())) ? View.VISIBLE:View.GONE);
                    Settings.setPreferedSoftphoneOn4G(getApplicationContext(), isChecked);
                    preferedSoftphoneOn4G = isChecked;
                    if (isChecked) {
                        // The exemption is requested only when enabling; the warning visibility
                        // above was computed before this request and is next recomputed by a V2
                        // profile event.
                        Permission.requestPowerBatterySaver(buttonView.getContext());
                    }
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.switchSoftphoneWifi)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != preferedSoftphoneOnWifi) {
                    // Same warning rule as the 4G switch, applied to the Wi-Fi row.
                    findViewById(R.id.preferenceSoftphoneWifiWarning).setVisibility((isChecked && !Permission.checkPowerBatterySaver(buttonView.getContext())) ? View.VISIBLE:View.GONE);
                    Settings.setPreferedSoftphoneOnWifi(getApplicationContext(), isChecked);
                    preferedSoftphoneOnWifi = isChecked;
                    if (isChecked) {
                        Permission.requestPowerBatterySaver(buttonView.getContext());
                    }
                }
            }
        });

        // Hide all settings first. The profile event handler shows them based on the user profile
        findViewById(R.id.preferenceRoaming).setVisibility(View.GONE);
        findViewById(R.id.preferenceSecureCallWifi).setVisibility(View.GONE);
        findViewById(R.id.preferenceSecureCall4G).setVisibility(View.GONE);
        findViewById(R.id.preferenceHomeNetwork).setVisibility(View.GONE);
        findViewById(R.id.preferenceCallbackOnGSM).setVisibility(View.GONE);
        findViewById(R.id.preferenceSoftphone4G).setVisibility(View.GONE);
        findViewById(R.id.preferenceSoftphoneWifi).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Always re-fetch the user profile
        UserProfile.fetch(this, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile profile) {
        // A null event is logged and ignored, so the rows keep whatever state they had.
        if (profile == null) {
            Logger.w("RCV userprofile null. Unexpected.");
            return;
        }

        // Kept for updateRoaming, which picks where to store the roaming choice from its isCamel
        // flag.
        userProfile = profile;

        if (isV2) {
            // Without softphone permission both rows are hidden, so a later profile can withdraw
            // rows that an earlier one showed.
            if (!profile.isSoftphoneAllowed) {
                findViewById(R.id.preferenceSoftphone4G).setVisibility(View.GONE);
                findViewById(R.id.preferenceSoftphoneWifi).setVisibility(View.GONE);
            }
            else {
                // Fields are set before setChecked so the guarded listeners see no change and do
                // not store these values again.
                preferedSoftphoneOn4G = Settings.isPreferedSoftphoneOn4G(this);
                preferedSoftphoneOnWifi = Settings.isPreferedSoftphoneOnWifi(this);
                ((SwitchCompat) findViewById(R.id.switchSoftphone4G)).setChecked(preferedSoftphoneOn4G);
                ((SwitchCompat) findViewById(R.id.switchSoftphoneWifi)).setChecked(preferedSoftphoneOnWifi);
                findViewById(R.id.preferenceSoftphone4GWarning).setVisibility((preferedSoftphoneOn4G && !Permission.checkPowerBatterySaver(this)) ? View.VISIBLE:View.GONE);
                findViewById(R.id.preferenceSoftphoneWifiWarning).setVisibility((preferedSoftphoneOnWifi && !Permission.checkPowerBatterySaver(this)) ? View.VISIBLE:View.GONE);

                // The click listeners are attached on every allowed profile event, each replacing
                // the previous one on the same view.
                findViewById(R.id.preferenceSoftphone4GWarning).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ask again for the battery saver exemption while the warning is shown
                        if (findViewById(R.id.preferenceSoftphone4GWarning).getVisibility() == View.VISIBLE && ((SwitchCompat) findViewById(R.id.switchSoftphone4G)).isChecked()) {
                            Permission.requestPowerBatterySaver(findViewById(R.id.preferenceSoftphone4GWarning).getContext());
                        }
                    }
                });

                findViewById(R.id.preferenceSoftphoneWifiWarning).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ask again for the battery saver exemption while the warning is shown
                        if (findViewById(R.id.preferenceSoftphoneWifiWarning).getVisibility() == View.VISIBLE && ((SwitchCompat) findViewById(R.id.switchSoftphoneWifi)).isChecked()) {
                            Permission.requestPowerBatterySaver(findViewById(R.id.preferenceSoftphoneWifiWarning).getContext());
                        }
                    }
                });

                findViewById(R.id.preferenceSoftphone4G).setVisibility(View.VISIBLE);
                findViewById(R.id.preferenceSoftphoneWifi).setVisibility(View.VISIBLE);
            }
            // The V2 path stops here, so the rows hidden in onCreate and not handled above stay
            // hidden.
            return;
        }

        // Camel profiles take the roaming value from the profile extension instead of local
        // settings and never show the callback or home network rows.
        if (profile.isCamel) {
            preferredRoamingOnWifi = profile.extension.useSoftphoneOnRoamingMobile;
            preferedHomeNetworkOnWifi = false;
            findViewById(R.id.preferenceCallbackOnGSM).setVisibility(View.GONE);
            findViewById(R.id.switchHomeNetworkOnWifi).setEnabled(false);
            findViewById(R.id.preferenceHomeNetwork).setVisibility(View.GONE);
        } else {
            preferedHomeNetworkOnWifi = Settings.isSoftphoneOverHomeNetwork(this);
            // Roaming counts as on only when the profile allows softphone and the local setting is
            // on; for example, a stored true with softphone disallowed gives false.
            preferredRoamingOnWifi = (profile.isSoftphoneAllowed && Settings.isSoftphoneOverRoaming(this));
            preferedCallbackOnGSM = Settings.isGSMCallBackActivated(this);

            ((SwitchCompat) findViewById(R.id.switchCallbackOnGSM)).setChecked(preferedCallbackOnGSM);

            findViewById(R.id.switchCallbackOnGSM).setEnabled(true);
            findViewById(R.id.preferenceCallbackOnGSM).setVisibility(View.VISIBLE);
        }

        // Secure call values are always loaded from settings, but they reach the switches only
        // when the profile allows secure softphone.
        preferredSecureCallsOnWifi = Settings.isPreferredSecureCallsOnWifi(getApplicationContext());
        preferredSecureCallsOn4G = Settings.isPreferredSecureCallsOn4G(getApplicationContext());

        // Roaming and home network are hidden again when a later profile disallows softphone.
        if (profile.isSoftphoneAllowed) {
            ((SwitchCompat) findViewById(R.id.switchRoamingOnWifi)).setChecked(preferredRoamingOnWifi);
            findViewById(R.id.switchRoamingOnWifi).setEnabled(true);
            findViewById(R.id.preferenceRoaming).setVisibility(View.VISIBLE);

            // The home network row stays hidden for camel profiles even when softphone is allowed.
            if (!profile.isCamel) {
                ((SwitchCompat) findViewById(R.id.switchHomeNetworkOnWifi)).setChecked(preferedHomeNetworkOnWifi);
                findViewById(R.id.switchHomeNetworkOnWifi).setEnabled(true);
                findViewById(R.id.preferenceHomeNetwork).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.preferenceRoaming).setVisibility(View.GONE);
            findViewById(R.id.preferenceHomeNetwork).setVisibility(View.GONE);
        }

        if (profile.isSoftphoneSecureAllowed) {
            Logger.w("User is allowed to use softphone secure.");
            ((SwitchCompat) findViewById(R.id.switchSecurCallsOnWifi)).setChecked(preferredSecureCallsOnWifi);
            ((SwitchCompat) findViewById(R.id.switchSecureCallsOn4G)).setChecked(preferredSecureCallsOn4G);

            findViewById(R.id.preferenceSecureCallWifi).setEnabled(true);
            findViewById(R.id.preferenceSecureCall4G).setEnabled(true);

            findViewById(R.id.preferenceSecureCallWifi).setVisibility(View.VISIBLE);
            findViewById(R.id.preferenceSecureCall4G).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the roaming choice: in local settings for non-camel profiles, and through the profile
     * itself for camel ones.
     */
    private void updateRoaming(boolean enabled) {
        if (userProfile == null) {
            Logger.d("Unexpected Error. User profile is null");
            return;
        }

        if (!userProfile.isCamel) {
            Settings.setSoftphoneOverRoaming(getApplicationContext(), enabled);
        } else {
            // The switch is disabled while the profile update runs and enabled again as soon as
            // the call returns.
            findViewById(R.id.switchRoamingOnWifi).setEnabled(false);
            userProfile.updateSoftphoneRoamingEnabled(getApplicationContext(), enabled);
            findViewById(R.id.switchRoamingOnWifi).setEnabled(true);
        }
    }
}
