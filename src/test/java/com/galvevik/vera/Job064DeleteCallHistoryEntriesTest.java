/*
 * Using the six calls the edit list shows at start, the test deletes one selected row and then
 * deletes everything after a select-all. The first delete must go through the per-id POST and
 * leave five rows. The second must use the whole-history DELETE, after which the edit screen
 * finishes. Both deletes pass through confirm(), which presses the positive button of the dialog
 * shown last.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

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
 * Job 64: from the history's edit button, the user deletes one selected call after confirming,
 * then selects all and clears the history, which closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job064DeleteCallHistoryEntriesTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aSelectedCallIsDeletedThenAllAreCleared() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);       // the window gains focus
        main.findViewById(R.id.layout_calls).performClick();
        HistoryActivity history = AppHost.open(HistoryActivity.class, AppHost.nextScreen(main));
        history.findViewById(R.id.history_edit_button).performClick();
        Intent next = AppHost.nextScreen(history);
        assertEquals(CallLogsActivity.class.getName(), next.getComponent().getClassName());
        CallLogsActivity edit = AppHost.open(CallLogsActivity.class, next);
        RecyclerView rows = edit.findViewById(R.id.calllogs_recyclerview);
        // The test counts attached rows, not adapter items, because row() below only finds
        // attached rows.
        AppHost.waitFor("the calls", () -> rows.getChildCount() == 6);

        // The helper is shared with the paging test and matches the row by its displayed name.
        View bjorn = Job062CallHistoryPagesAndOpensContactTest.row(rows, "Bj\u00f8rn Dahl");
        // In the edit list a click on a row selects it and does not open anything.
        bjorn.findViewById(R.id.item_layout).performClick();                // selects it
        edit.findViewById(R.id.button_delete_call).performClick();
        confirm();
        // The count and the row's absence are checked together, so the test proves that the
        // selected row, and not some other one, went away.
        AppHost.waitFor("5 calls left", () -> rows.getAdapter().getItemCount() == 5
                && Job062CallHistoryPagesAndOpensContactTest.row(rows, "Bj\u00f8rn Dahl") == null);
        assertTrue(host.server.requests().contains("POST /restletrouter/v2/mobile/service/CallHistoryDelete -> 204"));

        // Select-all now covers the five remaining rows, which sends the delete down the
        // clear-everything path.
        edit.findViewById(R.id.select_all_items_label).performClick();
        edit.findViewById(R.id.button_delete_call).performClick();
        confirm();
        // Clearing the history closes the edit screen, so isFinishing marks the end of the delete.
        AppHost.waitFor("the history cleared", edit::isFinishing);
        assertTrue(host.server.requests().contains("DELETE /restletrouter/v2/mobile/history/CallHistory -> 204"));
    }

    /**
     * The latest dialog is the one the delete button just opened; the cast assumes an appcompat
     * AlertDialog and throws on any other kind.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
