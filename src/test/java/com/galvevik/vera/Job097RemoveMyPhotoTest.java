/*
 * Starts from an account seeded with a photo address and clicks the profile card's reset button.
 * It then waits for a 2xx DELETE of the avatar in the fake server's log, and after that for the
 * current profile's photo address to become null.
 */
package com.galvevik.vera;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.ProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 97: a photo set, I remove it from my profile card, and my profile has none again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job097RemoveMyPhotoTest {

    private AppHost host;

    @After
    public void stop() {
        // host is null when the test fails before the start returns, hence the check.
        if (host != null) host.stop();
    }

    @Test
    public void theResetButtonRemovesMyPhoto() throws Exception {
        // The seed is changed before AppHost.start, so the account the host serves already has
        // urlPhoto under account.extension when the card opens.
        ScreenHost.seedWith(seed -> seed.getAsJsonObject("account").getAsJsonObject("extension")
                .addProperty("urlPhoto", "http://127.0.0.1:1/restletrouter/FilesService/avatar/IUser-42.png"));
        host = AppHost.start();
        ProfileActivity card = Job095MyProfileCardTest.openMyProfile(host.signIn("alice", "2468"));
        card.findViewById(R.id.avatar_reset_button_container).performClick();
        AppHost.waitFor("the photo removed", () -> host.server.requests().stream()
                .anyMatch(r -> r.startsWith("DELETE /restletrouter/FilesService/avatar -> 2")));
        AppHost.waitFor("my profile without photo", () -> UserProfile.getCurrent().extension.urlPhoto == null);
    }
}
