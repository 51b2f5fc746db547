/*
 * Dialog that shows the label of the presence state passed in the "state" argument, with four
 * duration buttons. PresenceStatePredefinedDuration supplies each button's visibility and text for
 * that state, using slot indexes 0 to 3. On resume the window is sized to 90% of the screen width
 * and centered.
 */
package com.galvevik.vera.ui.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PresenceStatePredefinedDuration;
import com.galvevik.vera.utils.Strings;

public class PresenceStateDialog extends DialogFragment {

    TextView selectedPresenceTitle;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_presence, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle bundle = getArguments();
        // Without arguments the method stops early, so the title and buttons keep their layout
        // defaults.
        if (bundle == null) {
            Logger.d("Bundle error this is unexpected");
            return;
        }
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Removes the dialog's title bar, since the layout shows its own title.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        String presenceState = bundle.getString("state");
        String presenceStateTitle = Strings.getPresenceStateLabel(getContext(), presenceState);
        selectedPresenceTitle = view.findViewById(R.id.selected_presence_title);
        selectedPresenceTitle.setText(presenceStateTitle);

        Button button_slot_1 = view.findViewById(R.id.button_slot_1);
        Button button_slot_2 = view.findViewById(R.id.button_slot_2);
        Button button_slot_3 = view.findViewById(R.id.button_slot_3);
        Button button_slot_4 = view.findViewById(R.id.button_slot_4);
        // Button n uses slot index n minus 1, with the same state for its visibility and its
        // label, so a hidden slot and its label come from the same entry.
        button_slot_1.setVisibility(PresenceStatePredefinedDuration.getVisibility(presenceState, 0));
        button_slot_2.setVisibility(PresenceStatePredefinedDuration.getVisibility(presenceState, 1));
        button_slot_3.setVisibility(PresenceStatePredefinedDuration.getVisibility(presenceState, 2));
        button_slot_4.setVisibility(PresenceStatePredefinedDuration.getVisibility(presenceState, 3));
        button_slot_1.setText(PresenceStatePredefinedDuration.getLabel(getContext(),  presenceState,0));
        button_slot_2.setText(PresenceStatePredefinedDuration.getLabel(getContext(),  presenceState,1));
        button_slot_3.setText(PresenceStatePredefinedDuration.getLabel(getContext(),  presenceState,2));
        button_slot_4.setText(PresenceStatePredefinedDuration.getLabel(getContext(),  presenceState,3));
    }

    @Override
    public void onResume() {
        // Store access variables for window and blank point
        Window window = getDialog().getWindow();
        Point size = new Point();
        // Store dimensions of the screen in `size`
        if (window != null) {
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            window.setLayout((int) (size.x * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);

        }
        super.onResume();
    }

}
