/*
 * Checks the USSD form of two-step login. After the password step, the app places a call to the
 * USSD string through the telecom activity, shows a waiting message and hides the code field, and
 * it then reaches the main screen. Setup registers a telecom activity so that the call intent can
 * be resolved at all. The test collects every screen started until the main screen appears, and
 * inspects the first of them as the call.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 4: a USSD two-step account: the app dials the platform's USSD pattern with its token through
 * the phone's telecom app, shows the waiting text, then logs in with the token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job004TwoStepLoginByUssdTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        AppHost.grantBootPermissions();
        // The device's telecom app, which takes ACTION_CALL on tel: numbers.
        Application app = ApplicationProvider.getApplicationContext();
        ComponentName telecom = new ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(telecom);
        // Resolving an implicit startActivity needs the DEFAULT category in the filter. Together
        // with the tel scheme, this matches an intent such as ACTION_CALL on tel:*141*123456#.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(telecom, filter);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theUssdCallGoesOutAndTheTokenLogsIn() throws Exception {
        LoginActivity login = AppHost.openLauncher();
        AppHost.typeLogin(login, "alice.ussd", "2468");
        List<Intent> started = new ArrayList<>();
        // Every started intent is collected, not only the last, because the call is started before
        // the main screen. The wait ends only on an intent whose component is MainActivity.
        AppHost.waitFor("the main screen", () -> {
            Intent i = AppHost.nextScreen(login);
            if (i != null) started.add(i);
            return i != null && i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
        });
        Intent call = started.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("com.android.server.telecom", call.getPackage());
        // The dialled part must be star, 141, star, exactly six digits, then hash, for example
        // *141*123456#. The value is passed as the failure message, so a mismatch shows what was
        // dialled.
        assertTrue(call.getData().getSchemeSpecificPart(), call.getData().getSchemeSpecificPart().matches("\\*141\\*\\d{6}#"));
        assertEquals(login.getString(R.string.text_2_step_USSD_login_wait),
                ((TextView) login.findViewById(R.id.welcome_text)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.pin_code).getVisibility());
    }
}
