/*
 * Opens my profile card from the picture on the main screen and saves a screenshot. It checks the
 * number list and the call restrictions by flattening their views to text with texts.
 * openMyProfile taps the picture, confirms that ProfileActivity is the launched screen and opens
 * it. It returns the card once the name field shows the expected full name; the status-message
 * test also uses it to reach the card.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.ProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 95: my picture on the main screen opens my profile card: name, numbers and my call restrictions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job095MyProfileCardTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theCardShowsMeAndMyRestrictions() throws Exception {
        host = AppHost.start();
        ProfileActivity card = openMyProfile(host.signIn("alice", "2468"));
        // contains runs over the joined texts, so the number is found in any row of the list.
        assertTrue(texts(card.findViewById(R.id.profile_list)).contains("+4791234567"));
        View rules = card.findViewById(R.id.profile_restricted_call_rules);
        // The restrictions are shown only once loaded, so the test waits for their view to become
        // visible.
        AppHost.waitFor("my call restrictions", () -> rules.getVisibility() == View.VISIBLE);
        String restrictions = texts(rules);
        // The message argument prints the whole text when a check fails. Only the part up to " ("
        // is fixed, and the rest is not checked.
        assertTrue(restrictions, restrictions.contains("No premium-rate numbers ("));
        // A restriction that does not apply to me must not be listed.
        assertTrue(restrictions, !restrictions.contains("No international calls"));
        AppHost.screenshot(card, "job095-profile");
    }

    /** Taps my picture on the main screen and opens my profile card, once my name shows. */
    static ProfileActivity openMyProfile(MainActivity main) {
        main.findViewById(R.id.main_profile_pic).performClick();
        Intent next = AppHost.nextScreen(main);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        ProfileActivity card = AppHost.open(ProfileActivity.class, next);
        TextView name = card.findViewById(R.id.name);
        AppHost.waitFor("my card", () -> "Alice Berg".equals(name.getText().toString()));
        return card;
    }

    /** Every text under a view, one a line. */
    static String texts(View view) {
        // A TextView is a leaf: its text plus a newline is returned. Buttons and EditTexts are
        // TextViews too, so their texts are included.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        // Views that are neither, such as images, add nothing, and an empty group gives an empty
        // string.
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order. For example, a row holding a name
            // view and then a number view gives "name\nnumber\n".
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
