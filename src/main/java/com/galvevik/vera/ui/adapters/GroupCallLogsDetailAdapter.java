/*
 * Shows a snapshot of group call occurrences as rows. Each row gets an icon and a direction label
 * chosen from two facts: whether the call was incoming, and whether any talk time was recorded.
 * The row also shows a formatted duration for positive talk times only, a short date and time, and
 * an optional "processed by agent" line when agent details exist. All views are set again on every
 * bind, so a recycled row never keeps state from a different call.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.groupcalls.GroupCalls;

import java.util.ArrayList;
import java.util.List;

public class GroupCallLogsDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    // -- Set up the ViewHolder subclass -- //
    private class GroupCallLogsDetailAdapterViewHolder extends RecyclerView.ViewHolder
    {
        ImageView callStatusIcon;
        TextView time;
        TextView callDirection;
        TextView callDuration;
        TextView agentDisplayName;
        /**
         * Saves the layout's own text colors so that a row recycled after showing a missed call in
         * red can be put back to normal.
         */
        ColorStateList callDirectionDefaultColors;

        GroupCallLogsDetailAdapterViewHolder(View itemView)
        {
            super(itemView);
            callStatusIcon = itemView.findViewById(R.id.call_status_icon);
            time = itemView.findViewById(R.id.time);
            callDirection = itemView.findViewById(R.id.call_direction);
            callDuration = itemView.findViewById(R.id.call_duration);
            agentDisplayName = itemView.findViewById(R.id.agent_displayName);
            callDirectionDefaultColors = callDirection.getTextColors();
        }
    }


    // -- Data members -- //
    private List<GroupCalls.Occurence> ocurrenceList;


    public GroupCallLogsDetailAdapter(List<GroupCalls.Occurence> list)
    {
        // Copies the caller's list, so later changes to it do not reach the adapter. A null list
        // becomes an empty one, so getItemCount returns 0 rather than failing.
        ocurrenceList = (null != list ? new ArrayList<>(list) : new ArrayList<>(0));
    }


    // -- Set up the ViewHolder object and interface functions -- //
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_call_logs_detail_item, parent, false);
        return new GroupCallLogsDetailAdapterViewHolder(view);
    }


    @Override
    public void onBindViewHolder( @NonNull RecyclerView.ViewHolder holder, int position)
    {
        GroupCalls.Occurence occurence = ocurrenceList.get(position);
        GroupCallLogsDetailAdapterViewHolder holder1 = (GroupCallLogsDetailAdapterViewHolder) holder;
        Context context = holder1.callStatusIcon.getContext();

        // Zero or negative talk time counts as unanswered. The outgoing branch still uses the
        // outgoing_call text but pairs it with the rejected icon and red text.
        if (occurence.talkDurationSecond < 1)
        {   // Missed call
            if (occurence.isIncoming)
            {
                holder1.callStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call_incoming_rejected));
                holder1.callDirection.setText(context.getString(R.string.missed_call));
            }
            else
            {
                holder1.callStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call_outgoing_rejected));
                holder1.callDirection.setText(context.getString(R.string.outgoing_call));
            }

            holder1.callDirection.setTextColor(context.getResources().getColor(R.color.red));
        }
        else
        {
            if (occurence.isIncoming)
            {
                holder1.callStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call_incoming));
                holder1.callDirection.setText(context.getString(R.string.incoming_call));
            }
            else
            {
                holder1.callStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call_outgoing));
                holder1.callDirection.setText(context.getString(R.string.outgoing_call));
            }

            // The reset is needed because this holder may have been colored red by an earlier
            // missed-call binding.
            holder1.callDirection.setTextColor(holder1.callDirectionDefaultColors);
        }

        // Negative durations are clamped to 0 before formatting, so -1 is formatted the same as 0.
        String duration = com.galvevik.vera.utils.Date.getDuration(context, (occurence.talkDurationSecond > -1 ? occurence.talkDurationSecond : 0));
        holder1.callDuration.setText(duration);
        // The duration is hidden when talk time is zero or negative, so unanswered calls show no
        // duration.
        holder1.callDuration.setVisibility((occurence.talkDurationSecond > 0 ? View.VISIBLE : View.GONE));

        String time = com.galvevik.vera.utils.Date.getDateTimeWithDayShortTime(context, occurence.timestamp);
        holder1.time.setText(time);

        // Label "Desk" and number "204" give "Desk 204". A null label with number "204" gives "
        // 204", which still passes the trimmed check below. Both null give "", and the line is
        // hidden.
        String agent = (null == occurence.agentLabel ? "" : occurence.agentLabel) + (null != occurence.agentAddressNumber ? " " + occurence.agentAddressNumber : "");
        if (!TextUtils.isEmpty(agent.trim()))
        {
            // The untrimmed agent text is what gets inserted into the format string.
            String agentName = String.format(context.getString(R.string.group_call_logs_call_processed_by_agent), agent);
            holder1.agentDisplayName.setText(agentName);
            holder1.agentDisplayName.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hiding is explicit because a recycled row may have shown an agent before.
            holder1.agentDisplayName.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount()
    {
        return ocurrenceList.size();
    }

}
