/*
 * Signs in and checks that the key backup starts in auto mode, then opens the passphrase page from
 * the chat settings. It saves a mismatched passphrase and then a matching one. After the second
 * save it waits for the confirmation text and for the Matrix session to be ready again; the loaded
 * backup mode must then be manual.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.core.mtrx.MtrxKeys;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.ui.activities.MtrxPassphraseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 118: a user whose keys are backed up automatically sets up her own passphrase from the chat
 * settings; the backup then runs in manual mode. A passphrase not confirmed the same is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job118SetUpPassphraseTest {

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
    public void aConfirmedPassphraseMovesTheBackupToManual() {
        MainActivity main = host.signIn("alice", "2468");
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        assertEquals(MtrxKeys.MODE_AUTO, MtrxControl.getInstance().getBeysBackupLoadedMode());
        MtrxGlobalsSettingsActivity settings = ChatHost.openChatSettings(main);
        settings.findViewById(R.id.openManagePassphrase).performClick();
        MtrxPassphraseActivity page = AppHost.open(MtrxPassphraseActivity.class, AppHost.nextScreen(settings));

        // "harbour" against "harbor" differ by one letter, enough to fail the match and show the
        // error.
        type(page, "blue harbour", "blue harbor");
        assertEquals(View.VISIBLE, page.findViewById(R.id.passphrase_error).getVisibility());
        type(page, "blue harbour", "blue harbour");
        // The confirmation is matched against the app's own string resource, so the check holds in
        // any language.
        AppHost.waitFor("the confirmation", () -> page.getString(R.string.mtrx_popup_passphrase_change_confirmed)
                .equals(((TextView) page.findViewById(R.id.explanation_text)).getText().toString()));
        // The mode is read only after the session is ready again following the change.
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        assertEquals(MtrxKeys.MODE_MANUAL, MtrxControl.getInstance().getBeysBackupLoadedMode());
    }

    /**
     * Fills the passphrase, then the confirmation, then clicks save; each call is one save attempt
     * on the same page.
     */
    private static void type(MtrxPassphraseActivity page, String passphrase, String confirmation) {
        ((TextView) page.findViewById(R.id.passphrase)).setText(passphrase);
        ((TextView) page.findViewById(R.id.confirm_passphrase)).setText(confirmation);
        page.findViewById(R.id.save).performClick();
    }
}
