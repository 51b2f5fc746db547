package com.galvevik.vera.ui.fragments;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.ColigoLauncherActivity;

/**
 * Asks for the link of a video meeting to join, for ColigoLauncherActivity, whose
 * onDialogJoinMeeting checks it.
 */
public class ColigoJoinRoomFragment extends JoinRoomFragment {

    @Override
    protected int layout() {
        return R.layout.fragment_coligo_join_room;
    }

    @Override
    protected void joinMeeting(String meeting) {
        ((ColigoLauncherActivity) getActivity()).onDialogJoinMeeting(meeting);
    }
}
