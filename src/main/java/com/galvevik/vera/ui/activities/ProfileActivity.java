/*
 * Shows a contact profile for the URI passed in the CONTACT_URI extra, fetching that contact when
 * the activity is created. The Contact received on the main thread is kept in mContactData. On
 * pause it is saved in contactMap under this instance's hash code, and on resume it is posted to
 * the default EventBus again so subscribers receive it once more. An avatar update for the user's
 * own profile triggers a new fetch, and permission and activity results are handed to AvatarUtils.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends AvatarActivity {

    public static final String CONTACT_URI = "CONTACT_URI";
    public static final String CONTACT_DATA = "CONTACT_DATA";
    private Contact mContactData = null;
    /**
     * Keyed by this instance's hashCode, so it holds at most one entry, and that entry is replaced
     * on each pause. It is cleared in onDestroy.
     */
    private HashMap<Integer, Contact> contactMap = new HashMap<Integer, Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_profile);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String contactUri = bundle.getString(CONTACT_URI);
            // No fetch happens without extras or without a URI.
            if (contactUri != null)
                Contact.fetch(this, contactUri, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!contactMap.isEmpty()) {
            Contact contactData = contactMap.get(this.hashCode());

            // Posting to the default EventBus hands the saved contact to its subscribers again.
            if (contactData != null)
                EventBus.getDefault().post(contactData);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // Stores null if no contact has arrived yet, and onResume then posts nothing.
        contactMap.put(this.hashCode(), mContactData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        contactMap.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvatarUtils.AvatarUpdated avatarUpdated){
        Logger.d("RCV Avatar updated");

        // If the avatar has been updated and this is my profile, fetch the contact again
        if (mContactData != null && UserProfile.isMyself(mContactData.contactId)) {
            Contact.fetch(this, mContactData.restUri, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contactData) {
        // Only stores the contact; onPause saves it and avatar updates use it.
        this.mContactData = contactData;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AvatarUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AvatarUtils handles the result before the superclass sees it.
        AvatarUtils.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop(){
        super.onStop();
        // onCreate does not run again after a stop and restart, so onResume's repost of the saved
        // contact is what delivers it again.
        Contact.destroy(this);
    }

}
