/*
 * Shows one row per ACD group summary: its name, the number of active and paused agents, the
 * clients waiting, and a switch for the user's membership. The constructor and setContent each
 * store a copy of the given array. Tapping the switch disables the hosting AcdAgentActivity and
 * asks that group to toggle the operator login. Every bind sets the switch's checked state from
 * the group's activeMember.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Groups;
import com.galvevik.vera.ui.activities.AcdAgentActivity;
import com.galvevik.vera.utils.Logger;

import java.util.Arrays;

public class AcdGroupRecyclerViewAdapter extends RecyclerView.Adapter<AcdGroupRecyclerViewAdapter.AcdGroupHolder>{

    private Context mContext;

    private Groups.GroupSummary[] arrayACDGroups;
    private boolean onCheckedChanged = true;

    /**
     * Looks up the row's views once, so binding does not search the layout again.
     */
    public class AcdGroupHolder extends RecyclerView.ViewHolder{
        TextView name;
        TextView activeLabel;
        TextView pausedLabel;
        TextView queueLabel;
        SwitchCompat switchAcd;

        AcdGroupHolder(View itemView){
            super(itemView);
            name = itemView.findViewById(R.id.name);
            activeLabel = itemView.findViewById(R.id.active_label);
            pausedLabel = itemView.findViewById(R.id.paused_label);
            queueLabel = itemView.findViewById(R.id.queue_label);
            switchAcd = itemView.findViewById(R.id.switchAcd);
        }
    }

    public AcdGroupRecyclerViewAdapter(Context context, Groups.GroupSummary[] acdGroups){
        mContext = context;
        // A null array becomes empty, so getItemCount and binding need no null checks; the array
        // is copied but its elements are shared.
        arrayACDGroups = acdGroups == null ?new Groups.GroupSummary[0] : Arrays.copyOf(acdGroups, acdGroups.length);
    }

    @Override
    public AcdGroupHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mainGroup = inflater.inflate(R.layout.acd_group_list_item, parent, false);

        return new AcdGroupHolder(mainGroup);
    }

    public void setContent(Groups.GroupSummary[] acdGroups){
        arrayACDGroups = acdGroups == null ? new Groups.GroupSummary[0] : Arrays.copyOf(acdGroups, acdGroups.length);
        // Rebinds every row, which also refreshes each switch from activeMember.
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final AcdGroupHolder holder, final int position){
        final Groups.GroupSummary group = arrayACDGroups[position];

        holder.name.setText(group.label);

        // Active agents are logged-in operators minus both kinds of pause, clamped at zero; for
        // example 5 logged, 2 paused and 1 syndical give 2.
        String active = String.format(mContext.getString(R.string.acd_groups_members_active_agent_text), formatInt(group.nbLoggedOperators - (group.nbInPauseOperators + group.nbInSyndicalPauseOperators)));
        holder.activeLabel.setText(active);

        String paused = String.format(mContext.getString(R.string.acd_groups_members_paused_agent_text), formatInt(group.nbInPauseOperators + group.nbInSyndicalPauseOperators));
        holder.pausedLabel.setText(paused);

        String in_queue = String.format(mContext.getString(R.string.acd_groups_members_in_queue_text), group.nbClientsInQueue);

        holder.queueLabel.setText(in_queue);


        // Enabled and checked state are set on every bind because recycled holders keep the state
        // of the row they showed before.
        holder.switchAcd.setEnabled(true);
        holder.switchAcd.setChecked(group.activeMember);
        holder.switchAcd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Move events are consumed, so the thumb cannot be dragged and the state changes
                // only by tapping.
                return event.getActionMasked() == MotionEvent.ACTION_MOVE;
            }
        });

        holder.switchAcd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("SWITCH state " + holder.switchAcd.isChecked());
                // The whole activity is disabled before the request is sent; nothing in this
                // adapter enables it again.
                setEnabled(false);
                // Indexes the current array with the position captured at bind time.
                AcdGroupRecyclerViewAdapter.this.arrayACDGroups[position].switchLoginOperator(mContext);
            }
        });

    }

    @Override
    public int getItemCount(){
        return arrayACDGroups.length;
    }

    /**
     * The cast requires the adapter's context to be an AcdAgentActivity.
     */
    private void setEnabled(boolean enable) {
        ((AcdAgentActivity)mContext).setEnabled(enable);
    }

    /**
     * Clamps negative counts to zero for display.
     */
    private int formatInt(int number) {
        return number < 0 ? 0 : number;
    }

}
