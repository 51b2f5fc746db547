/*
 * Shows the signed-in user's home screen: profile picture, name, status text, and rows leading to
 * forwarding rules, caller ID, availability, ACD groups, settings and the profile. Each onResume
 * refetches the log and user profile and posts a "PCSSync" control event. A sticky UserProfile
 * event fills the header, toggles the ACD rows and reconciles the secure-call preferences.
 * Fragment events received on the main thread become navigation, and avatar permission and
 * activity results are passed to AvatarUtils.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.CallerIdsAllowed;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.services.PopupPromotingPrecallService;
import com.galvevik.vera.ui.fragments.AcdGroupFragment;
import com.galvevik.vera.ui.fragments.AvailabilityFragment;
import com.galvevik.vera.ui.fragments.CallerIdFragment;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.QualarooHandler;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.notifications.NotificationShower;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main activity of application. Display profile and management rows, modules.
 */
public class MainActivity extends AvatarActivity {
    /**
     * Set from each UserProfile event and null until the first one arrives. Passed to
     * CallerIdsAllowed.fetch.
     */
    private String userId;
    /**
     * Contact URI passed to the profile screen. It is null until the first UserProfile event.
     */
    private String restUriContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    // ----------- Lifecycle

    @Override
    protected void onStart() {
        super.onStart();
        Logger.in();
        // At most one prompt is shown per start. The update prompt wins, then the precall
        // promotion, and a survey is tried only when neither was displayed.
        if (AppUpdateService.displayUpdate(this)) {
            // nothing, display update
        } else if (PopupPromotingPrecallService.display(this)) {
            // nothing, promote precall
        } else {
            QualarooHandler.showSurvey(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.in();
        // Removes notification 991 when the screen is no longer visible.
        NotificationShower.removeNotification(this, 991);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any update prompt so it does not outlive the activity.
        AppUpdateService.dismissUpdate();
    }

    /**
     * Refetches data on every resume, including returns from screens opened here.
     */
    @Override
    protected void onResume() {super.onResume();
        fetchData();}

    /**
     * Both fetches receive true as the second argument, and the "PCSSync" control is posted with
     * no payload. Results come back later as events.
     */
    private void fetchData() {
        Log.fetch(this,true);
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSSync", null));
        UserProfile.fetch(this,true);
    }

    // ----------- Events

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Lets Ui hide the keyboard for this touch, then dispatches the event normally.
        Ui.hideKeyboardDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvatarUtils.AvatarUpdated e) {
        Logger.d("Avatar updated. Reload");
        UserProfile.fetch(this,true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final CallerIdFragment e) {
        CallerIdsAllowed.fetch(this, userId);
        NavigateTo.callerIdManagement(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AvailabilityFragment e) {
        NavigateTo.presenceStateActivity(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AcdGroupFragment e) {
        NavigateTo.acdGroupActivity(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile e) {
        String picUrl = "";
        if (e.extension != null && e.extension.urlPhoto != null) {
            picUrl = e.extension.urlPhoto;
        }
//        if no setting stored yet, take the value allowed by the profile
        if(!Settings.doesSecureCall4gExist(getApplicationContext())) {
            Settings.setPreferredSecureCallsOn4G(getApplicationContext(), e.isSoftphoneSecureAllowed);
        } else {
            if (!e.isSoftphoneSecureAllowed) Settings.setPreferredSecureCallsOn4G(getApplicationContext(), false);
        }
        if(!Settings.doesSecureCallWifiExist(getApplicationContext())) {
            Settings.setPreferredSecureCallsOnWifi(getApplicationContext(), e.isSoftphoneSecureAllowed);
        } else {
            if (!e.isSoftphoneSecureAllowed) Settings.setPreferredSecureCallsOnWifi(getApplicationContext(), false);
        }

        userId = e.userId;
        restUriContact = e.restUriContact;
        if (!TextUtils.isEmpty(picUrl))
            Ui.setImageView(this, (ImageView) findViewById(R.id.main_profile_pic), picUrl);
        ((TextView) findViewById(R.id.main_profile_name)).setText(e.userName);
        // The separator and the ACD row label both follow isACDAgent, so the row is hidden for
        // non-agents.
        findViewById(R.id.separator_acd).setVisibility(e.isACDAgent() ? View.VISIBLE : View.GONE);
        findViewById(R.id.label_acdGroupFragment).setVisibility(e.isACDAgent() ? View.VISIBLE : View.GONE);
        // Falls back to a prompt string when there is no user or its custom presence text is null
        // or empty.
        String status = e.user != null && e.user.customPresenceState != null && !TextUtils.isEmpty(e.user.customPresenceState) ?
                e.user.customPresenceState : getResources().getString(R.string.label_add_additional_text);
        ((TextView) findViewById(R.id.status_message_text)).setText(status);
        // Only non-Camel profiles get the label_caller_id text; otherwise the layout's own text
        // stays.
        if (!e.isCamel) {
            ((TextView) findViewById(R.id.label_callerIdFragment)).setText(R.string.label_caller_id);
        }
    }

    // ----------- Methods


    public void onForwardingRulesClicked(View v) {
        NavigateTo.forwardingRulesActivity(this);
    }

    /**
     * Opens the profile with the URI from the last UserProfile event, which may still be null.
     */
    public void onProfilePicClicked(View v) {
        NavigateTo.profileActivity(this, restUriContact);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AvatarUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AvatarUtils sees the result before the superclass does.
        AvatarUtils.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onSettingsClicked(View v) {
        NavigateTo.settingsActivity(this);
    }
}
