/*
 * Keeps a screen of feature switches in step with stored settings and the current user profile,
 * and writes the user's changes back. onCreate sets the rows that depend only on local settings
 * and attaches the listeners. onMessageEvent fills the rows that depend on the profile once a
 * UserProfile event arrives. onResume rebuilds the biometric row and recomputes the
 * overlay-permission warnings, waiting one second first when the static toRecreate flag was set by
 * a permission request. The two prefered fields hold the value last loaded from the profile, so
 * restoring a switch does not send the same value back.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFeatureActivity extends BaseActivity {

    /**
     * Last opt-out value taken from the profile. The opt-out listener compares against it, so
     * onMessageEvent's own setChecked is not pushed back as a user change.
     */
    private boolean preferedOptOutCallRecorded;
    /**
     * Same role as the field above, for the personal-call restriction switch.
     */
    private boolean preferedRestrictPersonalCalls;
    // Set when the overlay permission screen was opened, so the warnings are refreshed on return
    private static boolean toRecreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_feature);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_feature_activity_title);


        // The pre-call switch stays hidden until onMessageEvent receives a profile whose
        // isGSMAllowed is true.
        findViewById(R.id.switchPreCallService).setVisibility(View.GONE);

        ((SwitchCompat) findViewById(R.id.switchOveralyCallButton)).setChecked(Settings.isOverlayCallButton(this));
        ((SwitchCompat) findViewById(R.id.switchOveralyCallButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The warning shows only when the switch is turned on and overlay permission is
                // missing. For example, isChecked true with no permission gives VISIBLE, and
                // isChecked false always gives GONE.
                findViewById(R.id.preferenceOverlayCallWarning).setVisibility(isChecked && !Permission.isOverlayPermissionGranted(buttonView.getContext()) ? View.VISIBLE : View.GONE);
                Settings.setOverlayCallButton(getApplicationContext(), isChecked);
                if (isChecked) {
                    FirebaseHandler.logAnalytics(getApplicationContext(), "floatingButton_settings_enabled");

                    if (!Permission.isOverlayPermissionGranted(SettingsFeatureActivity.this)) {
                        // The flag is set before the permission screen opens, so the next onResume
                        // takes the delayed path.
                        toRecreate = true;
                        Permission.requestOverlayPermissions(SettingsFeatureActivity.this);
                    }
                } else {
                    FirebaseHandler.logAnalytics(getApplicationContext(), "floatingButton_settings_disabled");

                }
            }
        });
        ((SwitchCompat) findViewById(R.id.switchAnalytics)).setChecked(Settings.isAnalyticsAllowed(this));
        ((SwitchCompat) findViewById(R.id.switchAnalytics)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setAnalyticsAllowed(getApplicationContext(), isChecked);
            }
        });

        ((SwitchCompat) findViewById(R.id.switchOptCallRecorded)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // CompoundButton notifies only when the checked state actually changes.
                // onMessageEvent assigns the field before calling setChecked, so that call arrives
                // here with equal values and the profile is not written again.
                if (isChecked != preferedOptOutCallRecorded) {
                    UserProfile.getCurrent().switchOptCallRecorded(getApplicationContext(), isChecked);
                    preferedOptOutCallRecorded = isChecked;
                }
            }
        });
        ((SwitchCompat) findViewById(R.id.switchRestrictPersonalCalls)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != preferedRestrictPersonalCalls) {
                    UserProfile.getCurrent().switchRestrictPersonalCalls(getApplicationContext(), isChecked);
                    preferedRestrictPersonalCalls = isChecked;
                }
            }
        });

        // This row is shown only after onMessageEvent confirms call waiting is supported.
        findViewById(R.id.preferenceCallWaiting).setVisibility(View.GONE);
        // The switch shows call waiting as enabled; the profile stores whether it is dropped
        ((SwitchCompat) findViewById(R.id.switchCallWaiting)).setOnCheckedChangeListener((buttonView, isChecked) -> UserProfile.getCurrent().switchCallWaiting(buttonView.getContext(), !isChecked));
    }

    /**
     * Runs on every resume and gives one of four outcomes. Without hardware the row is hidden.
     * With no enrollment, or no stored credentials, the link is removed and a warning is shown
     * with the switch off and disabled. Otherwise the switch is enabled and shows the stored
     * setting. The old listener is removed first, so the setChecked calls here do not link, unlink
     * or log.
     */
    private void initializeBiometricSettings() {
        if (!Biometric.isHardwareSupported()) {
            findViewById(R.id.preferenceBiometricAuthentication).setVisibility(View.GONE);
            return;
        }

        ((SwitchCompat) findViewById(R.id.switchBiometricAuthentication)).setOnCheckedChangeListener(null);
        ((SwitchCompat) findViewById(R.id.switchBiometricAuthentication)).setChecked(false);
        // The switch stays disabled unless every check below passes.
        findViewById(R.id.switchBiometricAuthentication).setEnabled(false);
        findViewById(R.id.preferenceBiometricAuthentication).setVisibility(View.VISIBLE);

        if (!Biometric.isActivatedOnDevice()) {
            // The switch is forced off in this state, so any existing link is removed to match it.
            BiometricUtils.unlinkToBiometric();
            ((TextView) findViewById(R.id.preferenceBiometricAuthenticationWarning)).setText(R.string.settings_pref_biometric_none_enrolled);
            findViewById(R.id.preferenceBiometricAuthenticationWarning).setVisibility(View.VISIBLE);
            return;
        }

        if (!Biometric.hasCredentials()) {
            BiometricUtils.unlinkToBiometric();
            ((TextView) findViewById(R.id.preferenceBiometricAuthenticationWarning)).setText(R.string.settings_pref_biometric_logout_to_enable);
            findViewById(R.id.preferenceBiometricAuthenticationWarning).setVisibility(View.VISIBLE);
            return;
        }

        // Reached only when hardware, enrollment and credentials are all present.
        findViewById(R.id.switchBiometricAuthentication).setEnabled(true);
        findViewById(R.id.preferenceBiometricAuthenticationWarning).setVisibility(View.GONE);
        ((SwitchCompat) findViewById(R.id.switchBiometricAuthentication)).setChecked(Settings.isBiometricAuthenticationAllowed(this));

        ((SwitchCompat) findViewById(R.id.switchBiometricAuthentication)).setOnCheckedChangeListener((button, activated) -> {
            // This listener is attached after the stored value is applied, so only user taps link
            // or unlink.
            if (activated) {
                BiometricUtils.linkToBiometric();
                FirebaseHandler.logAnalytics(this, "biometrics_settings_enabled");
            } else {
                BiometricUtils.unlinkToBiometric();
                FirebaseHandler.logAnalytics(this, "biometrics_settings_disabled");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetches the profile each time the screen starts. The profile-dependent rows are set in
        // onMessageEvent when a UserProfile event arrives.
        UserProfile.fetch(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on each resume, so the biometric row reflects the device's enrollment and
        // credentials at that moment.
        initializeBiometricSettings();
        // After returning from the overlay permission screen, the warnings are recomputed one
        // second later on the main looper rather than right away. The click listener is attached
        // on every pass.
        if (toRecreate) {
            // The flag is cleared first, so the delayed refresh runs once per permission request.
            toRecreate = false;

            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("Recreate me!");
                        UserProfile.fetch(SettingsFeatureActivity.this, false);

                        // Shown only when the pre-call service is on and overlay permission is
                        // still missing.
                        findViewById(R.id.preferencePreCallServiceWarning).setVisibility(Settings.isPreCallService(SettingsFeatureActivity.this) && !Permission.isOverlayPermissionGranted(SettingsFeatureActivity.this) ? View.VISIBLE : View.GONE);
                        // Hidden when the overlay button is off or permission is granted. For
                        // example, button on and permission missing gives VISIBLE.
                        findViewById(R.id.preferenceOverlayCallWarning).setVisibility(!Settings.isOverlayCallButton(SettingsFeatureActivity.this) || Permission.isOverlayPermissionGranted(SettingsFeatureActivity.this) ? View.GONE : View.VISIBLE);
                    }
                }, 1000L);
            } catch (Exception e) {
                // If scheduling fails, it is only logged and the warnings keep their current
                // visibility.
                Logger.w("recreate Unexepected error. " + e.getMessage());
            }
        } else {

            // Same two rules as the delayed path, applied at once.
            findViewById(R.id.preferencePreCallServiceWarning).setVisibility(Settings.isPreCallService(this) && !Permission.isOverlayPermissionGranted(this) ? View.VISIBLE : View.GONE);
            findViewById(R.id.preferenceOverlayCallWarning).setVisibility(!Settings.isOverlayCallButton(this) || Permission.isOverlayPermissionGranted(this) ? View.GONE : View.VISIBLE);
        }
        // Tapping the warning asks for the permission again, but only while the warning is visible
        // and the overlay switch is on. It also sets toRecreate, so the return path refreshes the
        // warnings.
        findViewById(R.id.preferenceOverlayCallWarning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.preferenceOverlayCallWarning).getVisibility() == View.VISIBLE) {
                    if (((SwitchCompat) findViewById(R.id.switchOveralyCallButton)).isChecked()) {
                        FirebaseHandler.logAnalytics(getApplicationContext(), "floatingButton_settings_enabled");

                        if (!Permission.isOverlayPermissionGranted(SettingsFeatureActivity.this)) {
                            toRecreate = true;
                            Permission.requestOverlayPermissions(SettingsFeatureActivity.this);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sticky, so the last UserProfile posted is delivered even if it was posted before this
     * subscriber registered. Delivery happens on the main thread, so views can be changed
     * directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        Logger.d("RCV userprofile");

        // The pre-call listener is attached after setChecked, so restoring the stored value does
        // not log analytics or request permission. Each event replaces the previous listener.
        if (userProfile.isGSMAllowed) {
            ((SwitchCompat) findViewById(R.id.switchPreCallService)).setChecked(Settings.isPreCallService(this));
            ((SwitchCompat) findViewById(R.id.switchPreCallService)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger.d("switchPrecallService clicked " + isChecked);

                    // Same visibility rule as the overlay warning: shown only when the switch is
                    // turned on and permission is missing.
                    findViewById(R.id.preferencePreCallServiceWarning).setVisibility(isChecked && !Permission.isOverlayPermissionGranted(buttonView.getContext()) ? View.VISIBLE : View.GONE);
                    Settings.setPreCallService(getApplicationContext(), isChecked);

                    if (isChecked) {
                        FirebaseHandler.logAnalytics(getApplicationContext(), "gsm_precall_service_settings_enabled");

                        if (!Permission.isOverlayPermissionGranted(buttonView.getContext())) {
                            toRecreate = true;
                            Permission.requestOverlayPermissions(SettingsFeatureActivity.this);
                        }
                    } else {
                        FirebaseHandler.logAnalytics(getApplicationContext(), "gsm_precall_service_settings_disabled");
                    }
                }
            });
            findViewById(R.id.switchPreCallService).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.switchPreCallService).setVisibility(View.GONE);
        }

        // This method only ever makes the opt-out and restriction rows visible. A profile with the
        // flag off leaves the row as it already was.
        if (userProfile.extension.optInOutCallRecorded) {
            // The field is assigned before setChecked, so the listener sees equal values and skips
            // the profile call.
            preferedOptOutCallRecorded = userProfile.extension.optOutCallRecorded;
            ((SwitchCompat) findViewById(R.id.switchOptCallRecorded)).setChecked(preferedOptOutCallRecorded);
            findViewById(R.id.preferenceOptCallRecorded).setVisibility(View.VISIBLE);
        }

        if (userProfile.loadProOnOffElligibility) {
            // Same ordering as above, so restoring this switch does not call
            // switchRestrictPersonalCalls.
            preferedRestrictPersonalCalls = userProfile.user.restrictPersonalCallsToMobileTerminal;
            ((SwitchCompat) findViewById(R.id.switchRestrictPersonalCalls)).setChecked(preferedRestrictPersonalCalls);
            findViewById(R.id.preferenceRestrictPersonalCalls).setVisibility(View.VISIBLE);
        }
        // The switch shows the inverse of dropCallWaiting: false gives checked. If this changes
        // the switch state, its listener fires and passes the negated value, which equals
        // dropCallWaiting, to switchCallWaiting.
        if (new ApplicationCapabilities(this).isCallWaitingSupported()) {
            findViewById(R.id.preferenceCallWaiting).setVisibility(View.VISIBLE);
            ((SwitchCompat) findViewById(R.id.switchCallWaiting)).setChecked(!userProfile.extension.dropCallWaiting);
        } else {
            // On unsupported devices the row stays hidden, matching its state from onCreate.
            findViewById(R.id.preferenceCallWaiting).setVisibility(View.GONE);
        }
    }
}
