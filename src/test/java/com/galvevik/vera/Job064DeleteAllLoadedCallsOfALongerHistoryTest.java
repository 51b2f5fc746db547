/*
 * Seeds 55 missed calls so the history holds more than one page, then opens the edit list from the
 * history and waits for exactly 50 rows. It then selects all, deletes and confirms. The test
 * expects the per-id POST endpoint to be used, the whole-history DELETE to stay unused, and 61 −
 * 50 = 11 rows to be left after the list reloads.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.CallLogsActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 64's rule: with more calls than one page loaded, selecting all and deleting removes the
 * loaded calls by their ids; the calls never loaded stay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job064DeleteAllLoadedCallsOfALongerHistoryTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void selectingAllTheLoadedCallsOfALongerHistoryDeletesOnlyThem() throws Exception {
        host = AppHost.start();
        // The caller numbers run from +4790001000 to +4790001054, so no two seeded calls share a
        // caller.
        for (int i = 0; i < 55; i++) {                              // 61 calls in all, 50 loaded
            host.server.remoteHangUp(host.server.incomingCall("+479000" + (1000 + i)));
        }
        MainActivity main = host.signIn("alice", "2468");
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);       // the window gains focus
        main.findViewById(R.id.layout_calls).performClick();
        // The history screen serves only as the way to its edit button.
        HistoryActivity history = AppHost.open(HistoryActivity.class, AppHost.nextScreen(main));
        history.findViewById(R.id.history_edit_button).performClick();
        CallLogsActivity edit = AppHost.open(CallLogsActivity.class, AppHost.nextScreen(history));
        RecyclerView rows = edit.findViewById(R.id.calllogs_recyclerview);
        // Select-all runs only after 50 rows are present, so it covers exactly the first page and
        // not a partial load.
        AppHost.waitFor("the first page", () -> rows.getAdapter().getItemCount() == 50);

        edit.findViewById(R.id.select_all_items_label).performClick();
        edit.findViewById(R.id.button_delete_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 61 calls minus the 50 deleted leaves 11, all of them from beyond the first page.
        AppHost.waitFor("the 11 calls never loaded left", () -> rows.getAdapter().getItemCount() == 11);
        // The server records each request as method, path, arrow and status code, so the full
        // string pins down both the endpoint and its 204 reply.
        assertTrue(host.server.requests().contains("POST /restletrouter/v2/mobile/service/CallHistoryDelete -> 204"));
        // The whole-history endpoint must not have been hit, because calls that were never loaded
        // still exist.
        assertFalse(host.server.requests().contains("DELETE /restletrouter/v2/mobile/history/CallHistory -> 204"));
    }
}
