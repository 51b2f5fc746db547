package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

/**
 * The meeting join dialog the Zoom and Coligo launchers share: a field for the meeting, joined by
 * its button or the keyboard's Go; the close button (android:onClick) calls the host's
 * closeJoinDialog. Each launcher's subclass gives its layout and hands the text to its host.
 */
public abstract class JoinRoomFragment extends DialogFragment {

    private EditText meetingField;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        meetingField = view.findViewById(R.id.join_meeting_field);
        meetingField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    join();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.join_meeting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join();
            }
        });
    }

    @Override
    public void onResume() {
        Ui.fitDialogWindow(getDialog() != null ? getDialog().getWindow() : null);
        super.onResume();
    }

    /** The dialog's layout, holding join_meeting_field and join_meeting_button. */
    protected abstract int layout();

    /** Hands the typed meeting to the host activity. */
    protected abstract void joinMeeting(String meeting);

    private void join() {
        if (getActivity() == null) {
            Logger.w("No activity. Unexpected");
            return;
        }
        Ui.hideSoftKeyboard(meetingField);
        joinMeeting(meetingField.getText().toString().trim());
    }
}
