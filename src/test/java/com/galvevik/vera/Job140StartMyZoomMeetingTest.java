package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 140: Settings > Zoom > start my meeting opens my personal room's start link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job140StartMyZoomMeetingTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        System.clearProperty("stubs.server.seed");
    }

    /** The platform with an account that has a Zoom personal room and a Coligo room. */
    public static AppHost startWithMeetingRooms() throws IOException {
        ScreenHost.seedWith(seed -> {
            JsonObject services = seed.getAsJsonObject("account").getAsJsonObject("externalServices");
            services.add("Zoom", JsonParser.parseString("{\"id\":\"zoom-alice\",\"dialInNumber\":\"+4721010000\","
                    + "\"PersonalRoom\":{\"room\":\"8123456789\",\"zoomUrl\":\"https://zoom.us/j/8123456789\"},"
                    + "\"rooms\":[{\"room\":\"8123456789\",\"label\":\"My room\",\"zoomUrl\":\"https://zoom.us/j/8123456789\","
                    + "\"zoomUrlPrivate\":\"https://zoom.us/s/8123456789?zak=alice\"}]}"));
            services.add("Coligo", JsonParser.parseString("{\"PersonalColigoRoom\":{\"coligoUrl\":\"https://meet.example.com/alice\","
                    + "\"coligoUrlPrivate\":\"https://meet.example.com/alice?host=alice\"}}"));
        });
        return AppHost.start();
    }

    /** Signs in and opens a meeting screen from its Settings row. */
    public static <T extends Activity> T openFromSettings(AppHost host, int row, Class<T> screen) {
        Activity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        ScreenHost.tap(settings, row);
        return ScreenHost.follow(settings, screen);
    }

    /** Taps one of the screen's buttons (start, join, invite) and gives what it starts, if anything. */
    public static Intent button(Activity screen, int index) {
        ((ViewGroup) screen.findViewById(R.id.layout_buttons)).getChildAt(index).performClick();
        AppHost.idle();
        return AppHost.nextScreen(screen);
    }

    /** Types a meeting in the join dialog that the join button opened, and joins it. */
    public static Intent join(FragmentActivity screen, String meeting) {
        button(screen, 1);
        android.view.View dialog = screen.getSupportFragmentManager().findFragmentByTag("fragment_dialog_join").getView();
        ((EditText) dialog.findViewById(R.id.join_meeting_field)).setText(meeting);
        dialog.findViewById(R.id.join_meeting_button).performClick();
        AppHost.idle();
        return AppHost.nextScreen(screen);
    }

    @Test
    public void myPersonalRoomStarts() throws Exception {
        host = startWithMeetingRooms();
        ZoomAppLauncherActivity zoom = openFromSettings(host, R.id.settings_zoom, ZoomAppLauncherActivity.class);
        Intent start = button(zoom, 0);
        assertEquals(Intent.ACTION_VIEW, start.getAction());
        assertEquals("https://zoom.us/s/8123456789?zak=alice", start.getDataString());
    }
}
