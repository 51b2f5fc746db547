package com.galvevik.vera.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galvevik.vera.AppHost;
import com.galvevik.vera.CallHost;
import com.galvevik.vera.Pushes;
import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The call options offered for the actions (402-414) the platform lists on a line: a ringing
 * incoming line can be redirected or dropped; a talking one recorded, extended with a party, moved
 * to VoIP, or joined by a new call; with a second line, merge and transfer instead of a new call;
 * while recording, stop instead of start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallOptionsFragmentActionsTest {

    private static final int[] OPTIONS = {R.id.button_answer, R.id.button_drop, R.id.button_hold, R.id.button_unhold,
            R.id.button_merge, R.id.button_transfer, R.id.button_redirect, R.id.button_addParty, R.id.button_new_call,
            R.id.button_start_record, R.id.button_stop_record, R.id.button_switch_voip};

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theOptionsFollowTheLineActions() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        android.app.Activity main = CallHost.focus(host.signIn("alice", "2468"));
        String first = host.server.incomingCall("+4790000101");
        GroupCallControlActivity screen = CallHost.fromBanner(main);
        AppHost.waitFor("the ringing call", () -> screen.getCurrentCall() != null);
        assertEquals(List.of("button_drop", "button_redirect", "button_new_call"), offered(host, screen));

        host.server.answer(first);
        AppHost.waitFor("talking", () -> screen.getCurrentCall().getCallState() == 1);
        assertEquals(List.of("button_drop", "button_addParty", "button_new_call", "button_start_record", "button_switch_voip"),
                offered(host, screen));

        CallHost.option(screen, R.id.button_start_record);
        AppHost.waitFor("recording", () -> screen.getCurrentCall().isRecording);
        assertEquals(List.of("button_drop", "button_addParty", "button_new_call", "button_stop_record", "button_switch_voip"),
                offered(host, screen));

        host.server.answer(host.server.incomingCall("+4790000102"));
        AppHost.waitFor("two calls", () -> screen.getInactiveCall() != null && screen.getCurrentCall().getCallState() == 1);
        assertEquals(List.of("button_drop", "button_merge", "button_transfer", "button_addParty", "button_start_record"),
                offered(host, screen));
    }

    /** Opens the options once the app has finished the fetches the platform's pushes started. */
    private static List<String> offered(AppHost host, GroupCallControlActivity screen) {
        CallHost.settle(host);
        screen.onOptionsClicked(null);
        AppHost.idle();
        List<String> shown = new ArrayList<>();
        for (int id : OPTIONS) {
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(screen.getResources().getResourceEntryName(id));
            }
        }
        screen.onBackPressed();
        AppHost.idle();
        return shown;
    }
}
