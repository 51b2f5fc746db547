/*
 * Reuses the Zoom setup from the start-meeting test: its seeded account, its Settings helper and
 * its join-dialog helper. Before each join, network sets the phone's connection. On Wi-Fi, a
 * spaced meeting number and a full link each start a view intent with the expected URL. On mobile
 * data with a UMTS radio, the join starts no screen and places a native call instead.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 141: Settings > Zoom > join: on Wi-Fi a meeting number or a link opens the meeting's video
 * link; on a 3G data connection the number is joined by the account's audio dial-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job141JoinZoomMeetingTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        // System properties are JVM-wide, so clearing this one after each test keeps it from
        // reaching later tests.
        System.clearProperty("stubs.server.seed");
    }

    /** The phone's active network: Wi-Fi, or mobile data of that radio type (null: none). */
    public static void network(Context app, int type, int mobileRadio) {
        // A negative type means no active network; otherwise a connected NetworkInfo of that type
        // is set.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The data state is always connected here; only the radio type distinguishes the runs.
        shadowOf(phone).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(phone).setNetworkType(mobileRadio);
    }

    @Test
    public void byNumberOrLinkOnWifiAndByDialInOn3g() throws Exception {
        host = Job140StartMyZoomMeetingTest.startWithMeetingRooms();
        ZoomAppLauncherActivity zoom = Job140StartMyZoomMeetingTest.openFromSettings(host, R.id.settings_zoom, ZoomAppLauncherActivity.class);

        network(zoom, ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        // Spaces are dropped from the meeting number before it goes into the join link.
        assertEquals("https://zoom.us/j/987654321", Job140StartMyZoomMeetingTest.join(zoom, "987 654 321").getDataString());
        assertEquals("https://zoom.us/j/987654321?pwd=abc", Job140StartMyZoomMeetingTest.join(zoom, "https://zoom.us/j/987654321?pwd=abc").getDataString());

        CallHost.phoneApp();
        network(zoom, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertNull(Job140StartMyZoomMeetingTest.join(zoom, "987 654 321"));
        // The dial string starts with the seeded account's dialInNumber, then ",," and the meeting
        // number without spaces.
        assertTrue(CallHost.nativeCall().startsWith("+4721010000,,987654321"));
    }
}
