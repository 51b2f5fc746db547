package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.galvevik.vera.core.models.Sspr;
import com.galvevik.vera.ui.activities.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 7: the login screen asks the platform's own (pinned) host, RestTarget.SSPR_BASE_URL, for the
 * password-recovery link. That host can't be reached here, so no link is known: the link stays
 * hidden.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job007PasswordRecoveryLinkTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        AppHost.grantBootPermissions();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void withoutALinkTheLinkIsHidden() {
        LoginActivity login = AppHost.openLauncher();
        AppHost.waitFor("the SSPR answer", () -> EventBus.getDefault().getStickyEvent(Sspr.class) != null);
        AppHost.idle();
        View link = login.findViewById(R.id.link_password_issues);
        assertEquals(View.GONE, link.getVisibility());
        assertNull(Sspr.getInstance().sspr);
    }
}
