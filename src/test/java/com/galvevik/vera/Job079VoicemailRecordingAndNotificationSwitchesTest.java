/*
 * Turns three voicemail settings around one at a time and waits after each for both another
 * successful settings PUT and another VoicemailSettings answer. The answers are counted by the job
 * 77 Received subscriber. First it checks the starting state, and which email-notification choices
 * the user's restrictions show or hide. Then it opens a fresh SettingsVoicemailActivity and checks
 * that the loaded settings show all three changes. The counts are exact, so each step must cause
 * one request and one answer.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.ui.activities.SettingsVoicemailActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 79: the user turns message recording off, SMS notification on and email notification off;
 * only the notification options the user's restrictions allow are offered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job079VoicemailRecordingAndNotificationSwitchesTest {

    /**
     * A new instance per run, registered in the test and unregistered in stop(), so its count
     * starts at 0.
     */
    private final Job077VoicemailGreetingChoiceTest.Received received = new Job077VoicemailGreetingChoiceTest.Received();
    private AppHost host;

    @After
    public void stop() {
        EventBus.getDefault().unregister(received);
        host.stop();
    }

    @Test
    public void recordingAndNotificationsAreSwitchedWithinTheRestrictions() throws Exception {
        host = AppHost.start();
        EventBus.getDefault().register(received);
        SettingsVoicemailActivity vm = Job077VoicemailGreetingChoiceTest.openVoicemailSettings(host.signIn("alice", "2468"));
        SwitchCompat messages = vm.findViewById(R.id.leave_message_switch);
        SwitchCompat sms = vm.findViewById(R.id.notification_by_sms);
        // The SMS switch only becomes visible once loaded settings allow it, so this wait also
        // marks the end of loading.
        AppHost.waitFor("the settings", () -> sms.getVisibility() == View.VISIBLE);   // allowed by the restrictions
        assertTrue(messages.isChecked());
        assertFalse(sms.isChecked());
        assertTrue(((RadioButton) vm.findViewById(R.id.email)).isChecked());
        // Three email choices are offered and the two checked next are gone.
        for (int allowed : new int[]{R.id.noEmail, R.id.email, R.id.emailandAttachment}) {
            assertEquals(View.VISIBLE, vm.findViewById(allowed).getVisibility());
        }
        assertEquals(View.GONE, vm.findViewById(R.id.emailandAttachmentRead).getVisibility());
        assertEquals(View.GONE, vm.findViewById(R.id.emailandAttachmentNoStorage).getVisibility());

        messages.performClick();
        // The first load brought one answer, so each change adds one PUT and one answer: 1 and 2
        // here, then 2 and 3, then 3 and 4.
        AppHost.waitFor("no messages", () -> puts() == 1 && received.settings == 2);   // each answer in
        sms.performClick();
        AppHost.waitFor("SMS notification", () -> puts() == 2 && received.settings == 3);
        assertEquals(View.VISIBLE, vm.findViewById(R.id.label_message_sms_notification).getVisibility());
        vm.findViewById(R.id.noEmail).performClick();
        AppHost.waitFor("no email", () -> puts() == 3 && received.settings == 4);
        // Idle so that any work left from the last answer is done before the screen is opened
        // again.
        AppHost.idle();

        // What the platform now holds, as the screen shows it when opened again.
        SettingsVoicemailActivity again = AppHost.open(SettingsVoicemailActivity.class, new Intent(vm, SettingsVoicemailActivity.class));
        SwitchCompat smsAgain = again.findViewById(R.id.notification_by_sms);
        AppHost.waitFor("the settings again", () -> smsAgain.getVisibility() == View.VISIBLE);
        assertFalse(((SwitchCompat) again.findViewById(R.id.leave_message_switch)).isChecked());
        assertTrue(smsAgain.isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.noEmail)).isChecked());
        assertEquals(again.getString(R.string.voicemail_settings_notification_receive_noEmail),
                ((TextView) again.findViewById(R.id.label_message_email_notification)).getText().toString());
    }

    private long puts() {
        // Counts only exact matches with a 200 status.
        return host.server.requests().stream().filter(r -> r.equals("PUT /restletrouter/v2/mobile/config/Voicemail/settings -> 200")).count();
    }
}
