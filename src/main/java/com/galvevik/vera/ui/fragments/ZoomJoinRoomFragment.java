package com.galvevik.vera.ui.fragments;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;

/**
 * Asks for the number or link of a meeting to join, for ZoomAppLauncherActivity, whose
 * onDialogJoinMeeting strips its spaces and joins by video or by audio dial-in.
 */
public class ZoomJoinRoomFragment extends JoinRoomFragment {

    @Override
    protected int layout() {
        return R.layout.fragment_zoom_join_room;
    }

    @Override
    protected void joinMeeting(String meeting) {
        ((ZoomAppLauncherActivity) getActivity()).onDialogJoinMeeting(meeting);
    }
}
