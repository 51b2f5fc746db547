/*
 * Builds the settings hub. Entries that depend on the account start hidden in onCreate and are
 * shown when a UserProfile event arrives after UserProfile.fetch in onStart. Most click handlers
 * only open another screen through NavigateTo. The full-version entry instead fetches a
 * WebApplication and opens the web view when that event arrives. The help entry opens a support
 * page in a browser, logout goes to the application's authentication object, and the report button
 * ends the process to send a crash report, with an alarm set to start MainActivity again.
 */
package com.galvevik.vera.ui.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.FeedbackSender;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.WebApplication;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_settings);

        // Hidden until the profile event decides which entries apply; the theme entry is not shown
        // again by this class.
        findViewById(R.id.settings_softphone).setVisibility(View.GONE);
        findViewById(R.id.settings_voicemail).setVisibility(View.GONE);
        findViewById(R.id.settings_messages).setVisibility(View.GONE);
        findViewById(R.id.settings_calendar).setVisibility(View.GONE);
        findViewById(R.id.settings_coligo).setVisibility(View.GONE);
        findViewById(R.id.settings_zoom).setVisibility(View.GONE);
        findViewById(R.id.settings_theme).setVisibility(View.GONE);

        // Button to send a test report. Will close the app and report to crashlytics.
        if (Settings.isReportOnDemand(this)) {
            findViewById(R.id.button_report_on_demand).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetched on every start, so entry visibility is worked out again each time the screen
        // comes back.
        UserProfile.fetch(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        // A null profile is only logged, and the entries keep their current visibility.
        if (null == userProfile) {
            Logger.w("RCV userProfile null! This is unexpected");
            return;
        }

        findViewById(R.id.settings_coligo).setVisibility(userProfile.isColigoSupported ? View.VISIBLE : View.GONE);
        // Softphone needs both the softphone and GSM flags.
        findViewById(R.id.settings_softphone).setVisibility(userProfile.isSoftphoneAllowed && userProfile.isGSMAllowed ? View.VISIBLE : View.GONE);
        // Voicemail and account entries depend on ApplicationCapabilities rather than on profile
        // fields.
        findViewById(R.id.settings_voicemail).setVisibility(new ApplicationCapabilities(this).isVoicemailSettingsSUpported() ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_messages).setVisibility(userProfile.isMatrixSupported ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_calendar).setVisibility(userProfile.isExternalCalendarSyncAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_account).setVisibility(new ApplicationCapabilities(this).isProfileUpdateSupported() ? View.VISIBLE : View.GONE);

        // Hide help when no support URL is configured
        if (TextUtils.isEmpty("https://www.support-portal.example/help.html")) {
            findViewById(R.id.settings_help).setVisibility(View.GONE);
        }

        // Shown, with its click listener, only when the profile lists that external service; this
        // handler never hides it again.
        if (userProfile.externalServices != null && userProfile.externalServices.Zoom != null) {
            findViewById(R.id.settings_zoom).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_zoom).setOnClickListener(view -> NavigateTo.zoomActivity(view.getContext()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WebApplication webApplication) {
        NavigateTo.webviewActivity(this);
    }

    /**
     * Reads the report id before disabling the on-demand flag. Only a successful write tags crash
     * reports with the id and forces the crash one second later; a failed write just hides the
     * button and logs.
     */
    public void reportOnDemandClicked(View view) {
        final String id = Settings.getReportOnDemandId(this);
        if (Settings.enableReportOnDemand(this, false, null)) {
            findViewById(R.id.button_report_on_demand).setVisibility(View.GONE);
            CrashlyticsUtils.setReportId(id);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    forceCrash(id);
                }
            }, 1000);
        } else {
            findViewById(R.id.button_report_on_demand).setVisibility(View.GONE);
            Logger.d("Unexpected Error. Can not read/write SharedPreferences");
        }
    }

    /**
     * Logs the id as an error, schedules MainActivity to start 100 ms later through AlarmManager
     * and then ends the process with System.exit; the alarm is what brings the app back.
     */
    public void forceCrash(String id) {
        Logger.i("Will Send report " + id);
        Logger.e("On demand crash report", new Throwable("On demand crash report ID " + id));
        Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT cancels any pending intent with the same request code before this
        // one is created.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity,   PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    //// ACTIONS

    public void onSettingsSoftphoneClicked(View view) {
        NavigateTo.settingsSoftphoneActivity(this);
    }

    public void onSettingsVoicemailClicked(View view) {
        NavigateTo.settingsVoicemailActivity(this, null);
    }

    public void onSettingsMessagesClicked(View view) {
        NavigateTo.mtrxGlobalsSettingsActivity(this);
    }

    public void onSettingsThemeClicked(View view) {
        NavigateTo.themesActivity(this);
    }

    public void onSettingsCalendarClicked(View view) {
        NavigateTo.settingsCalendarActivity(this);
    }

    public void onSettingsFeatureClicked(View view) {
        NavigateTo.settingsFeatureActivity(this);
    }

    public void aboutClicked(View view) {
        NavigateTo.aboutActivity(this);
    }

    public void onSettingsAccountClicked(View view) { NavigateTo.settingsAccountActivity(this); }

    public void onSettingsFullVersionClicked(View view) { WebApplication.fetch(view.getContext()); }


    public void onSettingsFeedbackClicked(final View view) {
        new FeedbackSender().sendFeedBack(view.getContext());
    }

    public void onSettingsOnboardingClicked(View view) {
        UserProfile userProfile = UserProfile.getCurrent();
        // Slots hold onboarding page numbers and -1 marks a skipped slot. Example: smart group
        // history with at least one group plus matrix support gives {1, 2, 3, 4}; neither gives
        // {1, 2, -1, -1}.
        int[] pages = {1, 2, -1, -1};
        if(userProfile != null && userProfile.extension != null && userProfile.extension.isSmartGroupHistory && userProfile.groups.length > 0){
            pages[2] = 3;
        }
        if(userProfile != null && userProfile.isMatrixSupported){
            pages[3] = 4;
        }
        Bundle params = new Bundle();
        params.putIntArray("onBoardingPages", pages);
        NavigateTo.onBoardingActivity(view.getContext(), params);
    }

    public void onSettingsHelpClicked(View view) {
        FirebaseHandler.logAnalytics(view.getContext(), "help_view");
        // Without a browser an error popup is shown and no intent is started.
        if (!Ui.hasBrowser(view.getContext())) {
            ErrorManager.showPopup(view.getContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            Logger.w("No browser on device !");
            return;
        }

        Uri uriSupport = Uri.parse("https://www.support-portal.example/help.html");

        // If the support URL is complete, use it directly
        Intent intent;
        // An absolute http or https URL is opened as it is; otherwise an https URL is built with
        // lang, platform and app parameters, plus cluster when a user is signed in.
        if (uriSupport.isAbsolute()
                && uriSupport.getScheme() != null
                && uriSupport.getScheme().startsWith("http")) {
            intent = new Intent(Intent.ACTION_VIEW, uriSupport);
        }
        else {
            // Else, create the URI
            String fullURI = Domain.getDomain(view.getContext());
            fullURI = fullURI.substring(8, fullURI.length()); // Remove https://
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .path("https://www.support-portal.example/help.html")
                    .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                    .appendQueryParameter("platform", fullURI)
                    .appendQueryParameter("app", "mobileapp");
            if (UserProfile.getCurrent() != null) {
                builder.appendQueryParameter("cluster", UserProfile.getCurrent().ent.clusterZone);
            }
            intent = new Intent(Intent.ACTION_VIEW, builder.build());
        }

        // A device without a handler for the intent only gets a logged warning.
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(e.getLocalizedMessage());
        }
    }

    public void onColigoClicked(View view) {
        NavigateTo.coligoLauncherActivity(this);
    }

    /**
     * The analytics event is logged before logout is handed to the authentication object.
     */
    public void onSettingsLogoutClicked(View view) {
        FirebaseHandler.logAnalytics(view.getContext(), "logout");
        ((App)view.getContext().getApplicationContext()).getAuthentication().logout();
    }

}
