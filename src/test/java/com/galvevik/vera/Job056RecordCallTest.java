package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 56: start and stop recording a call from the call options; the screen says it records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job056RecordCallTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void recordingStartsAndStops() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.talkingLine(host, "+4790000056");
        View recording = screen.findViewById(R.id.caller_record_notification);
        assertEquals(View.INVISIBLE, recording.getVisibility());

        CallHost.option(screen, R.id.button_start_record);
        AppHost.waitFor("the recording label", () -> recording.getVisibility() == View.VISIBLE);

        CallHost.option(screen, R.id.button_stop_record);
        AppHost.waitFor("the recording label gone", () -> recording.getVisibility() == View.INVISIBLE);
    }
}
