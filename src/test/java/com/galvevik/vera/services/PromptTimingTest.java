package com.galvevik.vera.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvevik.vera.AppHost;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * When the main screen's prompts show: the update prompt at most once a week after a button and
 * not once the platform drops the flag; the pre-call promotion from the third day after the first
 * login, then not again for 180 days, and never once the service was set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PromptTimingTest {

    private AppHost host;
    private MainActivity main;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void updateWeeklyAndPrecallAfterThreeDaysThenEvery180() throws Exception {
        host = AppHost.start();
        main = host.signIn("alice", "2468");

        compute();
        assertFalse(PopupPromotingPrecallService.display(main));

        login("{\"mobilePreferences\":{\"notifyForUpdate\":true}}");
        assertTrue(AppUpdateService.displayUpdate(main));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        days(6);
        assertFalse(AppUpdateService.displayUpdate(main));
        days(2);
        assertTrue(AppUpdateService.displayUpdate(main));
        AppUpdateService.dismissUpdate();
        login("{\"mobilePreferences\":{\"notifyForUpdate\":false}}");
        assertFalse(AppUpdateService.displayUpdate(main));

        // 8 days after the first login
        compute();
        assertTrue(PopupPromotingPrecallService.display(main));
        assertFalse(PopupPromotingPrecallService.display(main));
        days(179);
        compute();
        assertFalse(PopupPromotingPrecallService.display(main));
        days(2);
        compute();
        assertTrue(PopupPromotingPrecallService.display(main));
        days(181);
        Settings.setPreCallService(main, false);
        compute();
        assertFalse(PopupPromotingPrecallService.display(main));
    }

    /** n days pass: the first login and the prompts' last displays move n days back. */
    private void days(int n) {
        shift("domain-storage", "tFirstLogin", n);
        shift("AppUpdateStorage", "appTm", n);
        shift("SettingsSharedPreferences", "pPrecallLastDisplay", n);
    }

    private void shift(String file, String key, int days) {
        SharedPreferences sp = main.getSharedPreferences(file, 0);
        if (sp.contains(key)) {
            sp.edit().putLong(key, sp.getLong(key, 0) - days * 86_400_000L).commit();
        }
    }

    /** The login answer stored by the update job, as RestLogin enqueues it. */
    private static void login(String json) {
        Intent work = new Intent().putExtra(AppUpdateService.INTENT_EXTRA_ACTION_REFRESH_SETTING, true)
                .putExtra(AppUpdateService.INTENT_EXTR_PARAM_JSON_FILE, json);
        Robolectric.buildService(AppUpdateService.class).create().get().onHandleWork(work);
    }

    /** The pre-call job, as the app enqueues it on each resume. */
    private static void compute() {
        Robolectric.buildService(PopupPromotingPrecallService.class).create().get()
                .onHandleWork(new Intent().putExtra("check", true));
    }
}
