package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.activities.GroupCallLogsDetailActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 43: a caller of the group is called back as the group, from the group call history's row
 * and from the thread's detail: the platform places the call from the group's number and the
 * mobile dials the platform's pilot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job043CallBackAsTheGroupTest {

    private static final String AS_GROUP = "POST /restletrouter/v2/mobile/service/openNumber -> 200";

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theCallerIsCalledBackAsTheGroup() throws Exception {
        host = AppHost.start();
        CallHost.phoneApp();
        host.server.setRemoteAnswerMs(-1);
        MainActivity main = CallHost.focus(host.signIn("alice", "2468"));
        main.findViewById(R.id.acd_group_history_container).performClick();
        GroupCallLogsActivity logs = ScreenHost.follow(main, GroupCallLogsActivity.class);
        RecyclerView notProcessed = Job066GroupCallsNotProcessedAndThreadTest.tab(logs, 0);
        AppHost.waitFor("the calls", () -> Job066GroupCallsNotProcessedAndThreadTest.count(notProcessed) == 2);

        RecyclerView.ViewHolder row = notProcessed.findViewHolderForAdapterPosition(1);
        row.itemView.findViewById(R.id.group_call_button).performClick();
        assertEquals("+4722334999", CallHost.nativeCall());
        assertTrue(host.server.requests().contains(AS_GROUP));
        AppHost.waitFor("the line to the caller", () -> host.server.callLines().size() == 1);
        host.server.remoteHangUp(host.server.callLines().get(0));

        row.itemView.findViewById(R.id.item).performClick();
        GroupCallLogsDetailActivity detail = ScreenHost.follow(logs, GroupCallLogsDetailActivity.class);
        detail.findViewById(R.id.group_call_button).performClick();
        assertEquals("+4722334999", CallHost.nativeCall());
        assertEquals(2, host.server.requests().stream().filter(AS_GROUP::equals).count());
        AppHost.waitFor("the line to the caller", () -> host.server.callLines().size() == 1);
    }
}
