/*
 * Lists the members of the current conference call for its host GroupCallControlActivity. When the
 * view is created, and again on each updateMembers, it reads the party array from the activity's
 * current call. It then sets the member count text and gives the list a new adapter.
 * setCallStatusText writes the status line, and stopping the fragment asks the activity to show
 * its call control view again.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.adapters.ConferenceMembersRecyclerViewAdapter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

public class ConferenceMembersFragment extends EventBusSubscriberFragment {

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private ConferenceMembersRecyclerViewAdapter mAdapter;
    private TextView conferenceNumberMembers;
    private TextView conferenceStatus;
    private Call.Party[] parties;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_conference_members, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast needs the host to be GroupCallControlActivity; any other activity throws
        // ClassCastException here.
        GroupCallControlActivity callControlActivity = (GroupCallControlActivity) getActivity();

        if(callControlActivity==null){
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            // Returning here leaves the text views, list and adapter fields unbound.
            return;
        }
        Ui.setToolbarTitle(callControlActivity, R.string.callcontrol_text_conference_members_title);

        conferenceNumberMembers = view.findViewById(R.id.conference_number_members);
        conferenceStatus = view.findViewById(R.id.conference_status);

        // parties is null when the activity has no current call, and the adapter is then built
        // with null.
        parties = (callControlActivity.getCurrentCall() != null) ? callControlActivity.getCurrentCall().getConferencesParties(): null;

        // The count text is set only for a non-empty list; otherwise the view keeps whatever text
        // it already had.
        if (parties != null && parties.length > 0) {
            conferenceNumberMembers.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties.length));
        }

        mRecyclerView = view.findViewById(R.id.conference_list_members);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter =  new ConferenceMembersRecyclerViewAdapter(getContext(), parties);
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * Needs onViewCreated to have bound conferenceStatus.
     */
    public void setCallStatusText(String statusText){
        conferenceStatus.setText(statusText);
    }

    public void updateMembers(){


        GroupCallControlActivity callControlActivity = (GroupCallControlActivity) getActivity();

        if(callControlActivity==null){
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }

        parties = (callControlActivity.getCurrentCall() != null) ? callControlActivity.getCurrentCall().getConferencesParties(): null;

        if (parties != null && parties.length > 0) {
            conferenceNumberMembers.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties.length));
        }

        // A new adapter is built on every update rather than the existing one being refreshed.
        mAdapter =  new ConferenceMembersRecyclerViewAdapter(getContext(), parties);
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onStop() {
        super.onStop();

        // The host's call control view is shown again whenever this fragment stops.
        GroupCallControlActivity callControlActivity = (GroupCallControlActivity) getActivity();
        if (callControlActivity != null)
            callControlActivity.showCallControlView(true);
    }

}
