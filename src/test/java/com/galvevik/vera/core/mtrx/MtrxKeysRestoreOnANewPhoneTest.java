/*
 * Each test signs in on a host started before it, waits for the chat session to be ready, then
 * calls ChatHost.newPhone and compares backup versions. backupVersion reads from the current
 * session, so it is only called once a session is ready. One test expects the existing automated
 * backup to be trusted on the new phone. The other makes the backup manual, answers three prompts
 * wrongly, and resets at the fourth.
 */
package com.galvevik.vera.core.mtrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.view.View;

import com.galvevik.vera.AppHost;
import com.galvevik.vera.ChatHost;
import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The key-backup state machine on a new phone (a backup exists, not trusted there): a backup made
 * with the automated passphrase is restored without asking; one made with the user's passphrase
 * asks for it again after a wrong one (with the retry text), and the fourth prompt offers a
 * reset, which makes a new automated backup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MtrxKeysRestoreOnANewPhoneTest {

    /**
     * One host per test: created in start, stopped in stop.
     */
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
    public void anAutomatedBackupIsRestoredWithoutAsking() {
        MainActivity main = host.signIn("alice", "2468");
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        // Read on the first phone, before newPhone replaces the session, so it can be compared
        // with the version trusted afterwards.
        String version = backupVersion();
        ChatHost.newPhone(host, main);
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        // An equal version shows the existing backup was restored, not a new one made.
        assertEquals(version, MtrxControl.getInstance().getMXSession().getCrypto().getCryptoStore().getTrustedBackupVersion());
        assertEquals(MtrxKeys.MODE_AUTO, MtrxControl.getInstance().getBeysBackupLoadedMode());
    }

    @Test
    public void wrongPassphrasesAreAskedAgainThenAResetMakesANewAutomatedBackup() {
        MainActivity main = host.signIn("alice", "2468");
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        // Setting a passphrase makes the backup manual. Its version is read right after, for the
        // final comparison.
        ChatHost.setPassphrase(main, "blue harbour");
        String manual = backupVersion();
        MainActivity again = ChatHost.newPhone(host, main);
        // On a new phone a manual backup makes the state wait for verification of the passphrase,
        // not for its setup as under the forced policy.
        AppHost.waitFor("the passphrase wait", () -> MtrxControl.getInstance().getState().state
                == MtrxControl.State.WAIT_MANUAL_PASSPHRASE_VERIFICATION);
        again.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        again.findViewById(R.id.layout_chat).performClick();
        AppHost.open(MtrxMainActivity.class, AppHost.nextScreen(again));

        // Holds the latest prompt across iterations, so each wait can tell a new dialog from the
        // one before.
        Dialog[] prompt = new Dialog[1];
        for (int i = 0; i < 4; i++) {
            // The wait only ends on a dialog other than this one that is showing and has a
            // passphrase field. This keeps a just-answered prompt from counting twice.
            Dialog before = prompt[0];
            AppHost.waitFor("prompt " + i, () -> (prompt[0] = ShadowDialog.getLatestDialog()) != before && prompt[0].isShowing()
                    && prompt[0].findViewById(R.id.passphrase) != null);
            // Traced: i=0 is the first prompt, with no error; i=1, 2 and 3 follow a wrong
            // passphrase, with the retry error shown.
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, prompt[0].findViewById(R.id.passphrase_error).getVisibility());
            // Only the fourth prompt (i=3) offers the reset.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, prompt[0].findViewById(R.id.reset).getVisibility());
            // "blue harbor" differs from the stored "blue harbour", so each of the first three
            // prompts is answered wrongly. The fourth is left for the reset.
            if (i < 3) ChatHost.typeInPassphraseDialog(prompt[0], "blue harbor");
        }
        prompt[0].findViewById(R.id.reset).performClick();
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        // A version different from the manual one shows that the reset made a new backup.
        assertNotEquals(manual, backupVersion());
        assertEquals(MtrxKeys.MODE_AUTO, MtrxControl.getInstance().getBeysBackupLoadedMode());
    }

    /**
     * The version of the backup the current session holds. This throws if no session or backup is
     * loaded.
     */
    private static String backupVersion() {
        return MtrxControl.getInstance().getMXSession().getCrypto().getKeysBackup().getMKeysBackupVersion().getVersion();
    }
}
