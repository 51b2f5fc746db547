/*
 * Shows the user's current presence as a clickable summary tile. Each sticky UserProfile event on
 * the main thread sets the background, icon, label with an optional end time, next-presence text
 * and the attendant indicator. A click posts the fragment itself on the EventBus for subscribers
 * of this type to handle.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PresenceStateToBackgroundConverter;
import com.galvevik.vera.utils.PresenceStateToIconConverter;
import com.galvevik.vera.utils.Strings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AvailabilityFragment extends EventBusSubscriberFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_availability, container, false);

        view.findViewById(R.id.availability_layout).setOnClickListener((v) -> {
            // The fragment instance itself is the event, so only subscribers taking
            // AvailabilityFragment receive it.
            EventBus.getDefault().post(AvailabilityFragment.this);
        });

        return view;
    }

    /**
     * Sticky, so the last posted profile is delivered at registration as well as on each new post.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        updateViews(userProfile);
    }

    private void updateViews(UserProfile userProfile) {
        if (userProfile == null) return;

        // A profile that arrives before the view exists is dropped without updating anything.
        if(getView() == null) {
            Logger.w("View error this is unexpected!");
            return;
        }


        String presenceStateEndTimeString = Strings.getPresenceStateEndTimeString(App.getAppContext(), userProfile.user.timeNextCalendarPresenceState);
        String presenceStateLabel = Strings.getPresenceStateLabel(App.getAppContext(), userProfile.user.presenceState);

        // Example: label "Busy" with end time " 14:00 " gives "Busy (14:00)"; an empty end time
        // leaves the label unchanged.
        String presenceText = !TextUtils.isEmpty(presenceStateEndTimeString) ? (presenceStateLabel + " (" + presenceStateEndTimeString.trim() +")") : presenceStateLabel;

        View rootView = getView();
        View availabilityLayout = rootView.findViewById(R.id.layout_background_presence);

        availabilityLayout.setBackgroundResource(PresenceStateToBackgroundConverter.getPresenceBackgroundResourceId(userProfile.user.presenceState));


        ImageView imagePresence = rootView.findViewById(R.id.current_availability_icon);
        TextView textPresence = rootView.findViewById(R.id.current_availability_text);
        TextView nextPresence = rootView.findViewById(R.id.next_availability);

        textPresence.setText(presenceText);
        imagePresence.setImageResource(PresenceStateToIconConverter.getPresenceIconResourceId(userProfile.user.presenceState));

        // NEXT AVAILABILITY
        nextPresence.setText(Strings.getNextPresenceStateTimeString(getContext(), userProfile.user.nextCalendarPresenceState, userProfile.user.timeNextCalendarPresenceState));

        TextView attendantTextView = rootView.findViewById(R.id.availability_attendant_text);
        // The attendant text is shown only when the profile reports the availability attendant as
        // enabled.
        attendantTextView.setVisibility((userProfile.isAvailabilityAttendantEnabled()) ? View.VISIBLE : View.GONE);

    }



}
