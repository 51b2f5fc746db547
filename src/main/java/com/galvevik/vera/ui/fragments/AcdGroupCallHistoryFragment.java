/*
 * Shows a tappable group call history panel that stays hidden until a sticky Log event shows that
 * the current user qualifies for it. onCreateView inflates the layout, hides the panel and wires
 * the click, which opens onboarding page 3 while that page should still be shown and the group
 * call logs after that. onMessageEvent runs on the main thread, decides visibility from the
 * current UserProfile, and then has setNotificationCounter pick the border and label from the
 * log's missed group call count. Because the subscription is sticky, the latest posted Log is
 * delivered again when the fragment subscribes.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.OnBoardingHandler;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AcdGroupCallHistoryFragment extends EventBusSubscriberFragment {

    private ConstraintLayout acdGroupHistoryContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_acd_group_history, container, false);

        acdGroupHistoryContainer = (ConstraintLayout) layout.findViewById(R.id.acd_group_history_container);
        // Hidden at creation so nothing shows before a Log event confirms the user has group
        // history.
        acdGroupHistoryContainer.setVisibility(View.GONE);

        // show the onboarding page for group history first, then the group call logs
        acdGroupHistoryContainer.setOnClickListener(view -> {
            if (OnBoardingHandler.shouldDisplay(layout.getContext(), 3)) {

                // The same page number checked above is passed as the only page to show.
                int[] pages = new int[] {3};
                Bundle extras = new Bundle();
                extras.putIntArray("onBoardingPages", pages);
                NavigateTo.onBoardingActivity(layout.getContext(), extras);
            } else {
                NavigateTo.groupCallLogsActivity(view.getContext());
            }
        });

        return layout;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null) {
            acdGroupHistoryContainer.setVisibility(View.GONE);
            return;
        }

        // Hidden when the extension's group history flag is off or the user is in no groups
        // (length zero).
        if (!userProfile.extension.isSmartGroupHistory || userProfile.groups.length <= 0) {
            acdGroupHistoryContainer.setVisibility(View.GONE);
            return;
        }

        // Border and label are updated before the panel becomes visible, so it never shows with
        // stale counts from a previous log.
        setNotificationCounter(log.missedGroupsCallsCount, log.ongoingGroupsCallsCount);
        acdGroupHistoryContainer.setVisibility(View.VISIBLE);
    }

    private void setNotificationCounter(int nbNotProcessedResponds, int nbOngoing){
        View layoutView = getView();
        // With no view attached the counters are skipped, but the caller still makes the container
        // visible.
        if(layoutView == null) return ;

        // For example, 2 missed group calls give a red border and the not processed text formatted
        // with 2; 0 gives a green border and the all processed text.
        acdGroupHistoryContainer.setBackgroundResource(nbNotProcessedResponds > 0? R.drawable.layout_background_red_border_style : R.drawable.layout_background_green_border_style);

        Context ctx = layoutView.findViewById(R.id.calls_label).getContext();

        ((TextView) layoutView.findViewById(R.id.calls_label)).setText(nbNotProcessedResponds > 0? ctx.getString(R.string.group_call_logs_history_calls_not_processed, nbNotProcessedResponds): ctx.getString(R.string.group_call_logs_history_all_calls_processed));
    }
}
