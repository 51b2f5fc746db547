/*
 * Shows one button per ACD pause reason. Tapping a button passes that reason's id to the hosting
 * activity's setPause.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ACDPauseReasons;
import com.galvevik.vera.ui.activities.AcdAgentActivity;

import java.util.Arrays;

public class acdGroupReasonsRecyclerViewAdapter extends RecyclerView.Adapter<acdGroupReasonsRecyclerViewAdapter.AcdReasonsHolder> {
    /**
     * Holds a copy of the given array, and null becomes an empty array, so getItemCount returns 0
     * instead of failing.
     */
    private ACDPauseReasons.PauseReason[] reasons;
    /**
     * Must be an AcdAgentActivity, because the click handler casts it. Any other context throws
     * ClassCastException on the first tap.
     */
    private Context mContext;

    public class AcdReasonsHolder extends RecyclerView.ViewHolder {
        Button buttonReason;
        AcdReasonsHolder(View itemView) {
            super(itemView);
            buttonReason = (Button) itemView.findViewById(R.id.button_reason);
        }

    }

    public acdGroupReasonsRecyclerViewAdapter(final Context mContext, final ACDPauseReasons.PauseReason[] reasonsArray) {
        this.mContext = mContext;
        this.reasons = reasonsArray == null ? new ACDPauseReasons.PauseReason[0] : Arrays.copyOf(reasonsArray, reasonsArray.length);
    }


    @Override
    public AcdReasonsHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_acd_group_reason_item, parent, false);
        return new AcdReasonsHolder(view);
    }

    @Override
    public void onBindViewHolder(final AcdReasonsHolder holder, int position)
    {
        // Captured as final, so each button's listener sends the id of the reason bound at its own
        // position.
        final ACDPauseReasons.PauseReason item = reasons[position];

        holder.buttonReason.setText(item.text);
        holder.buttonReason.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((AcdAgentActivity) mContext).setPause(item.acdPauseReasonID);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return reasons.length;
    }



}
