/*
 * Shows the user's profile, namely custom status, photo, next calendar presence, caller id and
 * presence, each time a UserProfile event arrives on the main thread. The keyboard send action on
 * the status field sends the typed text as the new custom status. The latest profile is kept in a
 * field so that action can reach it. An error event swaps in INITIALIZED_WITH_ERRORS and redraws,
 * which shows the placeholder photo.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.UserProfileException;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserProfileFragment extends EventBusSubscriberFragment {

    /**
     * Null until the first UserProfile event; a send before then does not send, but still clears
     * focus and hides the keyboard.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);

        EditText customStatusMessageInput = rootView.findViewById(R.id.customStatusMessage);
        customStatusMessageInput.setOnEditorActionListener(new StatusMessageSendActionListener());

        return rootView;
    }

    /**
     * Inner class so it can read the fragment's current userProfile field.
     */
    class StatusMessageSendActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEND) {

                if (userProfile != null) {
                    userProfile.updateCustomStatus(getContext(), v.getText().toString());
                }
                v.clearFocus();
                Ui.hideSoftKeyboard(v);
            }
            // Returning false leaves the action unconsumed, so default IME handling still runs.
            return false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        this.userProfile = userProfile;
        updateViews(userProfile);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfileException showPopup) {
        // Sentinel value recognized by identity in setProfilePicOrDefaultIfEmpty.
        userProfile = UserProfile.INITIALIZED_WITH_ERRORS;
        updateViews(userProfile);
    }


    /**
     * Must run only once the view exists, as every field is looked up through getView(); all text
     * comes from userProfile.user.
     */
    private void updateViews(UserProfile userProfile) {

        ((TextView) getView().findViewById(R.id.customStatusMessage)).setText(userProfile.user.customPresenceState);

        ImageView imageView = getView().findViewById(R.id.profilePic);
        setProfilePicOrDefaultIfEmpty(imageView, userProfile);

        String nextCalendarPresenceStateText = Strings.getNextPresenceStateTimeString(getContext(), userProfile.user.nextCalendarPresenceState, userProfile.user.timeNextCalendarPresenceState);
        ((TextView) getView().findViewById(R.id.nextCalendarEvent)).setText(nextCalendarPresenceStateText);

        ((TextView) getView().findViewById(R.id.callerId)).setText(userProfile.user.callerId);

        ((TextView) getView().findViewById(R.id.presenceState)).setText(Strings.getPresenceStateLabel(getContext(), userProfile.user.presenceState));
    }

    private void setProfilePicOrDefaultIfEmpty(ImageView imageViewToSet, UserProfile userProfile) {

        // Identity check against the sentinel gives the placeholder without reading extension.
        if (userProfile == UserProfile.INITIALIZED_WITH_ERRORS) {
            imageViewToSet.setImageDrawable(getResources().getDrawable(R.drawable.profile_placeholder, imageViewToSet.getContext().getTheme()));
            return;
        }

        // TextUtils.isEmpty is true for both null and empty, so either shows the placeholder.
        if (TextUtils.isEmpty(userProfile.extension.urlPhoto)) {
            imageViewToSet.setImageDrawable(getResources().getDrawable(R.drawable.profile_placeholder, imageViewToSet.getContext().getTheme()));
        } else {
            Ui.setImageView(getContext(), imageViewToSet, userProfile.extension.urlPhoto);
        }
    }


}
