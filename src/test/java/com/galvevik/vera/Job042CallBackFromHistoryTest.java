package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 42: a missed caller is called back from the call history's row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job042CallBackFromHistoryTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theCallerIsCalledBack() throws Exception {
        host = AppHost.start();
        CallHost.phoneApp();
        Activity main = CallHost.focus(host.signIn("alice", "2468"));
        main.findViewById(R.id.layout_calls).performClick();
        Activity history = CallHost.focus(ScreenHost.follow(main, com.galvevik.vera.ui.activities.HistoryActivity.class));

        ArrayList<View> found = new ArrayList<>();
        AppHost.waitFor("Frank's missed call", () -> {
            history.getWindow().getDecorView().findViewsWithText(found, "Frank Hansen", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        View row = found.get(0);
        while (row.findViewById(R.id.call_button) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.call_button).performClick();
        assertEquals("+4790011223", CallHost.nativeCall());
    }
}
