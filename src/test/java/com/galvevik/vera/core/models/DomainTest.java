package com.galvevik.vera.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.rest.RestTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Domain.reset at start: after an update (another stored version) it clears a domain that is not
 * one of the app's platforms, keeps one that is, and leaves any domain alone within a version.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainTest {

    private final Context app = ApplicationProvider.getApplicationContext();

    @Test
    public void resetClearsOnlyAnUnknownDomainAfterAnUpdate() {
        Domain.storeDomain(app, "http://127.0.0.1:8080");
        assertFalse(Domain.reset(app));                          // same version: kept
        assertEquals("http://127.0.0.1:8080", Domain.getDomain(app));

        updatedFromAnOlderVersion();
        assertTrue(Domain.reset(app));                           // unknown after an update: cleared
        assertNull(Domain.getDomain(app));

        Domain.storeDomain(app, RestTarget.BASE_URL[0].toUpperCase());
        long firstLogin = Domain.getFirstLoginTimestamp(app);
        updatedFromAnOlderVersion();
        assertFalse(Domain.reset(app));                          // a platform of the app: kept
        assertEquals(RestTarget.BASE_URL[0].toUpperCase(), Domain.getDomain(app));
        assertEquals(firstLogin, Domain.getFirstLoginTimestamp(app));
        assertEquals(123012, app.getSharedPreferences("domain-storage", Context.MODE_PRIVATE).getInt("domainVersion", 0));
    }

    private void updatedFromAnOlderVersion() {
        app.getSharedPreferences("domain-storage", Context.MODE_PRIVATE).edit().putInt("domainVersion", 123000).commit();
    }
}
