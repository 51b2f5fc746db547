/*
 * Takes the change-password form through five saves. Two fail the app's own check and show inline
 * errors, one is refused by the platform as too simple, and one is refused as too short after the
 * stored policy is edited behind the app's back. The last is accepted. save fills both fields and
 * taps save. error asserts that the inline error view is shown and returns its text, while the
 * platform's answers are read from the popup.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.core.models.PasswordPolicy;
import com.galvevik.vera.ui.activities.SettingsAccountActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 99: Settings > Account > change password. The local policy check shows its errors inline;
 * a password the platform refuses as too short shows its minimum length; an accepted one is
 * confirmed and the platform logs in with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job099ChangePasswordTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void inlineErrorsThenTheServerAnswer() throws Exception {
        host = AppHost.start();
        SettingsAccountActivity account = ScreenHost.openAccountSettings(host);
        // The first save happens only after the app holds a password policy.
        AppHost.waitFor("the password policy", () -> PasswordPolicy.getCurrent() != null);
        ((View) account.findViewById(R.id.expand_change_password).getParent()).performClick();

        save(account, "12", "12");
        // "12" has two characters, so the expected text is the too-short line formatted with 4.
        // Every inline error line ends with a newline, including the last.
        assertEquals(account.getString(R.string.settings_account_pwd_error_tooshort, 4) + "\n", error(account));
        // "13a9" holds a letter and differs from "1399", so two lines are expected: the
        // digits-only line first, then the not-equal line.
        save(account, "13a9", "1399");
        assertEquals(account.getString(R.string.settings_account_pwd_error_digits_only) + "\n"
                + account.getString(R.string.settings_account_pwd_error_not_equal) + "\n", error(account));

        // the platform's own check: no sequence of three digits
        save(account, "1234", "1234");
        assertEquals(account.getString(R.string.settings_account_pwd_error_toosimple), ScreenHost.popup());

        // the administrator raises the minimum length after the app read the policy
        synchronized (host.server.lock()) {
            // The server's lock object keeps the account JSON in a private field named account,
            // which reflection reaches. The edit is made while holding that same monitor, so any
            // code synchronizing on it never sees the change half done.
            java.lang.reflect.Field f = host.server.lock().getClass().getDeclaredField("account");
            f.setAccessible(true);
            ((JsonObject) f.get(host.server.lock())).getAsJsonObject("passwordPolicy").addProperty("minLength", 6);
        }
        // "13579" passes the app's own check but is shorter than the new minimum of 6, so the
        // platform refuses it.
        save(account, "13579", "13579");
        assertEquals(account.getString(R.string.settings_account_pwd_error_tooshort, 4), ScreenHost.popup());

        // Six digits meet the raised minimum and contain no run of three consecutive digits, so
        // this save is expected to succeed.
        save(account, "135790", "135790");
        assertEquals(account.getString(R.string.settings_account_pwd_update_success), ScreenHost.popup());
    }

    /**
     * Both fields are set before the tap, so the password and its confirmation are checked as a
     * pair.
     */
    private static void save(SettingsAccountActivity account, String password, String confirm) {
        ((EditText) account.findViewById(R.id.new_password)).setText(password);
        ((EditText) account.findViewById(R.id.confirm_new_password)).setText(confirm);
        ScreenHost.tap(account, R.id.save_change_password);
    }

    private static String error(SettingsAccountActivity account) {
        // Asserting visibility first stops stale text in a hidden error view from passing.
        assertEquals(View.VISIBLE, account.findViewById(R.id.change_password_error).getVisibility());
        return ((TextView) account.findViewById(R.id.change_password_error)).getText().toString();
    }
}
