/*
 * Creates a second device for ALICE by a direct password login to the homeserver's client login
 * endpoint. The test then signs in through the app, opens chat settings and the devices screen,
 * and finds that device's row by its display name. Verifying the device must change the row's
 * state text to the verified string and hide its verify button; revoking it must remove the row.
 * The oldPhone method lays the list out on every call, because a RecyclerView has children only
 * after a layout pass.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxDevicesActivity;
import com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 137: another of her chat devices is verified, then revoked, from the devices list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job137VerifyAndRevokeDeviceTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void anotherDeviceIsVerifiedThenRevoked() throws Exception {
        // alice signed in to the chat on another phone earlier
        HttpResponse<String> login = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(host.server.homeServerUrl() + "_matrix/client/r0/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"m.login.password\",\"user\":\"nordvik_42_V4100\","
                        + "\"password\":\"mx-alice-secret\",\"initial_device_display_name\":\"Old phone\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The rest of the test needs that device to exist, so the login has to succeed.
        assertEquals(200, login.statusCode());

        MainActivity main = host.signIn("alice", "2468");
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        MtrxGlobalsSettingsActivity settings = ChatHost.openChatSettings(main);
        settings.findViewById(R.id.openManageDevices).performClick();
        MtrxDevicesActivity devices = AppHost.open(MtrxDevicesActivity.class, AppHost.nextScreen(settings));
        AppHost.waitFor("the old phone", () -> oldPhone(devices) != null);

        oldPhone(devices).findViewById(R.id.verified_button).performClick();
        AppHost.waitFor("the verification", () -> devices.getString(R.string.mtrx_device_verified_text).equals(
                ((TextView) oldPhone(devices).findViewById(R.id.device_state)).getText().toString()));
        // Once the device is verified, the verify button is GONE, not just disabled.
        assertEquals(View.GONE, oldPhone(devices).findViewById(R.id.verified_button).getVisibility());

        oldPhone(devices).findViewById(R.id.revoke_button).performClick();
        // The row is polled until oldPhone returns null, meaning no laid-out child carries the
        // name "Old phone".
        AppHost.waitFor("the old phone to go", () -> oldPhone(devices) == null);
    }

    private static View oldPhone(MtrxDevicesActivity devices) {
        RecyclerView list = devices.findViewById(R.id.devices_list);
        // A fixed 1080 by 4000 pixel measure and layout makes the list bind rows; without it,
        // getChildCount can be zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Old phone".equals(((TextView) row.findViewById(R.id.device_name)).getText().toString())) return row;
        }
        // Returns null when no laid-out row matches; the waits use this both to find the device
        // and to await its removal.
        return null;
    }
}
