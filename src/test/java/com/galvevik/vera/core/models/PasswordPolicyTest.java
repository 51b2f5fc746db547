/*
 * Policies are read with Gson, so any field missing from the JSON keeps its default. In the first
 * policy "active" is absent, so minLength 6 is not applied.
 */
package com.galvevik.vera.core.models;

import static org.junit.Assert.assertEquals;

import com.galvevik.vera.R;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local password check: digits only always, length bounds only while the policy is active. */
@RunWith(RobolectricTestRunner.class)
public class PasswordPolicyTest {

    @Test
    public void digitsOnlyAlwaysAndLengthOnlyWhenActive() {
        PasswordPolicy inactive = new Gson().fromJson("{\"minLength\": 6}", PasswordPolicy.class);
        // An empty password gets only the empty error, not the digits-only error as well.
        assertEquals(Collections.singletonList(R.string.settings_account_pwd_error_empty), inactive.checkPolicy(""));
        assertEquals(Collections.singletonList(R.string.settings_account_pwd_error_digits_only), inactive.checkPolicy("12a4"));
        // "12" is shorter than minLength 6 but passes, because the policy is inactive.
        assertEquals(Collections.emptyList(), inactive.checkPolicy("12"));

        PasswordPolicy active = new Gson().fromJson("{\"active\": true, \"minLength\": 6}", PasswordPolicy.class);
        // "12a" fails both rules, and the errors come in this order: digits first, then too short.
        assertEquals(Arrays.asList(R.string.settings_account_pwd_error_digits_only, R.string.settings_account_pwd_error_tooshort),
                active.checkPolicy("12a"));
        assertEquals(Collections.emptyList(), active.checkPolicy("135790"));
        // 129 sevens are digits only and longer than 6, so the only error is too long.
        assertEquals(Collections.singletonList(R.string.settings_account_pwd_error_toolong),
                active.checkPolicy(new String(new char[129]).replace('\0', '7')));
    }
}
