/*
 * Runs one Robolectric test against a stub server whose seed is a copy of the shared seed data
 * with one policy value swapped. The test drives the app from the launcher through login and the
 * main screen to the chat screen, then to the passphrase page. The order matters: the key state
 * must reach its setup wait before the chat screen opens, and the chat screen must stay open while
 * the passphrase is saved, so its rooms fragment can be watched turning visible.
 */
package com.galvevik.vera.core.mtrx;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.AppHost;
import com.galvevik.vera.ChatHost;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxPassphraseActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Server;

/**
 * The key-backup state machine under the enterprise policy "ForceManualPassphrase": a first
 * connection waits for the user's passphrase (no rooms shown), and setting it up makes the chat
 * ready in manual mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MtrxKeysBackupPolicyTest {

    /**
     * Assigned by the test and stopped in stop. The app learns this server's address through
     * baseUrl().
     */
    private Server server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aForcedManualPolicyWaitsForThePassphraseThenIsReady() throws Exception {
        // The copy goes to a temp file, so the shared seed stays unchanged for other tests.
        // replace changes every occurrence of the policy text.
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, Files.readString(Paths.get("stubs/server/data/seed.json"))
                .replace("UserChoiceOfAutomatedOrManualPassphrase", "ForceManualPassphrase"));
        server = Server.start(0, seed);
        // The domain is stored before the launcher opens, so the login goes to this server.
        Domain.storeDomain(ApplicationProvider.getApplicationContext(), server.baseUrl());
        AppHost.grantBootPermissions();
        Activity login = AppHost.openLauncher();
        AppHost.typeLogin(login, "alice", "2468");
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so a one-element array carries the next screen's intent
        // out of the wait.
        AppHost.waitFor("the main screen", () -> (next[0] = AppHost.nextScreen(login)) != null);
        MainActivity main = AppHost.open(MainActivity.class, next[0]);

        // Waiting here before opening the chat screen means the screen is created with the setup
        // wait already in force, so the state text asserted below is the setup one.
        AppHost.waitFor("the passphrase wait", () -> MtrxControl.getInstance().getState().state
                == MtrxControl.State.WAIT_MANUAL_PASSPHRASE_SETUP);
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        main.findViewById(R.id.layout_chat).performClick();
        MtrxMainActivity chat = AppHost.open(MtrxMainActivity.class, AppHost.nextScreen(main));
        assertEquals(chat.getString(R.string.mtrx_state_wait_setup_passphrase),
                ((TextView) chat.findViewById(R.id.mtrx_state)).getText().toString());
        // While the passphrase is awaited, the rooms are hidden rather than shown empty.
        assertEquals(View.GONE, chat.findViewById(R.id.mtrxRoomsFragment).getVisibility());

        Activity settings = ChatHost.openChatSettings(main);
        settings.findViewById(R.id.openManagePassphrase).performClick();
        MtrxPassphraseActivity page = AppHost.open(MtrxPassphraseActivity.class, AppHost.nextScreen(settings));
        ((TextView) page.findViewById(R.id.passphrase)).setText("blue harbour");
        ((TextView) page.findViewById(R.id.confirm_passphrase)).setText("blue harbour");
        // Both fields hold the same text before saving.
        page.findViewById(R.id.save).performClick();
        // Readiness is seen through the rooms fragment that was GONE above becoming VISIBLE.
        AppHost.waitFor("the rooms", () -> chat.findViewById(R.id.mtrxRoomsFragment).getVisibility() == View.VISIBLE);
        assertEquals(MtrxKeys.MODE_MANUAL, MtrxControl.getInstance().getBeysBackupLoadedMode());
    }
}
