package com.galvevik.vera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.RestClient;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Dispatcher;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.Server;

/**
 * Job 152, on a platform of the legacy softphone API (SoftphoneOverGsmNewAPI, no softphone
 * settings v2): the profile fetched at login sends whether the mobile takes VoIP (no: on cellular
 * data); on Wi-Fi the user allows the softphone over the home network and it is sent again (yes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job152NetworkStateSentTest {

    private static final String PUT = "PUT /restletrouter/v2/mobile/config/Extension/";

    private Server server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theVoipStateIsSentAtLoginAndWhenTheSettingChanges() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/data/seed.json")), StandardCharsets.UTF_8)
                .replace("\"isSoftphoneOverGsmNewAPI\": false", "\"isSoftphoneOverGsmNewAPI\": true")
                .replace("\"isSoftphoneSettingsV2\": true", "\"isSoftphoneSettingsV2\": false");
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.getBytes(StandardCharsets.UTF_8));
        server = Server.start(0, file);
        Domain.storeDomain(App.getAppContext(), server.baseUrl());
        AppHost.grantBootPermissions();
        Activity login = AppHost.openLauncher();
        AppHost.typeLogin(login, "alice", "2468");
        AppHost.waitFor("the state sent at login", () -> server.requests().stream().anyMatch(r -> r.startsWith(PUT)));
        AppHost.waitFor("the profile", () -> UserProfile.getCurrent() != null);
        // Login sends the state from two or three background senders; like a user, the test changes
        // the setting once all of them are answered, so that a late one can't overwrite the new state.
        Method executor = EventBus.class.getDeclaredMethod("getExecutorService");
        executor.setAccessible(true);
        ThreadPoolExecutor senders = (ThreadPoolExecutor) executor.invoke(EventBus.getDefault());
        Dispatcher http = RestClient.getInstance().getOkClient().dispatcher();
        int[] quiet = {0};
        AppHost.waitFor("the sends at login to end", () -> (senders.getTaskCount() == senders.getCompletedTaskCount()
                && http.runningCallsCount() + http.queuedCallsCount() == 0 ? ++quiet[0] : (quiet[0] = 0)) > 2);

        shadowOf(App.getAppContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        Settings.setSoftphoneOverHomeNetwork(App.getAppContext(), true);
        AppHost.waitFor("VoIP on Wi-Fi sent", () -> UserProfile.getCurrent().useSoftphoneOverGSM);
    }
}
