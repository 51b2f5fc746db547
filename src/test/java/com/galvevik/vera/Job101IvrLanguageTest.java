/*
 * Waits for the IVR language radio group to fill with three choices and checks the current label.
 * It then picks the second choice and expects the profile's specificLanguage code, the current
 * label and the radio's checked state all to follow.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.SettingsAccountActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 101: Settings > Account > IVR language: the platform's languages, the chosen one stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job101IvrLanguageTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theChosenLanguageIsStored() throws Exception {
        host = AppHost.start();
        SettingsAccountActivity account = ScreenHost.openAccountSettings(host);
        RadioGroup languages = account.findViewById(R.id.radio_group_ivr_language);
        // The radios are filled in after the screen opens, so the count of three is awaited before
        // any radio is read.
        AppHost.waitFor("the IVR languages", () -> languages.getChildCount() == 3);
        assertEquals("English (English)", Job012MainScreenDashboardTest.text(account, R.id.ivr_language_current_label));
        ((View) account.findViewById(R.id.expand_ivr_language).getParent()).performClick();

        // Index 1 is the second radio. Its text is asserted before the click, so a different order
        // fails here instead of showing up later as a wrong stored code.
        RadioButton norwegian = (RadioButton) languages.getChildAt(1);
        assertEquals("Norwegian (Norsk)", norwegian.getText().toString());
        norwegian.performClick();
        // The stored choice shows up as the code "nb" on the current profile, polled until it
        // appears.
        AppHost.waitFor("the profile in Norwegian", () -> "nb".equals(UserProfile.getCurrent().user.specificLanguage));
        assertEquals("Norwegian (Norsk)", Job012MainScreenDashboardTest.text(account, R.id.ivr_language_current_label));
        assertTrue(norwegian.isChecked());
    }
}
