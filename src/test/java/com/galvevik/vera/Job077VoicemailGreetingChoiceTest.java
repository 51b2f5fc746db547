/*
 * Drives the greeting-type choice in the voicemail settings screen and uses EventBus to count
 * VoicemailSettings answers, so each change can wait for the platform. openVoicemailSettings goes
 * from the main screen to this screen. activate presses a dialog's activate button, then waits for
 * three things: a higher answer count, the expected type label and the dialog's closing.
 * putSettings counts successful settings PUTs in the server log. The test activates the recorded
 * name, then a temporary greeting until tomorrow at 18:30, then the standard greeting. The last
 * step must cost exactly two PUTs. Other tests reuse Received and openVoicemailSettings.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvevik.vera.core.models.voicemail.VoicemailSettings;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsVoicemailActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 77: in the voicemail settings the user makes the recorded name the greeting, then the
 * temporary greeting until a date and time picked in the pickers, then the standard greeting
 * again (the temporary one is ended first); the active one is marked each time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job077VoicemailGreetingChoiceTest {

    /** The voicemail settings the app receives from the platform. */
    public static class Received {
        /**
         * Grows by one per delivered answer and is never reset; callers compare it with an earlier
         * reading instead of an absolute value.
         */
        int settings;

        /**
         * With ThreadMode.MAIN the event is handled on the main looper, so the count only rises
         * once that looper runs.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(VoicemailSettings answer) {
            settings++;
        }
    }

    /**
     * Static because the static activate reads it; being shared, it keeps counting across runs,
     * which activate tolerates by comparing with its own snapshot.
     */
    private static final Received received = new Received();
    private AppHost host;

    @After
    public void stop() {
        // EventBus.getDefault() is one bus for the whole process, and registering the same
        // subscriber twice throws, so the next run's register needs this.
        EventBus.getDefault().unregister(received);
        host.stop();
    }

    @Test
    public void theNameThenATemporaryGreetingUntilADateThenTheGreetingAreActivated() throws Exception {
        host = AppHost.start();
        // Registered before the screen opens, so the answer to the first settings load is also
        // counted.
        EventBus.getDefault().register(received);
        SettingsVoicemailActivity vm = openVoicemailSettings(host.signIn("alice", "2468"));
        TextView type = vm.findViewById(R.id.label_message_type);
        // The standard greeting's label shows once the first settings have arrived, which marks
        // the starting state.
        AppHost.waitFor("the settings", () -> vm.getString(R.string.voicemail_settings_greetting_label).contentEquals(type.getText()));

        vm.findViewById(R.id.message_type_audioName).performClick();
        activate(vm, ShadowDialog.getLatestDialog(), R.string.voicemail_settings_audioname_label);
        assertEquals(View.VISIBLE, vm.findViewById(R.id.message_type_audioName_icon).getVisibility());
        assertEquals(View.INVISIBLE, vm.findViewById(R.id.message_type_greetting_icon).getVisibility());

        vm.findViewById(R.id.message_type_temporary).performClick();
        Dialog temporary = ShadowDialog.getLatestDialog();
        Button until = temporary.findViewById(R.id.use_calendar_button);
        assertTrue(until.isEnabled());
        until.performClick();
        // Calendar.add rolls the month and year over, so on January 31 this gives February 1.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog.updateDate
        // uses, so the month passes through unchanged.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date's positive-button handling run, so the time picker is the newest
        // dialog when it is fetched next.
        AppHost.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // After both pickers the until button shows the chosen end, so its text must contain the
        // time set above.
        String chosen = until.getText().toString();
        assertTrue(chosen, chosen.contains("18:30"));
        activate(vm, temporary, R.string.voicemail_settings_temporary_label);

        vm.findViewById(R.id.message_type_temporary).performClick();       // the date it runs until
        // Reopening the dialog must show the same end text, which proves the chosen date and time
        // were kept.
        assertEquals(chosen, ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.use_calendar_button)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.close_voicemail_dialog).performClick();

        // Taken before switching back so that only the PUTs caused by the standard greeting are
        // counted.
        long puts = putSettings();
        vm.findViewById(R.id.message_type_greetting).performClick();
        activate(vm, ShadowDialog.getLatestDialog(), R.string.voicemail_settings_greetting_label);
        assertEquals(puts + 2, putSettings());                              // the temporary one ended, then the greeting
    }

    /** Presses activate in the type's dialog and waits for the platform's answer. */
    static void activate(SettingsVoicemailActivity vm, Dialog player, int label) {
        // Precondition: the activate layout must be showing in the dialog before its button is
        // pressed.
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_activate_button).getVisibility());
        // Snapshot of the answer count, so the wait below needs an answer that arrived after the
        // click.
        int before = received.settings;
        player.findViewById(R.id.activate_button).performClick();
        TextView type = vm.findViewById(R.id.label_message_type);
        String expected = vm.getString(label);
        // All three must hold together: an answer has arrived, the label names the new type and
        // the dialog is closed.
        AppHost.waitFor(expected, () -> received.settings > before && expected.contentEquals(type.getText()) && !player.isShowing());
        AppHost.idle();
    }

    private long putSettings() {
        // Only exact matches with a 200 status count, so failed or other requests are ignored.
        return host.server.requests().stream().filter(r -> r.equals("PUT /restletrouter/v2/mobile/config/Voicemail/settings -> 200")).count();
    }

    /** From the main screen: the settings button, then the voicemail entry once the profile allows it. */
    static SettingsVoicemailActivity openVoicemailSettings(MainActivity main) {
        // With FIND_VIEWS_WITH_CONTENT_DESCRIPTION the search matches content descriptions
        // containing the title, ignoring case; get(0) throws if nothing matches.
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.title_activity_settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        SettingsActivity settings = AppHost.open(SettingsActivity.class, AppHost.nextScreen(main));
        View entry = settings.findViewById(R.id.settings_voicemail);
        // The entry's visibility shows that the profile has been loaded and allows voicemail, so
        // clicking before then could lead nowhere.
        AppHost.waitFor("the voicemail entry", () -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
        Intent next = AppHost.nextScreen(settings);
        return AppHost.open(SettingsVoicemailActivity.class, next);
    }
}
