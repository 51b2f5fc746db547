/*
 * Signs in with pushes connected and waits until the group-history tile reports one unprocessed
 * group call. It opens the group call history and reaches its two tabs through tab(). It then
 * opens the unprocessed thread, flips its processed switch, and checks the PUT for thread GT1, an
 * empty first tab and a tile that reads "all answered". tab() waits until the fragment whose
 * position argument matches has a view. count() gives -1 while a list has no adapter, so a wait's
 * condition can be evaluated before the adapter exists without throwing.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.activities.GroupCallLogsDetailActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.fragments.GroupCallLogsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 66 and 67: the group-history tile counts the group calls nobody answered and opens the
 * group call history (not processed / all); a thread opens with its calls, and marking it
 * processed empties the first tab and turns the tile to "all answered".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job066GroupCallsNotProcessedAndThreadTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theOpenThreadIsMarkedProcessed() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        MainActivity main = host.signIn("alice", "2468");
        TextView tile = main.findViewById(R.id.calls_label);
        // The expected tile text is formatted with a count of 1.
        String one = main.getString(R.string.group_call_logs_history_calls_not_processed, 1);
        AppHost.waitFor("the tile", () -> one.contentEquals(tile.getText()));
        main.findViewById(R.id.acd_group_history_container).performClick();
        Intent next = AppHost.nextScreen(main);
        assertEquals(GroupCallLogsActivity.class.getName(), next.getComponent().getClassName());
        GroupCallLogsActivity logs = AppHost.open(GroupCallLogsActivity.class, next);
        RecyclerView notProcessed = tab(logs, 0), all = tab(logs, 1);
        // Counting a day header per call, 2 is one header plus one call, and 4 is two headers plus
        // two calls.
        AppHost.waitFor("the tabs", () -> count(notProcessed) == 2 && count(all) == 4);   // a day header before each call

        // Position 0 is the day header, so the only unprocessed call sits at position 1.
        RecyclerView.ViewHolder open = notProcessed.findViewHolderForAdapterPosition(1);
        assertEquals("Frank Hansen +4790011223", ((TextView) open.itemView.findViewById(R.id.remote_displayName)).getText().toString());
        open.itemView.findViewById(R.id.item).performClick();
        Intent thread = AppHost.nextScreen(logs);
        assertEquals(GroupCallLogsDetailActivity.class.getName(), thread.getComponent().getClassName());
        GroupCallLogsDetailActivity detail = AppHost.open(GroupCallLogsDetailActivity.class, thread);
        assertEquals("Sales support 4900", ((TextView) detail.findViewById(R.id.group_displayname)).getText().toString());
        // The thread's own list holds two items.
        assertEquals(2, count(detail.findViewById(R.id.group_call_logs_detail_list)));

        detail.findViewById(R.id.thread_processed_switch).performClick();
        // Zero items means the call's day header went away along with the call.
        AppHost.waitFor("the thread processed", () -> count(notProcessed) == 0);
        assertTrue(host.server.requests().contains("PUT /restletrouter/v2/mobile/history/GroupCallHistory/GT1 -> 204"));
        String none = main.getString(R.string.group_call_logs_history_all_calls_processed);
        // The tile follows the platform's update, so the test waits for the new text.
        AppHost.waitFor("the tile all answered", () -> none.contentEquals(tile.getText()));
    }

    static RecyclerView tab(GroupCallLogsActivity logs, int position) {
        // A one-element array lets the lambda store the list it finds, because a lambda cannot
        // assign a local variable; if several fragments match, the last one wins.
        RecyclerView[] list = new RecyclerView[1];
        AppHost.waitFor("tab " + position, () -> {
            for (Fragment f : logs.getSupportFragmentManager().getFragments()) {
                // The view is null until the fragment has created it, so that case keeps the wait
                // polling. The fragment's arguments must be set.
                if (f instanceof GroupCallLogsFragment && f.getArguments().getInt("position") == position && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.group_call_logs_list);
                }
            }
            return list[0] != null;
        });
        return list[0];
    }

    static int count(RecyclerView list) {
        // -1 is kept apart from 0, which means the adapter is set but the list is empty.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
