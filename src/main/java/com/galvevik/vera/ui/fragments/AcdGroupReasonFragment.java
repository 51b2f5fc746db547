package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ACDPauseReasons;
import com.galvevik.vera.ui.adapters.acdGroupReasonsRecyclerViewAdapter;
import com.galvevik.vera.utils.Ui;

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
        Ui.fitDialogWindow(getDialog() != null ? getDialog().getWindow() : null);
        super.onResume();
    }
}
