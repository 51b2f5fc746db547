/*
 * Writes a status message on my profile card and sends it with the keyboard's send action. It then
 * checks that the card shows the message and that the current UserProfile's customPresenceState
 * holds it. Pushes.connect is called on the test server before sign-in.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.ProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 94: on my profile card I write a status message and send it from the keyboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job094MyStatusMessageTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void theMessageIsSentAndShown() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        ProfileActivity card = Job095MyProfileCardTest.openMyProfile(host.signIn("alice", "2468"));
        TextView status = card.findViewById(R.id.custom_status);
        // With no message set, the status line shows the add-text prompt from the string
        // resources.
        assertEquals(card.getString(R.string.label_add_additional_text), status.getText().toString());

        // The edit button shows the edit layout, and its visibility is checked before any typing.
        card.findViewById(R.id.button_edit_custom_status).performClick();
        EditText edit = card.findViewById(R.id.edit_custom_status);
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_edit_custom_status).getVisibility());
        edit.setText("Back at two");
        // Fires the field's editor action with IME_ACTION_SEND, as the keyboard's send key does.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);

        AppHost.waitFor("the message shown", () -> status.getVisibility() == View.VISIBLE
                && "Back at two".equals(status.getText().toString()));
        // The profile is checked apart from the view, so the message must be stored and not only
        // shown.
        AppHost.waitFor("my profile", () -> "Back at two".equals(UserProfile.getCurrent().user.customPresenceState));
    }
}
