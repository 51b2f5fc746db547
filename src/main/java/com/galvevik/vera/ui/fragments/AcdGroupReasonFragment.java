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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ACDPauseReasons;
import com.galvevik.vera.ui.adapters.acdGroupReasonsRecyclerViewAdapter;

/**
 * Lists the ACD pause reasons, one button each, for AcdAgentActivity. A reason calls the
 * activity's setPause with its id; the cancel button (android:onClick) calls its
 * closeReasonDialog. Both dismiss this dialog.
 */
public class AcdGroupReasonFragment extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_acd_group_reason, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        RecyclerView recyclerView = view.findViewById(R.id.acd_reasons_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The rows call setPause on their context, so it must be the activity, not the dialog's.
        recyclerView.setAdapter(new acdGroupReasonsRecyclerViewAdapter(getActivity(), ACDPauseReasons.getCurrent().items));
    }

    @Override
    public void onResume() {
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            // 90% of the screen width, as tall as the content.
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            window.setLayout((int) (size.x * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        super.onResume();
    }
}
