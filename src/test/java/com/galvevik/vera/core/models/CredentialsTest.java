/*
 * Uses one Credentials object against the app's storage. It resets first so that state from
 * elsewhere cannot leak in, then changes fields on a SessionCredentials and checks isLogged after
 * each change. Finally it saves the session and softphone credentials and resets again to show
 * that the stored state is cleared.
 */
package com.galvevik.vera.core.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login state Credentials gives: logged in with a token and no error but "server offline",
 * never while a two-step login is pending, and no longer after a reset.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    private final Context app = ApplicationProvider.getApplicationContext();

    @Test
    public void theLoginStateFollowsTokenErrorAndTwoStep() {
        Credentials credentials = new Credentials();
        credentials.resetCredentials(app);
        Credentials.SessionCredentials session = credentials.getSessionCredentials(app);
        assertFalse(session.isLogged());
        // An empty token counts as no token.
        session.setApplicationToken("");
        assertFalse(session.isLogged());

        session.setApplicationToken("token");
        assertTrue(session.isLogged());
        // SERVER_OFFLINE is the one error code that keeps a token-holding session logged in;
        // not-authorized, on the next lines, does not.
        session.setAdditionalErrorCode(Credentials.SERVER_OFFLINE);
        assertTrue(session.isLogged());
        session.setAdditionalErrorCode(Credentials.ERROR_LOGIN_NOT_AUTHORIZED);
        assertFalse(session.isLogged());
        session.setAdditionalErrorCode(-1);
        session.setTwoStepsAuthentication(true);
        assertFalse(session.isLogged());
        session.setTwoStepsAuthentication(false);

        // At this point the session holds a token and has two-step off, so the false after the
        // reset shows that the saved state was cleared.
        credentials.saveSessionCredentials(app, session);
        credentials.saveSoftphoneCredentials(app, "{\"serverAddress\":\"127.0.0.1\"}");
        credentials.resetCredentials(app);
        assertFalse(credentials.getSessionCredentials(app).isLogged());
        assertNull(credentials.getSoftphoneCredentials(app));
    }
}
