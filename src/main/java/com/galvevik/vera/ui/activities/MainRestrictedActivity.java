/*
 * Shows a restricted main screen with up to two settings switches, call recording and
 * personal-call restriction, driven by the UserProfile that EventBus delivers. onCreate and
 * onResume both request a forced profile fetch. onMessageEvent then shows or hides each settings
 * block and sets its switch, while updatingFromProfile keeps those programmatic changes from being
 * sent back. A user toggle goes through a switch listener, which restyles the label and pushes the
 * inverted value to the current profile. When neither option is allowed, only the no-options text
 * is shown.
 */
package com.galvevik.vera.ui.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainRestrictedActivity extends BaseActivity {

    // True while onMessageEvent sets the switches from a received profile
    private boolean updatingFromProfile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_restricted);

        // Don't show the title on actionbar if found
        ActionBar ab = getSupportActionBar();
        // The action bar can be absent depending on the theme, so the title is hidden only when
        // one exists.
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }

        // One shot - force fetch data
        UserProfile.fetch(this, true);

        // Register listeners
        ((CheckBox) findViewById(R.id.switch_settingOptOutCallRecorded)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checked means recording is active, so the opt-out flag sent is the
                        // inverse. setChecked in onMessageEvent also fires this listener when the
                        // state changes, so a received profile passes through here but is not sent back.
                        setSwitchOptCallRecordedColor(isChecked);
                        if (updatingFromProfile) return;
                        // opt in & opt out > inverse switchButton choice
                        UserProfile.getCurrent().switchOptCallRecorded(getApplicationContext(), !isChecked);
                    }
                });
        ((CheckBox) findViewById(R.id.switch_settingRestrictPersonalCalls))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The restyle runs before the flag check so the label and tint follow
                        // programmatic changes too. The switch is checked when business calls are
                        // on, so !isChecked is the restrictPersonalCalls value sent: unchecking
                        // sends true.
                        setSwitchRestrictPersonalCallsColor(isChecked);
                        if (updatingFromProfile) return;
                        UserProfile.getCurrent().switchRestrictPersonalCalls(getApplicationContext(), !isChecked);
                    }
                });

        // Hide areas waiting for user state
        findViewById(R.id.layout_settingOptOutCallRecorded).setVisibility(View.GONE);
        // All three blocks stay hidden until the first profile arrives, so no switch shows a
        // default state before onMessageEvent decides which settings apply.
        findViewById(R.id.layout_settingRestrictPersonalCalls).setVisibility(View.GONE);
        findViewById(R.id.text_noOptions).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching again on resume refreshes the switches after returning from another screen.
        // Since onResume follows onCreate, a fresh start issues two forced fetches.
        Logger.d("On resume - get data!");
        // One shot - force fetch data
        UserProfile.fetch(this, true);
    }

    public void onLogoutClicked(View v) {
        // The analytics event is logged before logout starts.
        FirebaseHandler.logAnalytics(this, "logout");
        App app = ((App) getApplicationContext());
        app.getAuthentication().logout();
    }

    // Called when a UserProfile is posted, on the UI thread
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(UserProfile userProfile) {
        // sticky = true lets EventBus hand over the last sticky-posted UserProfile as soon as this
        // subscriber registers, not only profiles posted afterwards.
        Logger.d("RCV userProfile optInOutCallRecorded allowed " + userProfile.extension.optInOutCallRecorded
                + " optOutCallRecorded " + userProfile.extension.optOutCallRecorded + "ProOnOffAllowed "
                + userProfile.loadProOnOffElligibility + " restrictPersonalCallsToMobileTerminal"
                + userProfile.user.restrictPersonalCallsToMobileTerminal);

        // With neither permission flag set, both blocks hide and the no-options text shows.
        // Returning early leaves the switches unchanged.
        if (!userProfile.extension.optInOutCallRecorded && !userProfile.loadProOnOffElligibility) {
            findViewById(R.id.layout_settingOptOutCallRecorded).setVisibility(View.GONE);
            findViewById(R.id.layout_settingRestrictPersonalCalls).setVisibility(View.GONE);
            findViewById(R.id.text_noOptions).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.text_noOptions).setVisibility(View.GONE);

        if (userProfile.extension.optInOutCallRecorded) {
            // The profile stores an opt-out flag while the switch shows whether recording is on,
            // so optOutCallRecorded false gives a checked switch.
            final boolean isRecordingActive = !userProfile.extension.optOutCallRecorded;
            Logger.d("Recording active " + isRecordingActive);
            // This is styled explicitly because setChecked fires the listener only when the
            // checked state actually changes.
            setSwitchOptCallRecordedColor(isRecordingActive);
            // The flag brackets setChecked because the listener runs synchronously inside it: it
            // restyles but returns before calling switchOptCallRecorded.
            updatingFromProfile = true;
            ((CheckBox) findViewById(R.id.switch_settingOptOutCallRecorded)).setChecked(isRecordingActive);
            updatingFromProfile = false;

            findViewById(R.id.layout_settingOptOutCallRecorded).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_settingOptOutCallRecorded).setVisibility(View.GONE);
        }

        if (userProfile.loadProOnOffElligibility) {
            // The flag is inverted the same way: restrictPersonalCallsToMobileTerminal true gives
            // an unchecked switch with the disabled text.
            final boolean isBusinessCallActivated = !userProfile.user.restrictPersonalCallsToMobileTerminal;
            Logger.d("Business call activated ? " + isBusinessCallActivated);
            setSwitchRestrictPersonalCallsColor(isBusinessCallActivated);
            updatingFromProfile = true;
            ((CheckBox) findViewById(R.id.switch_settingRestrictPersonalCalls)).setChecked(isBusinessCallActivated);
            updatingFromProfile = false;
            findViewById(R.id.layout_settingRestrictPersonalCalls).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_settingRestrictPersonalCalls).setVisibility(View.GONE);
        }
    }

    /**
     * Picks the enabled or disabled recording text, and tints the label and the switch's existing
     * background drawable green when on and red when off. The drawable is then set back on the
     * same view.
     */
    private void setSwitchOptCallRecordedColor(boolean isChecked) {
        ((TextView) findViewById(R.id.text_switchOptCallRecorded)).setText(isChecked ?
                R.string.main_restricted_text_businesscalls_record_enabled :
                R.string.main_restricted_text_businesscalls_record_disabled);
        ((TextView) findViewById(R.id.text_switchOptCallRecorded))
                .setTextColor(getResources().getColor(isChecked ? R.color.green : R.color.red));
        Drawable drawable = findViewById(R.id.switch_settingOptOutCallRecorded).getBackground();
        drawable.setTint(getResources().getColor(isChecked ? R.color.green : R.color.red));
        findViewById(R.id.switch_settingOptOutCallRecorded).setBackground(drawable);
    }

    /**
     * Same styling as setSwitchOptCallRecordedColor, for the business-calls switch with its own
     * strings.
     */
    private void setSwitchRestrictPersonalCallsColor(boolean isChecked) {
        ((TextView) findViewById(R.id.text_switchRestrictPersonalCalls)).setText(isChecked ?
                R.string.main_restricted_text_businesscalls_enabled :
                R.string.main_restricted_text_businesscalls_disabled);
        ((TextView) findViewById(R.id.text_switchRestrictPersonalCalls))
                .setTextColor(getResources().getColor(isChecked ? R.color.green : R.color.red));
        Drawable drawable = findViewById(R.id.switch_settingRestrictPersonalCalls).getBackground();
        drawable.setTint(getResources().getColor(isChecked ? R.color.green : R.color.red));
        findViewById(R.id.switch_settingRestrictPersonalCalls).setBackground(drawable);
    }
}
