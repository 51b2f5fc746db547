package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 55: the conference's members are listed from its picture, and one of them is dropped from its row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job055ConferenceMembersDropOneTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aMemberIsDroppedFromTheList() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.twoLines(host, "+4790000055", "+4790000056");
        CallHost.option(screen, R.id.button_merge);
        AppHost.waitFor("the conference", () -> screen.getCurrentCall().isConference());

        screen.findViewById(R.id.profile_image).performClick();
        AppHost.idle();
        RecyclerView members = screen.findViewById(R.id.conference_list_members);
        members.measure(0, 0);
        members.layout(0, 0, 1000, 2000);
        assertEquals(3, members.getAdapter().getItemCount());
        members.getChildAt(2).findViewById(R.id.conference_member_options_button).performClick();

        AppHost.waitFor("two members left", () -> screen.getCurrentCall().getConferencesParties().length == 2);
        assertEquals(1, host.server.callLines().size());
    }
}
