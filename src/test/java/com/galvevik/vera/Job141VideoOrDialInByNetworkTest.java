/*
 * Checks that joining a Zoom meeting number depends on the active network. On LTE mobile data the
 * join yields the video link. With no network it yields nothing, shows the no-network notice and
 * sends no dial-in request to the stub server. The meeting-room setup, screen-opening,
 * network-faking and join helpers come from the other Job14x tests.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * How a Zoom meeting number is joined, by the phone's network: 4G data gives the video link like
 * Wi-Fi; without a network the user is told, and nothing is dialled or opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job141VideoOrDialInByNetworkTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        // System properties outlive a test in the same JVM, so the seed property is cleared for
        // the next test.
        System.clearProperty("stubs.server.seed");
    }

    @Test
    public void fourGGivesVideoAndNoNetworkGivesANotice() throws Exception {
        host = Job140StartMyZoomMeetingTest.startWithMeetingRooms();
        ZoomAppLauncherActivity zoom = Job140StartMyZoomMeetingTest.openFromSettings(host, R.id.settings_zoom, ZoomAppLauncherActivity.class);

        Job141JoinZoomMeetingTest.network(zoom, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // The typed number "555 12" comes back in the link without its space.
        assertEquals("https://zoom.us/j/55512", Job140StartMyZoomMeetingTest.join(zoom, "555 12").getDataString());

        // A network type of -1 with an unknown subtype leaves the phone with no usable network.
        Job141JoinZoomMeetingTest.network(zoom, -1, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertNull(Job140StartMyZoomMeetingTest.join(zoom, "555 12"));
        assertEquals(zoom.getString(R.string.zoom_error_no_network), ScreenHost.popup().split("\n")[0]);
        assertFalse(host.server.requests().stream().anyMatch(r -> r.contains("openNumber")));
    }
}
