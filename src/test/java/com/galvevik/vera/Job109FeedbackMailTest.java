/*
 * Registers an app that answers mailto SENDTO intents, opens settings, taps Feedback, and checks
 * the started mail intent: its data, recipient, subject, and a body carrying the user's name, IDs
 * and phone.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 109: Settings > Feedback writes a mail to support in the phone's mail app, with my details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job109FeedbackMailTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void feedbackOpensTheMailApp() throws Exception {
        host = AppHost.start();
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        // Registered first, so the feedback mail has an app that handles it.
        ScreenHost.installApp("org.example.mail", mail);
        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));

        ScreenHost.tap(settings, R.id.settings_feedback);
        Intent sent = ScreenHost.next(settings);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The data is a bare "mailto:" URI; the recipient is carried as a one-element EXTRA_EMAIL
        // array instead.
        assertEquals("mailto:", sent.getDataString());
        assertArrayEquals(new String[]{"help@feedback.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback on Vera", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The body must open with the name line and the start of the IDs line, and must contain
        // the phone line between newlines; whatever follows "42 / " is not checked. The body
        // itself is the failure message.
        assertTrue(body, body.startsWith("Name: Alice Berg\nIDs: 42 / ") && body.contains("\nPhone: +4791234567\n"));
    }
}
