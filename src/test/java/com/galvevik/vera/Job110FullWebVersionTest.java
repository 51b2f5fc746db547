/*
 * Drives the signed-in app from Settings to the in-app web view under Robolectric, then checks
 * what the web view was given: the URL it loaded, its JavaScript setting and the interface
 * registered under "Vera". It then hands a tel: link to the view's client and reads the intent
 * that follows.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galvevik.vera.ui.activities.IstraWebViewActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 110: Settings > full version asks the platform for its web portal and opens it in the
 * app's web view, with JavaScript and the app's bridge; a phone number link goes to the dialer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job110FullWebVersionTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theWebPortalOpensInTheApp() throws Exception {
        host = AppHost.start();
        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        ScreenHost.tap(settings, R.id.settings_full_version);
        IstraWebViewActivity web = ScreenHost.follow(settings, IstraWebViewActivity.class);

        WebView view = web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        // The expected address is built from the stub server's base URL, so the check follows
        // wherever that server runs.
        assertEquals(host.server.baseUrl() + "/web/login", shadow.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("Vera"));

        // A true return means the client handles the link itself instead of letting the web view
        // load it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "tel:4117"));
        // The dial intent started by the client is read as the next screen the web activity asked
        // for.
        Intent dial = AppHost.nextScreen(web);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4117", dial.getDataString());
    }
}
