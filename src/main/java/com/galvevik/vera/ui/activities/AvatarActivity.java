package com.galvevik.vera.ui.activities;

import android.view.View;

import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;

/**
 * Base of the screens that show my own profile picture (MainActivity, ProfileActivity) and hold
 * its change and reset buttons. The buttons are declared with android:onClick in the profile
 * layouts, so their handlers live here, on the host activity.
 *
 * The pick and crop results come back through onActivityResult and onRequestPermissionsResult,
 * which each subclass already forwards to AvatarUtils; they are not forwarded here as well, or the
 * picture would be uploaded twice. Success is announced by AvatarUtils.AvatarUpdated.
 */
public abstract class AvatarActivity extends BaseActivity {

    // ----------- Avatar actions

    /**
     * Picks a picture; AvatarUtils then crops it 1:1 and uploads it (avatar_update_button_container).
     */
    public void onAvatarUpdateClicked(View view) {
        Logger.in();
        AvatarUtils.startPickImageActivity(this);
    }

    /**
     * Removes my picture, so the placeholder shows again (avatar_reset_button_container).
     */
    public void onAvatarResetClicked(View view) {
        Logger.in();
        AvatarUtils.resetAvatar(this);
    }
}
